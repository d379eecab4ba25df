/*
 * Applies bookmark changes pushed in JMessage text messages to the local database and tells the UI
 * to refresh. The constructor registers the instance with the client, so each online message goes
 * to onEvent, then HandlerMsg. HandlerMsg either posts a SyncEvent or parses the message's string
 * extras as CloudData and passes them to handlerBookMark. That method works through bookmarks,
 * bookmark folders, home bookmarks and home folders in that order. It then purges rows still
 * marked "del" and posts two refresh events. Rows are matched mostly by their UserWebID.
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

import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.CloudData
import com.zendarel.sharkbrowser.data.HomeBookmarkType
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.ext.toBookMarkBean
import com.zendarel.sharkbrowser.module.bookmark.BookmarkHelper
import com.calsavik.base.util.GsonHolder
import com.calsavik.base.util.RxBus
import com.calsavik.ext.logTagged
import com.zendarel.sharkbrowser.event.BookmarkRefreshEvent
import com.zendarel.sharkbrowser.event.BookmarkChangedEvent
import com.zendarel.sharkbrowser.db.DaoHelper
import com.zendarel.sharkbrowser.event.SyncEvent

/**
 * Constructing an instance is enough to start receiving events, because the init block registers
 * it with JMessageClient.
 */
class GlobalEventListener(private val appContext: Context) {

    init {
        JMessageClient.registerEventReceiver(this)
    }

    private fun HandlerMsg(msg: Message) {
        // Only text messages are handled; the data sits in the TextContent string extras, not in
        // its text.
        if (msg.contentType.name == "text") {
            val textContent = msg.content as TextContent
            Log.e("JMessageClient", "ReceiveJson:"+textContent.stringExtras.toString())
            var key = ""
            try {
                // A missing or failing "key" lookup is swallowed, leaving key empty, so the
                // message is treated as bookmark data.
                key = textContent.getStringExtra("key")
            } catch (e: Exception) {
            }

            // A message carrying a non-empty "key" extra is only signalled through SyncEvent and
            // never applied as bookmark data.
            if (!TextUtils.isEmpty(key)) {
                RxBus.post(SyncEvent())
                return
            }

            val json = textContent.stringExtras.toString()
            var cloudData: CloudData? = null
            try {
                // A null GsonHolder.gson or malformed JSON leaves cloudData null. handlerBookMark
                // then skips every list but still runs the "del" purge and posts the refresh
                // events.
                val gson = GsonHolder.gson!!
                cloudData = gson.fromJson<CloudData>(json, CloudData::class.java)
            } catch (e: Exception) {

            }

            try {
                // Any exception escaping handlerBookMark is only logged. Writes done before the
                // failure stay, and the refresh events at the end are not posted.
                handlerBookMark(cloudData)
            } catch (e: Exception) {
                val msg = e.message
                val cause = e.cause.toString()
                e.printStackTrace()
                logTagged(
                    "JMessageClient",
                    "解析推送下来的书签信息时出错："
                            + "msg:" + msg + "\ncause:" + cause + "\n" + Unit
                )
            }
        }
    }

    /**
     * Gives the id of the first bookmark row whose UserWebID matches, or null when userWebID is
     * null or no row matches.
     */
    private fun localBookmarkId(userWebID: String?): Long? = if (userWebID == null) null else
        DBManager.daoSession!!.bookmarkBeanDao.queryBuilder()
            .where(BookmarkBeanDao.Properties.UserWebID.eq(userWebID)).build().list().firstOrNull()?.id

    /**
     * Called by the client for each online message once the init block has registered this
     * receiver.
     */
    fun onEvent(event: MessageEvent) {
        val msg = event.message
        HandlerMsg(msg)
    }

    /**
     * Offline message batches are ignored, so changes pushed while offline are not applied here.
     */
    fun onEvent(event: OfflineMessageEvent) {
    }



    /**
     * Takes nullable data so that a failed parse still reaches the cleanup and refresh steps
     * below.
     */
    private fun handlerBookMark(cloudData: CloudData?) {
        //处理书签信息
        val bklist = cloudData?.bklist
        val bookmarkSession = DBManager.daoSession
        bklist?.forEach {
            if (!TextUtils.isEmpty(it.action)) {
                if (it.action == "del") {
                    try {
                        // A delete must match both FolderID and UserWebID. If no row matches,
                        // list()[0] throws, and the error is logged per entry without stopping the
                        // loop.
                        val bean = bookmarkSession!!.bookmarkBeanDao.queryBuilder().where(
                            BookmarkBeanDao.Properties.FolderID.eq(it.folderID)
                        )
                            .where(
                                BookmarkBeanDao.Properties.UserWebID.eq(it.userWebID)
                            )
                            .build()
                            .list()[0]
                        DaoHelper.delete(bookmarkSession.bookmarkBeanDao, bean)
                    } catch (e: Exception) {
                        logTagged("JMessageClient", "处理书签删除时异常 ${it.userWebID}--${it.title}--${it.folderID}\n cause:${e.cause}")
                    }
                } else {
                    // The bean is stored with an empty action, so the "del" purge at the end never
                    // removes it.
                    it.action = ""
                    // A pushed bean carries no local id: an update takes the id of the row with its
                    // UserWebID, so it is saved over that row.
                    it.id = localBookmarkId(it.userWebID)
                    DaoHelper.save(bookmarkSession!!.bookmarkBeanDao, it)
                }
            }
        }

        //处理书签目录
        val folderlist = cloudData?.folderlist
        val folderSession = DBManager.daoSession
        folderlist?.forEach {
            if (!TextUtils.isEmpty(it.action)) {
                if (it.action == "del") {
                    try {
                        // A folder is itself a bookmark row whose UserWebID equals fid. Its
                        // children are rows whose FolderID equals fid. If the folder row is
                        // missing, the exception comes before the child deletion, so the children
                        // stay.
                        val bookmarkFolder =
                            folderSession!!.bookmarkBeanDao.queryBuilder().where(
                                BookmarkBeanDao.Properties.UserWebID.eq(it.fid)
                            ).build().list()[0]
                        folderSession.bookmarkBeanDao.delete(bookmarkFolder)
                        val bookmarks = folderSession.bookmarkBeanDao.queryBuilder()
                            .where(BookmarkBeanDao.Properties.FolderID.eq(it.fid))
                            .build().list()
                        for (bookmb in bookmarks) {
                            folderSession.bookmarkBeanDao.delete(bookmb)
                        }

                    } catch (e: Exception) {
                        logTagged("JMessageClient", "处理书签目录删除时异常 ${it.fid}--${it.folder}--${it.action}\n cause:${e.cause}")
                    }
                } else {
                    it.action = ""
                    // The folder is converted to a bookmark row and given the id of any existing
                    // row with the same UserWebID, so it is saved over that row.
                    DaoHelper.save(
                        folderSession!!.bookmarkBeanDao,
                        it.toBookMarkBean().also { row -> row.id = localBookmarkId(row.userWebID) }
                    )
                }
            }
        }

        //主页书签信息处理
        val hometabs =
            DBManager.daoSession?.homeBookmarkBeanDao?.queryBuilder()?.build()?.list()
                ?: ArrayList()
        var maxSortNum = 0
        // The sequence is lazy, so the filter reads the updated maxSortNum. For sortingNums 3, 1,
        // 5 it keeps 3, skips 1, then keeps 5, giving 5. With no rows, or only values of 0 or
        // less, it stays 0.
        hometabs.asSequence().filter { hometab ->
            hometab.sortingNum > maxSortNum
        }.forEach { hometab ->
            maxSortNum = hometab.sortingNum
        }

        //处理主页书签
        val homeBookmarkSession = DBManager.daoSession
        cloudData?.mbklist?.forEach {
            // This lookup has no try: if no row matches, the entry is skipped.
            if (it.action == "del") {
                val delData =
                    homeBookmarkSession!!.homeBookmarkBeanDao.queryBuilder().where(
                        HomeBookmarkBeanDao.Properties.UserWebID.eq(it.userWebID)
                    ).build().list().firstOrNull() ?: return@forEach
                // Rows with from == 1 are only marked "del" and kept, since the final purge skips
                // From 1. Other rows are deleted at once.
                if (it.from == 1) {
                    delData.action = "del"
                    DaoHelper.update(homeBookmarkSession.homeBookmarkBeanDao, delData)
                } else {
                    DaoHelper.delete(
                        homeBookmarkSession.homeBookmarkBeanDao,
                        delData
                    )
                }
            } else {
                try {
                    // An update is a replace: the old row with the same UserWebID is deleted, then
                    // the pushed bean is saved. If no old row exists, the error is logged and the
                    // save still runs.
                    val oldBean =
                        homeBookmarkSession!!.homeBookmarkBeanDao.queryBuilder().where(
                            HomeBookmarkBeanDao.Properties.UserWebID.eq(it.userWebID)
                        ).build().list()[0]
                    DaoHelper.delete(
                        homeBookmarkSession.homeBookmarkBeanDao,
                        oldBean
                    )
                } catch (e: Exception) {
                    logTagged("JMessageClient", "主页书签更新时删除老书签出错"+e.toString())
                }
                it.action = ""
                DaoHelper.save(homeBookmarkSession!!.homeBookmarkBeanDao, it)
            }
        }

        //处理主页文件夹
        DBManager.daoSession?.apply {
            cloudData?.mbflist?.forEach {
                val filehomes =
                    homeBookmarkBeanDao.queryBuilder().where(HomeBookmarkBeanDao.Properties.UserWebID.eq(it.mdid)).build()
                        .list()

                val filehome = filehomes.firstOrNull()

                // A folder delete with no matching local row does nothing.
                if (it.action == "del") {
                    if (filehome != null) {
                        DaoHelper.delete(homeBookmarkBeanDao, filehome)
                    }
                } else {
                    it.action = ""
                    if (filehome != null) {
                        // An existing home folder keeps its sortingNum and image; only bids, name
                        // and updateTime change.
                        filehome.bids = it.bids
                        filehome.serverName = it.name
                        filehome.updateTime = it.updateTime
                        DaoHelper.save(homeBookmarkBeanDao, filehome)
                    } else {
                        val bean = HomeBookmarkBean().apply {
                            serverName = it.name
                            // it.action was cleared just above, so the new row's action is empty.
                            action = it.action
                            userWebID = it.mdid
                            bids = it.bids
                            updateTime = it.updateTime
                            from = 2
                            type = HomeBookmarkType.Folder.name
                            // New folders are numbered after the current maximum. With a maximum
                            // of 5, two new folders get 6 and 7.
                            sortingNum = ++maxSortNum
                            serverImage =
                                BookmarkHelper.createFolderImage(SharkApp.instance, it.bids)
                        }

                        DaoHelper.save(homeBookmarkBeanDao, bean)
                    }
                }
            }
        }


        DBManager.daoSession!!.apply {
            //删除 action = del 的主页书签
            homeBookmarkBeanDao.queryBuilder()
                .where(HomeBookmarkBeanDao.Properties.Action.eq("del"), HomeBookmarkBeanDao.Properties.From.notEq(1))
                .build()
                .list().forEach {
                DaoHelper.delete(homeBookmarkBeanDao, it)
                }
            //删除 action = del
            bookmarkBeanDao.queryBuilder()
                .where(BookmarkBeanDao.Properties.Action.eq("del"))
                .build()
                .list().forEach {
                    DaoHelper.delete(bookmarkBeanDao, it)
                }

        }
        logTagged("JMessageClient", "通知界面刷新")
        // Both events are posted only after every write above, so listeners read the final state.
        RxBus.post(BookmarkRefreshEvent())
        RxBus.post(BookmarkChangedEvent())
    }

}
