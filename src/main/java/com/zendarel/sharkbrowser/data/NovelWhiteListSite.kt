package com.zendarel.sharkbrowser.data

/** A site whose pages never get the novel reader; urlPattern is matched against the page url. */
data class NovelWhiteListSite(var urlPattern: String = "")
