/*
 * Runs the greenDAO data layer against a test database opened for each test with KingDbOpenHelper.
 * The session is installed in DBManager before each test and removed, with the helper closed,
 * after it. Tests write through DaoHelper, DAO extension methods and NovelBookmarkManager, then
 * read back through session(), which clears the identity cache so that assertions see stored rows
 * instead of cached objects.
 */
package com.zendarel.sharkbrowser.db

import com.calsavik.base.BaseAppliaction
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import com.zendarel.sharkbrowser.db.bean.WebNovelHistoryBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.DaoMaster
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.db.dao.WebHistoryBeanDao
import com.zendarel.sharkbrowser.ext.toHomeBookMarkBean
import com.zendarel.sharkbrowser.manager.NovelBookmarkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseAppliaction::class)
class DataLayerTest {
    private lateinit var helper: KingDbOpenHelper

    @Before
    fun openDatabase() {
        helper = KingDbOpenHelper(RuntimeEnvironment.getApplication(), "test.db")
        // DBManager holds the session globally, and both the tests and NovelBookmarkManager read
        // it from there.
        DBManager.setDaoSession(DaoMaster(helper.writableDb).newSession())
    }

    @After
    fun closeDatabase() {
        // Resetting to null keeps the global session from pointing at a database whose helper is
        // about to close.
        DBManager.setDaoSession(null)
        helper.close()
    }

    /** Reads go past the session cache, so values come from the table. */
    private fun session() = DBManager.daoSession!!.apply { clear() }

    @Test
    fun bookmarkHistoryAndDownloadComeBackFromTheirTables() {
        val dao = DBManager.daoSession!!
        DaoHelper.save(dao.bookmarkBeanDao, BookmarkBean().apply {
            userWebID = "b1"; title = "Example"; url = "https://example.org/"; folderID = "f1"
            saveDate = "1700000000"; color = 2; isFolder = false
        })
        // This second bookmark sits in folder f2, so the f1 query below must leave it out.
        DaoHelper.save(dao.bookmarkBeanDao, BookmarkBean().apply { userWebID = "b2"; folderID = "f2" })
        dao.webHistoryBeanDao.dbSave(WebHistoryBean().apply {
            url = "https://example.org/a"; title = "A"; browseNum = 3; browseDate = "2024-01-01"
        })
        dao.downloadFileBeanDao.dbInsert(DownloadFileBean().apply {
            url = "https://example.org/f.zip"; downloadName = "f.zip"; localPath = "/sdcard/f.zip"
            // 5_000_000_000 is beyond Int range, so the assertion on totalSize shows the column
            // keeps a full Long.
            state = DownloadFileBeanState.PAUSEDOWNLOAD.ordinal; totalSize = 5_000_000_000L; isSee = 1
        })

        val inFolder = DaoHelper.queryByColumn(session().bookmarkBeanDao, BookmarkBeanDao.Properties.FolderID.columnName, "f1")
        assertEquals(listOf("b1"), inFolder.map { it.userWebID })
        with(inFolder[0]) {
            assertEquals("Example", title)
            assertEquals(2, color)
            assertEquals(false, isFolder)
        }
        val history = session().webHistoryBeanDao.dbQuery()
            .where(WebHistoryBeanDao.Properties.Url.eq("https://example.org/a")).unique()
        assertEquals(3, history.browseNum)
        val download = session().downloadFileBeanDao.dbQuery()
            .where(DownloadFileBeanDao.Properties.Url.eq("https://example.org/f.zip")).unique()
        // The state is stored as its enum ordinal and mapped back through values()[state].
        assertEquals(DownloadFileBeanState.PAUSEDOWNLOAD, DownloadFileBeanState.values()[download.state])
        assertEquals(5_000_000_000L, download.totalSize)
        assertEquals("/sdcard/f.zip", download.localPath)
    }

    @Test
    fun bookmarkListIsNewestFirstAndAResyncedBookmarkReplacesItsRow() {
        val dao = DBManager.daoSession!!.bookmarkBeanDao
        // The save dates all have three digits, so text and numeric ordering agree.
        listOf("100" to "old", "300" to "new", "200" to "mid").forEach { (date, id) ->
            DaoHelper.insertOrReplace(dao, BookmarkBean().apply { userWebID = id; saveDate = date; folderID = "" })
        }
        // A synced copy carries the same userWebID, which is unique: it replaces the row.
        DaoHelper.insertOrReplace(dao, BookmarkBean().apply { userWebID = "old"; saveDate = "400"; folderID = "" })

        val list = DaoHelper.queryBuilder(session().bookmarkBeanDao)
            .orderDesc(BookmarkBeanDao.Properties.SaveDate).list()
        // The replaced "old" row now has saveDate 400, so it sorts first, ahead of 300 and 200.
        // There are still only three rows.
        assertEquals(listOf("old", "new", "mid"), list.map { it.userWebID })
    }

    @Test
    fun newHomeTileSortsAfterEveryTileNotDeleted() {
        val homeDao = DBManager.daoSession!!.homeBookmarkBeanDao
        listOf("add", null, "del").forEach { a -> homeDao.dbInsert(HomeBookmarkBean().apply { action = a }) }

        // The tile is converted with "s1". Its sortingNum counts the existing tiles, and with
        // "add" and NULL counted that gives 2.
        val tile = BookmarkBean().apply { id = 5L; userWebID = "b"; title = "T" }.toHomeBookMarkBean("s1")

        // The NULL action counts, the "del" one does not.
        assertEquals(2, tile.sortingNum)
        // The server name is taken from the bookmark's title.
        assertEquals("T", tile.serverName)
    }

    @Test
    fun novelBookmarksAreKeptPerBook() {
        NovelBookmarkManager.addBookmark("book1", "https://n.example/1", "It was", "Book", 2, 0)
        NovelBookmarkManager.addBookmark("book1", "https://n.example/2", "Then", "Book", 0, 0)
        NovelBookmarkManager.addBookmark("book2", "https://m.example/1", "Once", "Other", 1, 0)
        // Called only for its side effect of clearing the cache before the manager reads.
        session()

        // book1's two bookmarks come back with pages 2 then 0, and book2's bookmark is not
        // included.
        assertEquals(listOf(2, 0), NovelBookmarkManager.getBookmarksByBookId("book1").map { it.page })
        NovelBookmarkManager.deleteBookmarksByBookId("book1")
        assertTrue(NovelBookmarkManager.getBookmarksByBookId("book1").isEmpty())
        // Deleting by book id removes only book1's rows.
        assertEquals(listOf("book2"), NovelBookmarkManager.getAllBookmarks().map { it.bookId })
    }

    @Test
    fun novelHistoryWithoutColorIsSaved() {
        // No color is set on this bean, so the save must succeed with that field left unset.
        DaoHelper.save(DBManager.daoSession!!.webNovelHistoryBeanDao, WebNovelHistoryBean().apply { bookId = "book1"; chapterUrl = "https://n.example/1" })

        assertEquals(listOf("https://n.example/1"), session().webNovelHistoryBeanDao.loadAll().map { it.chapterUrl })
    }

    @Test
    fun aFolderWithoutAnIdHasNoChildren() {
        val dao = session().bookmarkBeanDao
        // A null folder id yields an empty list from both queryByColumn and queryFirst.
        assertTrue(DaoHelper.queryByColumn(dao, BookmarkBeanDao.Properties.FolderID.columnName, null).isEmpty())
        assertTrue(dao.queryFirst(BookmarkBeanDao.Properties.FolderID.columnName, null).isEmpty())
    }
}
