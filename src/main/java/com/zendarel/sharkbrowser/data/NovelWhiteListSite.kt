package com.zendarel.sharkbrowser.data

/** A site where the reader button is never offered. */
data class NovelWhiteListSite(var urlPattern: String = "")
