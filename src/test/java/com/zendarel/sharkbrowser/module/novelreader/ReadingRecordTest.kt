/*
 * Robolectric tests of the records a web novel leaves behind. Before each test a database file is
 * opened and a fresh DAO session is handed to DBManager, and after each test that session is
 * dropped, so every DAO call in a test body goes through a live session. The history and shelf
 * tests call SaveReadingHistoryAsync and SaveReadingRecordAsync directly with an async context
 * that holds no fragment. The bookmark test adds bookmarks through NovelBookmarkFragment instances
 * attached to a bare activity. Sessions are cleared before rows are reloaded, so the assertions
 * read the stored rows rather than cached beans.
 */
package com.zendarel.sharkbrowser.module.novelreader

import com.calsavik.base.BaseAppliaction
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.KingDbOpenHelper
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.db.bean.WebNovelBean
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.db.dao.DaoMaster
import net.telsario.novelreader.factory.ChapterData
import org.jetbrains.anko.AnkoAsyncContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

/** What the reader stores while a web novel is read: the history of chapters and the shelf book's position. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseAppliaction::class)
class ReadingRecordTest {
    private lateinit var helper: KingDbOpenHelper
    /**
     * The weak reference is empty, so the tasks run with no fragment behind the context; invoke
     * runs them on the test thread.
     */
    private val context = AnkoAsyncContext(WeakReference<NovelReaderFragment>(null))

    @Before
    fun openDatabase() {
        helper = KingDbOpenHelper(RuntimeEnvironment.getApplication(), "reading.db")
        // Every DAO the tests reach comes from DBManager.daoSession, so the session must be set
        // before any test body runs.
        DBManager.setDaoSession(DaoMaster(helper.writableDb).newSession())
    }

    @After
    fun closeDatabase() {
        // The session is shared through DBManager, so it is unset here before its database closes.
        DBManager.setDaoSession(null)
        helper.close()
    }

    /**
     * Every chapter made here has book id b1 and the name Book; only the chapter url changes
     * between calls.
     */
    private fun chapter(url: String) = ChapterData("b1", url, null, null, "Chapter", "text").apply { bookName = "Book" }

    @Test
    fun aChapterReadTwiceKeepsOneHistoryRow() {
        // Only this first save passes an icon address; the row's book name and id are expected to
        // come from the chapter.
        SaveReadingHistoryAsync(chapter("https://example.org/1.html"), "https://example.org/favicon.ico").invoke(context)
        val first = DBManager.daoSession!!.webNovelHistoryBeanDao.loadAll().single()
        assertEquals("Book", first.bookName)
        assertEquals("b1", first.bookId)
        val firstTime = first.updateTime

        // The pause makes the second save's updateTime strictly later than the first, which the
        // last assertion needs.
        Thread.sleep(5)
        // Saving chapter 1 again is expected to update its row rather than add one, so two
        // distinct urls give two rows with 1.html still first.
        SaveReadingHistoryAsync(chapter("https://example.org/1.html"), "").invoke(context)
        SaveReadingHistoryAsync(chapter("https://example.org/2.html"), "").invoke(context)
        // clear() empties the session's cache, so loadAll reads the rows as stored instead of
        // returning the beans already held.
        val rows = DBManager.daoSession!!.apply { clear() }.webNovelHistoryBeanDao.loadAll()
        assertEquals(listOf("https://example.org/1.html", "https://example.org/2.html"), rows.map { it.chapterUrl })
        assertTrue(rows[0].updateTime > firstTime)
    }

    @Test
    fun theShelfBookMovesToTheChapterReadButNoBookIsAdded() {
        val dao = DBManager.daoSession!!.webNovelBeanDao
        // The shelf holds one book, b1, last read at chapter 1.
        dao.insert(WebNovelBean().apply { bookId = "b1"; bookName = "Book"; chapterUrl = "https://example.org/1.html" })

        // Reading chapter 3 of b1 is expected to move that shelf book's chapterUrl forward.
        SaveReadingRecordAsync(chapter("https://example.org/3.html")).invoke(context)
        // A chapter of a book id that is not on the shelf; the test expects no row to be inserted
        // for it.
        SaveReadingRecordAsync(ChapterData("other", "https://example.org/9.html", null, null, "X", "")).invoke(context)

        val books = DBManager.daoSession!!.apply { clear() }.webNovelBeanDao.loadAll()
        assertEquals(1, books.size)
        assertEquals("https://example.org/3.html", books[0].chapterUrl)
    }

    @Test
    fun aChapterBookmarkIsStoredAndShownWhenTheBookOpensAgain() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Each call attaches a new fragment with commitNow, so its view exists as soon as the call
        // returns.
        fun open() = NovelBookmarkFragment().also {
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
        }
        // The two bookmarks match in everything but the seventh argument, 1L against 2L.
        val bean = NovelBookMarkBean(null, "b1", "Book", "https://n.example/2", "Then it rained", 3, 1L, "")
        open().addNewBookmark(bean)
        // A second fragment adds the same chapter again; the test expects this to replace the
        // first bookmark, not to duplicate it.
        open().addNewBookmark(NovelBookMarkBean(null, "b1", "Book", "https://n.example/2", "Then it rained", 3, 2L, ""))

        val again = open()
        // A third fragment stands for the book opening again, so the list can only come from the
        // database, not from the earlier fragments.
        again.loadBookmarData("b1")
        val list = again.requireView().findViewById<RecyclerView>(R.id.novelBookmarList)
        // One row in the list and one in the table: the repeated chapter bookmark is stored once.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("https://n.example/2", DBManager.daoSession!!.novelBookMarkBeanDao.loadAll().single().chapterUrl)
    }
}
