package com.zendarel.sharkbrowser.data

/** A novel found by the search: where it is (href) and what the result shows of it. */
data class SearchNovelData(
    var title: String = "",
    var source: String = "",
    var href: String = "",
    var author: String = "",
    var abstract: String = "",
    var cover: String = ""
)
