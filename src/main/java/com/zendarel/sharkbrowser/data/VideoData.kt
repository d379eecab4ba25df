package com.zendarel.sharkbrowser.data

import net.telsario.videosdk.player.MultiSource

/** A video found on a page, ready for the player. */
data class VideoData(
    var videoPath: String?,
    var videoName: String?,
    var canDownload: Boolean,
    var isLive: Boolean,
    var multiSource: MultiSource?
)
