package com.calsavik.library.novelreader.model.bean

/** A book on the reader's shelf. A local book keeps its file path in cover, its key (id) is built from that path. */
data class CollBookBean(
    var id: String = "",
    var title: String = "",
    var author: String = "",
    var cover: String = "",
    var isOnShelf: Boolean = false
) {
    val bookId: String
        get() = id
}
