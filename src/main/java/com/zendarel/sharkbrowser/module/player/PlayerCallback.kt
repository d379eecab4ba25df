package com.zendarel.sharkbrowser.module.player

/**
 * Playback events for the host. onVideoInfoDetailed adds the currently selected quality.
 */
interface PlayerCallback {

    fun onPlay()

    fun onPause()

    fun onVideoInfo(video: String, quality: String, vids: String)

    fun onVideoInfoDetailed(
        video: String,
        quality: String,
        vids: String,
        currentQuality: String
    )

    fun onNext()

    fun onDismiss()

    fun onVideoSuccess()
}
