/*
 * Reads a novel's reader bookmarks by book id and mirrors them onto the home-screen bookmark list.
 * syncBookmark queries the novel bookmark rows and the home bookmark rows for the same book id. It
 * does not write to the database here. Instead it posts a HomeBookmarkAddEvent over RxBus whose
 * action field is del, add or edit. When the DAO session or a needed DAO is null,
 * queryNovelBookmarks returns null and syncBookmark returns without posting.
 */
package com.zendarel.sharkbrowser.module.novelreader

import com.zendarel.sharkbrowser.data.HomeBookmarkType
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.NovelBookMarkBeanDao
import com.zendarel.sharkbrowser.event.HomeBookmarkAddEvent
import com.zendarel.sharkbrowser.ext.hashString
import com.calsavik.base.util.RxBus
import com.zendarel.sharkbrowser.db.dbQuery
import net.telsario.novelreader.factory.ChapterData
import net.telsario.novelreader.factory.PageLoader.ChapterListener
import java.util.Random

class BookmarkSync {

    private val listeners = ArrayList<ChapterListener>()

    /**
     * 获取当前小说的所有书签
     */
    fun queryNovelBookmarks(bookId: String) : List<NovelBookMarkBean>? {
        // Returns null rather than an empty list when the session or DAO is missing.
        DBManager.daoSession?.novelBookMarkBeanDao?.dbQuery()?.where(NovelBookMarkBeanDao.Properties.BookId.eq(bookId))?.let { query ->
            return query.list()
        }

        return null
    }

    /**
     * 根据小说书签同步首页书签
     */
    fun syncBookmark(isBookmark: Boolean, data: ChapterData?, bookName: String?) {
        val bookId = data?.bookID ?: ""
        // A null or empty book name or book id ends the sync before any query runs.
        if (bookName == null || bookName.isEmpty() || bookId.isEmpty()) {
            return
        }

        DBManager.daoSession?.novelBookMarkBeanDao?.let { bookmarkDao ->
            DBManager.daoSession?.homeBookmarkBeanDao?.let { homebookmarkDao ->
                val bookmarks = bookmarkDao.dbQuery().where(NovelBookMarkBeanDao.Properties.BookId.eq(bookId)).list()
                val homeBookmarks = homebookmarkDao.dbQuery().where(HomeBookmarkBeanDao.Properties.BookId.eq(bookId)).list()

                // Branches are tried in order. With no novel bookmarks and the flag true, the
                // first home row gets action del; if no home row exists, nothing is posted.
                if (bookmarks.size == 0 && isBookmark) {
                    val bookmark = homeBookmarks.firstOrNull()
                    if (bookmark != null) {
                        bookmark.action = "del"
                        RxBus.post(HomeBookmarkAddEvent(bookmark))
                    }
                } else if (bookmarks.size > 0 && !isBookmark && homeBookmarks.size == 0) {
                    val bookmark = HomeBookmarkBean()
                    bookmark.id = System.nanoTime()
                    bookmark.userWebID = bookName.hashString(true)
                    bookmark.bookId = bookId
                    bookmark.serverUrl = data?.url
                    bookmark.serverName = bookName
                    bookmark.action = "add"
                    bookmark.from = 4
                    // nextInt(3) yields 0 to 2, so color is 1, 2 or 3.
                    bookmark.color = Random().nextInt(3) + 1
                    bookmark.type = HomeBookmarkType.NovelBookmark.name
                    bookmark.updateTime = System.currentTimeMillis().toString()
                    RxBus.post(HomeBookmarkAddEvent(bookmark))
                } else if (bookmarks.size > 0 && homeBookmarks.size == 1) {
                    // The first novel bookmark in query order supplies the book id, chapter URL
                    // and update time copied onto the home row.
                    val con_bookmark = bookmarks.first()
                    val home_bookmark = homeBookmarks.first()

                    home_bookmark.bookId = con_bookmark.bookId
                    home_bookmark.serverUrl = con_bookmark.chapterUrl
                    home_bookmark.serverName = bookName
                    home_bookmark.action = "edit"
                    home_bookmark.from = 4
                    home_bookmark.type = HomeBookmarkType.NovelBookmark.name
                    home_bookmark.updateTime = con_bookmark.updateTime.toLong().toString ()
                    RxBus.post(HomeBookmarkAddEvent(home_bookmark))
                }
            }
        }
    }

}
