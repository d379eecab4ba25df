/*
 * Turns local text files into shelf books with ReaderDatabaseManger.convertCollBook and follows
 * one of them through BookShelfManager, CollBookHelper and BookRepository. Lookups go by the
 * file's absolute path, while the shelf flag and the delete go through the book itself. The second
 * book checks that removing one book leaves the other still found.
 */
package com.calsavik.library.novelreader

import com.calsavik.base.BaseAppliaction
import com.calsavik.library.novelreader.model.local.BookRepository
import com.calsavik.library.novelreader.model.local.BookShelfManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseAppliaction::class)
class BookShelfTest {

    @Test
    fun localBookIsShelvedFoundByPathAndDeleted() {
        val file = File("/sdcard/Download/远行记.txt")
        val book = ReaderDatabaseManger.convertCollBook(file, "远行记")
        BookShelfManager.instance().addBook(book)
        // A second path gives the later delete a book it must not touch.
        BookShelfManager.instance().addBook(ReaderDatabaseManger.convertCollBook(File("/sdcard/other.txt"), "other"))

        val found = BookShelfManager.getInstance().getBook(file.absolutePath)!!
        assertEquals("远行记", found.title)
        assertTrue(found.isOnShelf)

        CollBookHelper.getInstance().setBookOnShelf(book.bookId, false)
        assertEquals(false, BookRepository.getInstance().getCollBook(book.id)!!.isOnShelf)

        BookRepository.getInstance().deleteCollBook(found)
        assertNull(BookShelfManager.getInstance().getBook(file.absolutePath))
        assertEquals("other", BookShelfManager.getInstance().getBook("/sdcard/other.txt")!!.title)
    }
}
