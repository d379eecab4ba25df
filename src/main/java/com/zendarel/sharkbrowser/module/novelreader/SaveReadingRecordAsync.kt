/*
 * Updates the stored book record for the chapter's book id with the current chapter url and time,
 * saves it, and then passes it to NovelHelp.synchronousNovelData. Nothing happens when the chapter
 * is null, the book id is null or empty, or no row matches, so this never creates a book record.
 * DBManager.daoSession must be set before it runs.
 */
package com.zendarel.sharkbrowser.module.novelreader

import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.WebNovelBean
import com.zendarel.sharkbrowser.db.dao.WebNovelBeanDao
import com.zendarel.sharkbrowser.db.DaoHelper
import net.telsario.novelreader.factory.ChapterData
import org.jetbrains.anko.AnkoAsyncContext

class SaveReadingRecordAsync(val curChapter: ChapterData?):(AnkoAsyncContext<NovelReaderFragment>)->Unit {
    override fun invoke(ctx: AnkoAsyncContext<NovelReaderFragment>) {
        if (null != curChapter) {
            val bookId = curChapter.bookID
            if (!bookId.isNullOrEmpty()) {
                val daoSession = DBManager.daoSession!!
                val webNovelBeanDao = daoSession.webNovelBeanDao
                val queryBuilder = DaoHelper.queryBuilder(webNovelBeanDao)
                    .where(WebNovelBeanDao.Properties.BookId.eq(bookId))
                val loadList = queryBuilder.list()

                // Only the first matching row is changed, saved and synced; any other rows with
                // the same book id are left as they are.
                if(loadList.size>0){
                    //在数据库中，只更新记录
                    (loadList[0] as WebNovelBean).chapterUrl = curChapter.url
                    (loadList[0] as WebNovelBean).updateTime =System.currentTimeMillis()
                    DaoHelper.save(daoSession.webNovelBeanDao,loadList[0])
                    NovelHelp.synchronousNovelData(listOf(loadList[0] as WebNovelBean))
                }
            }
        }
    }

}
