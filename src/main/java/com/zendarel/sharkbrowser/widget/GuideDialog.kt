/*
 * Full-screen guide dialog that cannot be cancelled, so its finish button is the way out; the
 * callback must be set before that click to be told of it, since a missing callback is simply
 * skipped.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import com.zendarel.sharkbrowser.R

/** First-run guide over the whole screen; its finish button reports [GuideClickCallback.onClickFinish]. */
class GuideDialog(context: Activity) : Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen) {

    private var callback: GuideClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_guide)
        // Stretches the window to the whole screen once the content is in place.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setCancelable(false)
        findViewById<Button>(R.id.guideFinish).setOnClickListener {
            // Dismissed first, so the callback receives a dialog that is already closing.
            dismiss()
            callback?.onClickFinish(this)
        }
    }

    fun setBtnClickCallback(callback: GuideClickCallback) {
        this.callback = callback
    }

    interface GuideClickCallback {
        fun onClickFinish(dialog: Dialog)
    }
}
