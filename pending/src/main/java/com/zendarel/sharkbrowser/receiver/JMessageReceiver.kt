/*
 * Receives instant messages from JMessageClient and applies the cloud bookmark changes they carry
 * to the local greenDAO tables. Registration in init makes JMessageClient call the matching
 * onEvent overload. Online messages go through handleTextMessage and, for payloads without a key
 * extra, into syncBookmarks. syncBookmarks works through bookmarks, folders and home bookmarks in
 * that order, then purges rows marked "del" and posts refresh events over RxBus. An exception that
 * escapes any step ends the whole pass in handleTextMessage's catch, so later steps and the events
 * are skipped.
 */
package com.zendarel.sharkbrowser.receiver

import android.content.Context
import android.text.TextUtils
import android.util.Log
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.content.TextContent
import cn.jpush.im.android.api.event.MessageEvent
import cn.jpush.im.android.api.event.OfflineMessageEvent
import cn.jpush.im.android.api.model.Message
import com.zendarel.sharkbrowser.data.CloudData
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.event.EnabledEvent
import com.zendarel.sharkbrowser.event.BookmarkRefreshEvent
import com.zendarel.sharkbrowser.ext.toBookMarkBean
import com.calsavik.base.util.GsonHolder
import com.calsavik.base.util.RxBus
import com.calsavik.ext.logTagged
import com.zendarel.sharkbrowser.event.SyncEvent
import com.zendarel.sharkbrowser.db.DaoHelper

/**
 * 用于接收JMessage
 */
class JMessageReceiver(private val appContext: Context) {

    init {
        // The instance is registered in its constructor, so events can reach it as soon as it is
        // built.
        JMessageClient.registerEventReceiver(this)
    }

    private fun handleTextMessage(message: Message) {
        // Messages of any other content type are ignored with no event posted.
        if (message.contentType.name == "text") {
            val textContent = message.content as TextContent
            Log.e("JMessageClient", "ReceiveJson:" + textContent.stringExtras.toString())
            var key: String? = ""
            try {
                // If reading the extra throws, key stays empty and the message is handled as
                // bookmark data.
                key = textContent.getStringExtra("key")
            } catch (e: Exception) {
            }
            if (!TextUtils.isEmpty(key)) {
                //带有key的消息只发送同步事件
                RxBus.post(SyncEvent())
                return
            }
            val json = textContent.stringExtras.toString()
            var cloudData: CloudData? = null
            try {
                // A parse failure leaves cloudData null. syncBookmarks then skips all three lists
                // but still purges stored "del" rows and posts the refresh events.
                cloudData = GsonHolder.gson!!.fromJson(json, CloudData::class.java)
            } catch (e: Exception) {
            }
            try {
                syncBookmarks(cloudData)
            } catch (e: Exception) {
                val msg = e.message
                val cause = e.cause.toString()
                e.printStackTrace()
                logTagged("JMessageClient", "解析推送下来的书签信息时出错：msg:$msg\ncause:$cause\n")
            }
        }
    }

    /**
     * 接收消息
     */
    fun onEvent(event: MessageEvent) {
        // Offline messages go to the other overload, which does nothing, so only messages that
        // arrive online are applied.
        val message = event.getMessage()
        handleTextMessage(message)
    }

    /**
     * 离线消息不做处理
     */
    fun onEvent(event: OfflineMessageEvent) {
    }

    /**
     * 同步书签
     */
    private fun syncBookmarks(cloudData: CloudData?) {
        //1、同步本地被删除或修改的书签
        val bookMarkBeanList = cloudData?.bklist
        val daoSessionDeleted = DBManager.daoSession
        bookMarkBeanList?.forEach {
            // Entries with a null or empty action are unchanged in the cloud and are not touched
            // locally.
            if (it.action.isNullOrEmpty()) {
                return@forEach
            }
            if ("del" == it.action) {
                try {
                    val query = daoSessionDeleted!!.bookmarkBeanDao.queryBuilder()
                            .where(BookmarkBeanDao.Properties.FolderID.eq(it.folderID))
                            .where(BookmarkBeanDao.Properties.UserWebID.eq(it.userWebID))
                            .build()
                    val list = query.list()
                    // The first row matching both folder and web id is deleted. With no match,
                    // list[0] throws, and the catch logs it and moves on to the next entry.
                    DaoHelper.delete(daoSessionDeleted.bookmarkBeanDao, list[0])
                } catch (e: Exception) {
                    logTagged("JMessageClient", "处理书签删除时异常 ${it.userWebID}--${it.title}--${it.folderID}\n cause:${e.cause}")
                }
            } else {
                // Clearing action before update stores the row as synced, so the purge at the end
                // does not delete it.
                it.action = ""
                DaoHelper.update(daoSessionDeleted!!.bookmarkBeanDao, it)
            }
        }


        //2、同步目录被删除或修改
        val folderBeanList = cloudData?.folderlist
        val daoSessionDeletedFolder = DBManager.daoSession
        folderBeanList?.forEach {
            if (it.action.isNullOrEmpty()) {
                return@forEach
            }
            if ("del" == it.action) {
                try {
                    // Folders are stored as bookmark rows whose UserWebID equals the folder's fid.
                    // Children point to it through FolderID, so fid 7 removes the folder row and
                    // then every row with FolderID 7.
                    val existsFolderList = daoSessionDeletedFolder!!.bookmarkBeanDao.queryBuilder()
                            .where(BookmarkBeanDao.Properties.UserWebID.eq(it.fid))
                            .build()
                            .list()
                    // If the folder row is missing, this throws and its child bookmarks are left
                    // in place.
                    daoSessionDeletedFolder.bookmarkBeanDao.delete(existsFolderList[0])
                    //删除目录下所有书签
                    val existsBookmarkList = daoSessionDeletedFolder.bookmarkBeanDao.queryBuilder()
                            .where(BookmarkBeanDao.Properties.FolderID.eq(it.fid))
                            .build()
                            .list()
                    for (bookmarkBean in existsBookmarkList) {
                        daoSessionDeletedFolder.bookmarkBeanDao.delete(bookmarkBean)
                    }
                } catch (e: Exception) {
                    logTagged("JMessageClient", "处理书签目录删除时异常 ${it.fid}--${it.folder}--${it.action}\n cause:${e.cause}")
                }
            } else {
                it.action = ""
                DaoHelper.update(daoSessionDeletedFolder!!.bookmarkBeanDao, it.toBookMarkBean())
            }
        }
        //3、同步主页数据被删除或修改
        val homeBookmarkBeanList = cloudData?.mbklist
        val daoSessionDeletedHomeBookmark = DBManager.daoSession
        homeBookmarkBeanList?.forEach {
            // Home bookmarks have no empty-action skip, so any action other than "del", null
            // included, is treated as an update.
            if ("del" == it.action) {
                val existsHomeBookmarkList = daoSessionDeletedHomeBookmark!!.homeBookmarkBeanDao.queryBuilder()
                        .where(HomeBookmarkBeanDao.Properties.UserWebID.eq(it.userWebID))
                        .build()
                        .list()
                // This lookup is outside any try. With no match the entry is skipped.
                val homeBookmarkBean1 = existsHomeBookmarkList.firstOrNull() ?: return@forEach
                // For from == 1 the row is only marked "del" and saved. The purge below skips such
                // rows, so they stay in the table.
                if (it.from == 1) {
                    homeBookmarkBean1.action = "del"
                    DaoHelper.save(daoSessionDeletedHomeBookmark.homeBookmarkBeanDao, homeBookmarkBean1)
                } else {
                    DaoHelper.delete(daoSessionDeletedHomeBookmark.homeBookmarkBeanDao, homeBookmarkBean1)
                }
            } else {
                try {
                    val queryList = daoSessionDeletedHomeBookmark!!.homeBookmarkBeanDao.queryBuilder()
                            .where(HomeBookmarkBeanDao.Properties.UserWebID.eq(it.userWebID))
                            .build().list()
                    // The old row is deleted before the new one is written. A missing row is only
                    // logged, so the update still runs.
                    DaoHelper.delete(daoSessionDeletedHomeBookmark.homeBookmarkBeanDao, queryList[0])
                } catch (e: Exception) {
                    logTagged("JMessageClient", "主页书签更新时删除老书签出错${e.toString()}")
                }
                it.action = ""
                // A failure here is not caught in this loop and ends the whole pass.
                DaoHelper.update(daoSessionDeletedHomeBookmark!!.homeBookmarkBeanDao, it)
            }
        }
        //删除主页书签
        val daoSessionDeletedHomeBookmarks = DBManager.daoSession!!
        // This purges every "del" row left in the table, not only those from this message, except
        // home bookmarks with from == 1.
        val deletedHomeBookmarks = daoSessionDeletedHomeBookmarks.homeBookmarkBeanDao.queryBuilder()
                .where(HomeBookmarkBeanDao.Properties.Action.eq("del"), HomeBookmarkBeanDao.Properties.From.notEq(1))
                .build()
                .list()
            deletedHomeBookmarks.forEach {
                DaoHelper.delete(daoSessionDeletedHomeBookmarks.homeBookmarkBeanDao, it)
            }
        //删除书签
        val deletedBookmarks = daoSessionDeletedHomeBookmarks.bookmarkBeanDao.queryBuilder()
                .where(BookmarkBeanDao.Properties.Action.eq("del"))
                .build()
                .list()
            deletedBookmarks.forEach {
                DaoHelper.delete(daoSessionDeletedHomeBookmarks.bookmarkBeanDao, it)
            }

        logTagged("JMessageClient", "通知界面刷新")
        // Both events are posted only when every earlier step finished without an exception
        // escaping.
        RxBus.post(BookmarkRefreshEvent())
        //通知刷新
        RxBus.post(EnabledEvent())
    }

}
