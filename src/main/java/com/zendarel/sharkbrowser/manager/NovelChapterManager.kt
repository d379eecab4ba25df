/*
 * Saves and reads each book's chapter catalogue, a string stored in chapterJson, through the
 * NovelChapterBean DAO of DBManager's session, keyed by bookId. DBManager.daoSession must be
 * initialised before any call.
 */
package com.zendarel.sharkbrowser.manager

import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.NovelChapterBean
import com.zendarel.sharkbrowser.db.dao.NovelChapterBeanDao
import com.zendarel.sharkbrowser.db.dbInsertOrReplace

object NovelChapterManager {

    /**
     * The catalogue string is stored as given, without parsing.
     */
    fun saveChapter(bookId: String, catalogueArrStr: String, bookName: String) {
        val daoSession = DBManager.daoSession!!

        val bookBean = NovelChapterBean()
        bookBean.bookId = bookId
        bookBean.bookName = bookName
        bookBean.chapterJson = catalogueArrStr
        bookBean.updateTime = System.currentTimeMillis()
        bookBean.state = ""

        val chapterDao = daoSession.novelChapterBeanDao
        chapterDao.dbInsertOrReplace(bookBean)
    }

    fun getChapter(bookId: String): NovelChapterBean? {
        val daoSession = DBManager.daoSession!!
        val novelBookMarkBeanDao = daoSession.novelChapterBeanDao
        val translateList =
            novelBookMarkBeanDao.queryBuilder()
                .where(NovelChapterBeanDao.Properties.BookId.eq(bookId))
                .build().list()
        // If several rows share a bookId, only the first one in the query result is returned, so
        // deleteChapter removes only that one.
        return if (translateList.size > 0) {
            translateList[0]
        } else {
            null
        }
    }

    fun getAllChapters(): MutableList<NovelChapterBean>? {
        val daoSession = DBManager.daoSession!!
        val novelBookMarkBeanDao = daoSession.novelChapterBeanDao
        val translateList = novelBookMarkBeanDao.queryBuilder().build().list()
        // An empty table gives null, not an empty list, so callers must null-check.
        return if (translateList.size > 0) {
            translateList
        } else {
            null
        }
    }

    fun saveChapterWithoutName(bookId: String, catalogueArrStr: String) {
        saveChapter(bookId, catalogueArrStr, "")
    }

    fun deleteChapter(bookId: String) {
        val bean = getChapter(bookId)
        bean?.run {
            val daoSession = DBManager.daoSession!!
            daoSession.novelChapterBeanDao.delete(bean)
        }
    }

    fun deleteAllChapters() {
        val daoSession = DBManager.daoSession!!
        daoSession.getNovelChapterBeanDao().deleteAll()
    }
}
