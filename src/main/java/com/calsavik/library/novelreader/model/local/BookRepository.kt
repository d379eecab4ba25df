/*
 * Keeps every book in one JSON list under a single preferences key: each read parses the whole
 * list, and each write replaces it. Reading records sit under a separate key per id.
 */
package com.calsavik.library.novelreader.model.local

import com.calsavik.base.util.GsonHolder
import com.calsavik.base.util.SpUtils
import com.calsavik.library.novelreader.model.bean.CollBookBean
import com.google.gson.reflect.TypeToken

/** The reader's books, kept as JSON in the app preferences; a book's reading record sits under its own key. */
class BookRepository private constructor() {

    private fun load(): MutableList<CollBookBean> {
        val json: String = SpUtils.getValue(KEY_BOOKS, "")
        if (json.isEmpty()) return mutableListOf()
        // GsonHolder.gson must be set before stored data is first read, or the !! throws; an empty
        // stored value yields an empty list without parsing.
        return GsonHolder.gson!!.fromJson(json, object : TypeToken<MutableList<CollBookBean>>() {}.type)
    }

    private fun store(books: List<CollBookBean>) {
        SpUtils.putValue(KEY_BOOKS, GsonHolder.gson!!.toJson(books))
    }

    fun getCollBook(id: String): CollBookBean? = load().firstOrNull { it.id == id }

    /**
     * Local books keep their file path in cover, so a path lookup compares cover, and the first
     * match wins.
     */
    fun getCollBookByPath(path: String?): CollBookBean? = load().firstOrNull { it.cover == path }

    /** Stores the book, replacing the one with the same id. */
    @Synchronized
    fun saveCollBook(book: CollBookBean) {
        // Load, filter and store happen under one lock, so two saves cannot both read the old list
        // and drop each other's change. A resaved book replaces every entry with its id and moves
        // to the end of the list.
        store(load().filter { it.id != book.id } + book)
    }

    fun deleteCollBook(book: CollBookBean) {
        deleteBook(book.id)
    }

    @Synchronized
    fun deleteBook(id: String) {
        store(load().filter { it.id != id })
    }

    fun deleteBookRecord(id: String) {
        // Clearing writes an empty string rather than removing the key.
        SpUtils.putValue(KEY_RECORD + id, "")
    }

    companion object {
        private const val KEY_BOOKS = "novel_reader_books"
        private const val KEY_RECORD = "novel_reader_record_"
        private val instance = BookRepository()

        @JvmStatic
        fun getInstance() = instance
    }
}
