package com.zendarel.sharkbrowser.manager

/**
 * Whether the player is playing the video of the page on screen; the page's float button turns
 * to "close" while it is.
 */
object VideoStateManager {

    var isVideoPlaying = false
        private set

    fun onVideoPlaying() {
        isVideoPlaying = true
    }
}
