/*
 * Handles taps on the black lock-screen overlay by resuming playback through PlayerManager.
 */
package com.zendarel.sharkbrowser.module.player

import android.view.View

internal object BlackViewClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        PlayerManager.play()
    }
}
