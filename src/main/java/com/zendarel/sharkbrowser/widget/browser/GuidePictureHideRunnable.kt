package com.zendarel.sharkbrowser.widget.browser

import android.view.View

class GuidePictureHideRunnable (
    private val owner : GuidePictureHideAction,
    private val view : View
) : Runnable {
    /**
     * Deferred step that runs animation4 on the view it holds.
     */
    override fun run() {
        owner.animation.animation4(view)
    }

}
