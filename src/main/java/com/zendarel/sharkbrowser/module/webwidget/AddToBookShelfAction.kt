/*
 * Parses a JSON book description and stores it as a new bookshelf novel entry, then reports
 * success. It runs as an Anko async block: parsing, counting and inserting happen on the
 * background thread, and only the success toast and the browser controller's shelf-change callback
 * are posted through uiThread. The book's read URL serves as both its address and its current
 * chapter, with reading starting at page 0.
 */
package com.zendarel.sharkbrowser.module.webwidget

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.WebAddBookShelfData
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.NovelBean
import com.zendarel.sharkbrowser.ext.showToast
import com.calsavik.base.util.GsonHolder
import com.zendarel.sharkbrowser.db.dbInsert
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class AddToBookShelfAction constructor(private val listener:KingWeb.WebAddToBookShelfListener, private val result: String): (AnkoAsyncContext<KingWeb.WebAddToBookShelfListener>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<KingWeb.WebAddToBookShelfListener>) {
        val data = GsonHolder.gson?.fromJson(result, WebAddBookShelfData::class.java)
        (data as WebAddBookShelfData).let {
            NovelBean().run {
                url = it.readUrl
                allowdel = 1
                logo = it.coverUrl
                name = it.bookName
                state = 1
                currentPageIndex = 0
                currentReadChapterUrl = it.readUrl

                val daoSession = DBManager.daoSession!!
                val novelBeanDao = daoSession.novelBeanDao
                // The row count is read before this insert, so the new book gets the next free
                // index: with five stored books it receives sortNumber 5.
                sortNumber = novelBeanDao.count().toInt()

                val novelBeanDao2 = daoSession.novelBeanDao
                novelBeanDao2.dbInsert(this)
                context.uiThread {
                    listener.web.context!!.showToast(R.string.addSuccess)
                    listener.web.mBrowserController?.onBookShelfChanged()
                }
            }
        }
    }
}
