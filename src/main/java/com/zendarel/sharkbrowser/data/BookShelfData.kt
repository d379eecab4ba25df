package com.zendarel.sharkbrowser.data

/**
 * A book on the shelf: type 0 is a local file (localPath, renamePath), type 1 a web novel
 * (bookId, chapterUrl, catalogUrl).
 */
data class BookShelfData(
    var id: Long? = null,
    var name: String = "",
    var localPath: String = "",
    var renamePath: String = "",
    var allowdel: Int = 0,
    var type: Int = 0,
    var bookId: String? = null,
    var chapterUrl: String? = null,
    var catalogUrl: String? = null,
    var lastChapter: String? = null,
    var updated: Boolean = false
)
