package com.zendarel.sharkbrowser.data

/**
 * A novel found by a web search: its title, the source text shown under it and the link to its
 * catalog.
 */
data class SearchNovelData(
    var title: String,
    var source: String,
    var href: String,
    var author: String = "",
    var abstract: String = "",
    var cover: String = ""
)
