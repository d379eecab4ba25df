package com.zendarel.sharkbrowser.widget.browser

import android.view.View

class GuidePictureShowRunnable (
    private val owner : GuidePictureShowAction,
    private val view : View
) : Runnable{
    /**
     * Deferred step that runs animation3 on the view it holds.
     */
    override fun run() {
        owner.animation.animation3(view)
    }

}
