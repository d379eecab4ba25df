package com.zendarel.sharkbrowser.module.player

/**
 * Playback events for the host: onVideoInfo asks to download the video, onVideoInfoDetailed to
 * share it; capturePath is the saved frame, when there is one.
 */
interface PlayerCallback {

    fun onPlay()

    fun onPause()

    fun onVideoInfo(videoUrl: String, videoTitle: String, capturePath: String?)

    fun onVideoInfoDetailed(
        videoUrl: String,
        videoTitle: String,
        capturePath: String?,
        videoName: String
    )

    fun onNext()

    fun onDismiss()

    fun onVideoSuccess()
}
