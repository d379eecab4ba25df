package com.zendarel.sharkbrowser.data

/**
 * How to read a novel site's chapter page: each node is found by an attribute name and value.
 * regular picks the book id out of a URL, bookId is its prefix pattern.
 */
data class NovelParse(
    var title: Node = Node(),
    var content: Node = Node(),
    var nextChapter: Node? = null,
    var previousChapter: Node? = null,
    var regular: String = "",
    var bookId: String? = null,
    var baseUrl: String? = null
) {
    data class Node(var name: String = "", var value: String = "")
}
