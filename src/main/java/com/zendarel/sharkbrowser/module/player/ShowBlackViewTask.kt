/*
 * Shows the black overlay that ShowBlackOverlayTask added, 500 ms after it was added.
 */
package com.zendarel.sharkbrowser.module.player

import android.view.View

internal object ShowBlackViewTask : Runnable {

    override fun run() {
        PlayerManager.apply {
            blackView!!.visibility = View.VISIBLE
        }
    }
}
