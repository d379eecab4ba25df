/*
 * Marks books as on or off the shelf and saves them through the BookRepository singleton. The
 * class holds no state, and both accessors return one shared instance.
 */
package com.calsavik.library.novelreader

import com.calsavik.library.novelreader.model.bean.CollBookBean
import com.calsavik.library.novelreader.model.local.BookRepository

/** Saves books and their shelf flag. */
class CollBookHelper private constructor() {

    fun saveBook(book: CollBookBean, onShelf: Boolean) {
        book.isOnShelf = onShelf
        BookRepository.getInstance().saveCollBook(book)
    }

    fun setBookOnShelf(id: String, onShelf: Boolean) {
        // An id with no stored book is ignored: nothing is saved and no error is raised.
        BookRepository.getInstance().getCollBook(id)?.let { saveBook(it, onShelf) }
    }

    fun saveBookById(id: String, onShelf: Boolean) = setBookOnShelf(id, onShelf)

    companion object {
        private val instance = CollBookHelper()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun instance() = instance
    }
}
