package com.zendarel.sharkbrowser.widget.browser

import android.view.View

class GuidePictureHideRunnable (
    private val owner : GuidePictureHideAction,
    private val view : View
) : Runnable {
    /**
     * Deferred step that runs hidePicture on the view it holds.
     */
    override fun run() {
        owner.animation.hidePicture(view)
    }

}
