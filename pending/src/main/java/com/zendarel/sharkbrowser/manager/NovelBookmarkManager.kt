package com.zendarel.sharkbrowser.manager

import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.db.dao.NovelBookMarkBeanDao
import database.greendao.kotlin.helper.deleteItem
import database.greendao.kotlin.helper.deleteItems
import database.greendao.kotlin.helper.insertOrReplaceItem
import database.greendao.kotlin.helper.loadItem

object NovelBookmarkManager {

    fun addBookmark(
        bookId: String,
        chapterUrl: String,
        prefixText: String,
        bookName: String,
        page: Int,
        offset: Int,
    ) {
        // Throws if the database has no DAO session yet.
        val daoSession = DBManager.instance.getDaoSession()!!

        val bookMark = NovelBookMarkBean()
        bookMark.bookId = bookId
        bookMark.bookName = bookName
        bookMark.chapterUrl = chapterUrl
        // Each call stamps the current time, so re-adding a bookmark refreshes its updateTime.
        bookMark.updateTime = System.currentTimeMillis()
        bookMark.prefixText = prefixText
        bookMark.page = page
        // Every new bookmark starts with an empty state.
        bookMark.state = ""

        val novelBookMarkBeanDao: NovelBookMarkBeanDao = daoSession.getNovelBookMarkBeanDao()
        novelBookMarkBeanDao.insertOrReplaceItem(bookMark)
    }

    /**
     * Returns an empty list, never null, when the book has no bookmarks.
     */
    fun getBookmarksByBookId(bookId: String): MutableList<NovelBookMarkBean> {
        val daoSession = DBManager.instance.getDaoSession()!!
        val novelBookmarkBeanDao = daoSession.novelBookMarkBeanDao
        val translateList =
            novelBookmarkBeanDao.queryBuilder()
                .where(NovelBookMarkBeanDao.Properties.BookId.eq(bookId))
                .build().list()
        return translateList
    }

    fun getAllBookmarks(): MutableList<NovelBookMarkBean> {
        val daoSession = DBManager.instance.getDaoSession()!!
        val novelBookmarkBeanDao = daoSession.novelBookMarkBeanDao
        val translateList =
            novelBookmarkBeanDao.queryBuilder().build().list()
        return translateList
    }

    fun addBookmarkWithoutName(bookId: String, chapterUrl: String, prefixText: String, page: Int, offset: Int) {
        // The bookmark is stored with an empty book name.
        addBookmark(bookId, chapterUrl, prefixText, "", page, offset)
    }

    fun deleteBookmarksByBookId(bookId: String) {
        val list = getBookmarksByBookId(bookId)
        // The list is never null, so this always runs, including with an empty list.
        list?.run {
            val daoSession = DBManager.instance.getDaoSession()!!

            val bookmarkDao: NovelBookMarkBeanDao = daoSession.getNovelBookMarkBeanDao()
            bookmarkDao.deleteItems(list)
        }
    }

    /**
     * An unknown id does nothing.
     */
    fun deleteBookmark(id: Long) {
        val daoSession = DBManager.instance.getDaoSession()!!
        val bookmarkDao = daoSession.getNovelBookMarkBeanDao()
        val bookmark = bookmarkDao.loadItem(id)
        bookmark?.run {
            bookmarkDao.deleteItem(bookmark)
        }
    }

    /**
     * 删除所有书签
     */
    fun deleteAllBookmarks() {
        val daoSession = DBManager.instance.getDaoSession()!!
        daoSession.getNovelBookMarkBeanDao().deleteAll()
    }
}
