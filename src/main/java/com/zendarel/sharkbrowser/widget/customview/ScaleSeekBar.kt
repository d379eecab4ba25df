/*
 * setResponseOnTouch replaces any earlier seek bar listener and forwards only changes made by the
 * user, so progress set in code is not reported.
 */
package com.zendarel.sharkbrowser.widget.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

/** A SeekBar that tells its ResponseOnTouch the step a user's touch picked. */
class ScaleSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {

    fun setResponseOnTouch(response: ResponseOnTouch) {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) response.onTouchResponse(progress)
            }

            // The start and end of a drag report nothing; each step during the drag is reported by
            // onProgressChanged.
            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }
}
