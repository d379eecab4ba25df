/*
 * Stores, reads and deletes novel bookmarks through the NovelBookMarkBean DAO of DBManager's
 * shared session. Every method dereferences DBManager.daoSession with !!, so the database must be
 * set up before any call or a NullPointerException is thrown.
 */
package com.zendarel.sharkbrowser.manager

import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.db.dao.NovelBookMarkBeanDao
import com.zendarel.sharkbrowser.db.dbDelete
import com.zendarel.sharkbrowser.db.dbDeleteAll
import com.zendarel.sharkbrowser.db.dbInsertOrReplace
import com.zendarel.sharkbrowser.db.dbLoad

object NovelBookmarkManager {

    fun addBookmark(
        bookId: String,
        chapterUrl: String,
        prefixText: String,
        bookName: String,
        page: Int,
        offset: Int,
    ) {
        val daoSession = DBManager.daoSession!!

        // Each call builds a new bean stamped with the current time and an empty state before
        // handing it to dbInsertOrReplace.
        val bookMark = NovelBookMarkBean()
        bookMark.bookId = bookId
        bookMark.bookName = bookName
        bookMark.chapterUrl = chapterUrl
        bookMark.updateTime = System.currentTimeMillis()
        bookMark.prefixText = prefixText
        bookMark.page = page
        bookMark.state = ""

        val novelBookMarkBeanDao: NovelBookMarkBeanDao = daoSession.getNovelBookMarkBeanDao()
        novelBookMarkBeanDao.dbInsertOrReplace(bookMark)
    }

    fun getBookmarksByBookId(bookId: String): MutableList<NovelBookMarkBean> {
        val daoSession = DBManager.daoSession!!
        val novelBookmarkBeanDao = daoSession.novelBookMarkBeanDao
        // Returns every bookmark with this bookId, or an empty list when there are none.
        return novelBookmarkBeanDao.queryBuilder()
                .where(NovelBookMarkBeanDao.Properties.BookId.eq(bookId))
                .build().list()
    }

    fun getAllBookmarks(): MutableList<NovelBookMarkBean> {
        val daoSession = DBManager.daoSession!!
        val novelBookmarkBeanDao = daoSession.novelBookMarkBeanDao
        return novelBookmarkBeanDao.queryBuilder().build().list()
    }

    fun addBookmarkWithoutName(bookId: String, chapterUrl: String, prefixText: String, page: Int, offset: Int) {
        addBookmark(bookId, chapterUrl, prefixText, "", page, offset)
    }

    fun deleteBookmarksByBookId(bookId: String) {
        // Loads the matching rows first and hands that list to dbDeleteAll.
        val list = getBookmarksByBookId(bookId)
        list?.run {
            val daoSession = DBManager.daoSession!!

            val bookmarkDao: NovelBookMarkBeanDao = daoSession.getNovelBookMarkBeanDao()
            bookmarkDao.dbDeleteAll(list)
        }
    }

    fun deleteBookmark(id: Long) {
        val daoSession = DBManager.daoSession!!
        val bookmarkDao = daoSession.getNovelBookMarkBeanDao()
        // Looks the row up by primary key; an unknown id leaves the table untouched.
        val bookmark = bookmarkDao.dbLoad(id)
        bookmark?.run {
            bookmarkDao.dbDelete(bookmark)
        }
    }

    /**
     * 删除所有书签
     */
    fun deleteAllBookmarks() {
        val daoSession = DBManager.daoSession!!
        // Clears the whole table through the DAO directly rather than through the db* helpers used
        // elsewhere.
        daoSession.getNovelBookMarkBeanDao().deleteAll()
    }
}
