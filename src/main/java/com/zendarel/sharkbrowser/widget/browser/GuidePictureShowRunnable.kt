package com.zendarel.sharkbrowser.widget.browser

import android.view.View

class GuidePictureShowRunnable (
    private val owner : GuidePictureShowAction,
    private val view : View
) : Runnable{
    /**
     * Deferred step that runs showPicture on the view it holds.
     */
    override fun run() {
        owner.animation.showPicture(view)
    }

}
