package com.zendarel.sharkbrowser.data

/** A search engine; url holds {keyword} where the search words go. */
data class SearchEngine(var id: String, var url: String, var name: String, var icon: String?, var enable: Boolean)
