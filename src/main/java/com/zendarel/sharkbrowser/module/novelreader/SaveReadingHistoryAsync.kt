/*
 * Records in the web novel history table that a chapter was read. It queries rows by the chapter's
 * url. If one exists, only its update time is refreshed and it is saved again. Otherwise a new row
 * is built from the chapter's book id, url and book name, the given favicon url, the current time
 * and color 4, and then saved. The Anko context is not used, and DBManager.daoSession must already
 * be set or the !! throws.
 */
package com.zendarel.sharkbrowser.module.novelreader

import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.WebNovelHistoryBean
import com.zendarel.sharkbrowser.db.dao.WebNovelHistoryBeanDao
import com.zendarel.sharkbrowser.db.DaoHelper
import net.telsario.novelreader.factory.ChapterData
import org.jetbrains.anko.AnkoAsyncContext

class SaveReadingHistoryAsync(private val curChapter: ChapterData,private val faviconUrl:String):(AnkoAsyncContext<NovelReaderFragment>)->Unit {

    override fun invoke(ctx: AnkoAsyncContext<NovelReaderFragment>) {
        val daoSession = DBManager.daoSession!!
        val webNovelHistoryBeanDao = daoSession
            .webNovelHistoryBeanDao
        val queryBuilder = DaoHelper.queryBuilder(webNovelHistoryBeanDao)
            .where(WebNovelHistoryBeanDao.Properties.ChapterUrl.eq(curChapter.url))

        // If several rows share this url, only the first one returned is updated.
        val firstOrNull = queryBuilder.list().firstOrNull()

        firstOrNull?.let {
            //数据库已存在则更新个时间
            it.updateTime = System.currentTimeMillis()
            DaoHelper.save(daoSession.webNovelHistoryBeanDao, it)
        } ?: let{
            val chapterUrl = curChapter.url
            val webNovelHistoryBean = WebNovelHistoryBean()
            webNovelHistoryBean.bookId = curChapter.bookID
            webNovelHistoryBean.chapterUrl = curChapter.url
            webNovelHistoryBean.chapterUrl = chapterUrl
            webNovelHistoryBean.bookName = curChapter.bookName
            webNovelHistoryBean.faviconUrl = faviconUrl
            webNovelHistoryBean.updateTime = System.currentTimeMillis()
            webNovelHistoryBean.color = 4
            DaoHelper.save(daoSession.webNovelHistoryBeanDao, webNovelHistoryBean)
        }


    }

}
