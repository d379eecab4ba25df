package com.zendarel.sharkbrowser.data

/** A book a book-shop page asks to put on the shelf. */
data class WebAddBookShelfData(var bookName: String = "", var readUrl: String = "", var coverUrl: String = "")
