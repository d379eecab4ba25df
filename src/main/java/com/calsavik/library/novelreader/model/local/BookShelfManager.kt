package com.calsavik.library.novelreader.model.local

import com.calsavik.library.novelreader.model.bean.CollBookBean

/** The books on the shelf: a stored book marked as shelved. */
class BookShelfManager private constructor() {

    fun addBook(book: CollBookBean) {
        book.isOnShelf = true
        BookRepository.getInstance().saveCollBook(book)
    }

    /** The stored book for a local file path. */
    fun getBook(path: String?): CollBookBean? = BookRepository.getInstance().getCollBookByPath(path)

    companion object {
        private val instance = BookShelfManager()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun instance() = instance
    }
}
