package com.zendarel.sharkbrowser.data

/** A web novel of the cloud bookshelf; editDate is when it last changed there. */
data class SyncNovelData(
    var bookID: String = "",
    var title: String = "",
    var currentUrl: String = "",
    var editDate: Long = 0,
    var action: String = ""
)
