package com.zendarel.sharkbrowser.data

/** A home-page tile from the server. */
data class HomeWebSiteDate(
    var id: String = "",
    var webName: String = "",
    var webUrl: String = "",
    var logo: String = "",
    var channelFlag2: String? = null,
    var isHot: Int? = null
)
