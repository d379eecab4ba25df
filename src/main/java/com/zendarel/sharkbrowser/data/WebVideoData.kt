package com.zendarel.sharkbrowser.data

/** A video tag found on a page by the page script. */
data class WebVideoData(var videoSrc: String, var title: String, var poster: String, var duration: String)
