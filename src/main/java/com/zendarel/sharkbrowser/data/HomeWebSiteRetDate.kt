package com.zendarel.sharkbrowser.data

/** The server's home-page tiles. */
data class HomeWebSiteRetDate(var lstWebSite: List<HomeWebSiteDate> = emptyList())
