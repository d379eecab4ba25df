package com.zendarel.sharkbrowser.widget.browser

import android.view.View

class Animation4Runnable (
    private val owner : Animation4Action,
    private val view : View
) : Runnable {
    /**
     * Deferred step that runs animation4 on the view it holds.
     */
    override fun run() {
        owner.animation.animation4(view)
    }

}
