package com.zendarel.sharkbrowser.presenter

import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.data.CloudData
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.Folder
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.manager.SettingsManager
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 云同步: the local bookmarks, folders and home tiles changed since the last sync (those whose
 * action is set) go up as one CloudData for the signed-in user; the server's merged data comes
 * back by push (GlobalEventListener). A failed upload leaves the sync state at 1, so the bookmark
 * screen tries again when it shows.
 */
class CloudSyncPresenter(private val mView: CloudSyncContract.View? = null) : CloudSyncContract.Presenter {

    /** [manual] is a sync the user asked for: it runs even with auto sync off. */
    fun syncData(manual: Boolean = false) {
        if (!manual && !SettingsManager.getAutoSync()) return
        val session = DBManager.daoSession ?: return
        val changed = session.bookmarkBeanDao.queryBuilder()
            .where(BookmarkBeanDao.Properties.Action.isNotNull, BookmarkBeanDao.Properties.Action.notEq("")).list()
        val homeChanged = session.homeBookmarkBeanDao.queryBuilder()
            .where(HomeBookmarkBeanDao.Properties.Action.isNotNull, HomeBookmarkBeanDao.Properties.Action.notEq("")).list()
        upload(CloudData(changed.filter { it.isFolder != true }, changed.filter { it.isFolder == true }.map { it.toFolder() },
            homeChanged))
    }

    fun syncEdit() = syncData()

    fun syncCloudData() = syncData()

    fun syncAll() = syncData()

    fun syncBookmarks(dataList: List<BookmarkBean>, isAuto: Boolean) {
        if (!isAuto || SettingsManager.getAutoSync()) upload(CloudData(bklist = dataList))
    }

    fun syncHomeBookmarks(dataList: List<HomeBookmarkBean>, isAuto: Boolean) {
        if (!isAuto || SettingsManager.getAutoSync()) upload(CloudData(mbklist = dataList))
    }

    private fun upload(data: CloudData) {
        if (!SettingsManager.isLoggedIn) return
        uploadBrowserData(SettingsManager.getUserId(), SettingsManager.getSyncKey(),
            RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), GsonHolder.gson!!.toJson(data)))
    }

    override fun uploadBrowserData(uid: String, token: String, data: RequestBody) {
        mView?.syncCloudDataStart()
        val url = "browser/v4/bookmarks/666666666/synch?token=$token&ts=${System.currentTimeMillis() / 1000}"
        // The answer is {"code", "msg", "data"}; only code 10000 is a stored sync.
        SharkApiImpl().requestBookmarkUpload(url, uid, data, object : CommonObserver(CommonObserver.typeCodeMsgRet) {
            override fun onSuccess(retString: String) {
                SettingsManager.put("key_sync_state", 0)
                SettingsManager.put("key_last_sync_time",
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()))
                mView?.syncCloudDataSuccess()
            }

            override fun onFailure(status: String, msg: String) {
                SettingsManager.put("key_sync_state", 1)
                mView?.syncCloudDataFail(status, msg)
            }
        })
    }

    // A folder row as the sync sends it (the reverse of Folder.toBookMarkBean).
    private fun BookmarkBean.toFolder() = Folder().also {
        it.folder = title
        it.fid = userWebID
        it.action = action
        it.isIslisttop = isTop == true
        it.fromfid = folderID
        it.updateTime = saveDate
    }
}
