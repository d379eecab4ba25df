package com.zendarel.sharkbrowser.data

/** The video button state of one page. */
data class VideoButtonData(var isShow: Boolean, var result: WebVideoData?)
