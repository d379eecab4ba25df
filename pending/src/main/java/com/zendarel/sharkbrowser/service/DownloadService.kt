/*
 * Runs file downloads inside an Android Service that is driven by intents. onStartCommand reads
 * the url, name and action extras and then starts a download, cancels a running transfer, or
 * deletes a record together with its local files. download gets or creates a DownloadFileBean row
 * through generateDownloadFileBean and passes the url to DownloadTask with a DownloadCallback.
 * That callback writes state changes back to the database, keeps mDownloadTasks in step with
 * running transfers, and posts progress, speed and state events on RxBus. Each time a transfer
 * ends, checkWaitingTask starts the first row still marked WAITTODOWNLOAD, so queued rows are
 * started as others finish.
 */
package com.zendarel.sharkbrowser.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import android.text.TextUtils
import android.widget.RemoteViews
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.constant.Enums
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.ext.deleteAll
import com.zendarel.sharkbrowser.ext.getFileName
import com.zendarel.sharkbrowser.ext.getStrSuffix
import com.zendarel.sharkbrowser.ext.hashString
import com.zendarel.sharkbrowser.ext.isBookFile
import com.zendarel.sharkbrowser.ext.showToast
import com.calsavik.base.util.RxBus
import com.calsavik.ext.wifiAvailable
import com.zendarel.sharkbrowser.event.DownloadPrepareEvent
import com.zendarel.sharkbrowser.event.NetSpeedEvent
import com.zendarel.sharkbrowser.event.AddToFileManagerEvent
import com.zendarel.sharkbrowser.event.FileDownloadEvent
import com.zendarel.sharkbrowser.event.FileManagerEvent
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.manager.BookImporter
import com.zendarel.sharkbrowser.manager.StorageManager
import com.zendarel.sharkbrowser.net.CommonFileObserver
import com.zendarel.sharkbrowser.net.download.DownloadCallback
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.download.DownloadTask
import com.calsavik.library.novelreader.CollBookHelper
import com.calsavik.library.novelreader.model.manager.BookShelfManager
import com.zendarel.sharkbrowser.db.DaoHelper
import java.io.File
import java.io.RandomAccessFile
import java.net.URLDecoder

/**
 * All state lives in the per-instance url-to-observer map and in the DownloadFileBean table.
 * Android calls onStartCommand on the main thread.
 */
class DownloadService : Service() {
    private val TAG = DownloadService::class.java.simpleName
    override fun onBind(intent: Intent?): IBinder {
        return null!!
    }

    /**
     * Action codes come from the "action" extra. An intent without that extra is treated as
     * ACTION_DOWNLOAD, and ACTION_NONE or any unknown value reaches the empty else branch and does
     * nothing.
     */
    companion object {
        val ACTION_NONE = -101
        val ACTION_DOWNLOAD = 101
        val ACTION_PAUSEDOWNLOAD = 102
        val ACTION_DELETE = 103
    }

    // 缓存所有下载任务
    private val mDownloadTasks = HashMap<String, CommonFileObserver>()
    private var MAX_TASK_NUM = SettingsManager.downloadNum.toInt()
    /**
     * Each command is handled at once and the method returns the superclass's value. An intent or
     * extras bundle that is null is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.run {
            extras?.run {
                val url = getString("url")
                val name = getString("name")
                val thumbnail = getString("thumbnail")
                val action = getInt("action", ACTION_DOWNLOAD) //操作码
                val addself = getBoolean("add2bookself", false)
                val localpath = getString("localpath")//本地文件地址
                // A missing suffix becomes "", so generateDownloadFileBean falls back to the
                // extension found in the url.
                val suffix = getString("suffix") ?: ""//后缀
                when {
                    action == ACTION_DOWNLOAD -> {
                        // On wifi the download starts right away. On any other network it starts
                        // only if mobile downloads are allowed. Otherwise a toast is shown and no
                        // database row is created.
                        if (wifiAvailable()) {
                            download(url, name, thumbnail, suffix, addself)
                        } else {
                            if (SettingsManager.isMobileDownloadAllowed()) {
                                download(url, name, thumbnail, suffix, addself)
                            } else {
                                showToast("禁止移动网络下载")
                            }
                        }
                    }
                    action == ACTION_PAUSEDOWNLOAD -> {
                        // Pausing only cancels the running observer. The bean becomes
                        // PAUSEDOWNLOAD later, in the callback's onCancel. If no transfer is
                        // running for this url, nothing changes.
                        mDownloadTasks[url!!]?.cancel()
                    }
                    action == ACTION_DELETE -> {
                        mDownloadTasks[url!!]?.cancel()
                        // The record is found by url when one is given, and by localpath when url
                        // is empty. The transfer is cancelled first so it stops before its row and
                        // files are removed.
                        val session = DBManager.daoSession!!
                        var fb:DownloadFileBean?
                        if (!TextUtils.isEmpty(url)) {
                            fb = findDownloadFileBeanByUrl(url)
                        } else {
                            fb = findDownloadFileBeanByLocalPath(localpath!!)
                        }
                        fb?.let {
                            // The row is deleted first, then its local path is removed as a single
                            // file or as a whole directory tree.
                            DaoHelper.delete(session.downloadFileBeanDao,it)
                            //删除本地文件
                            val file = File(it.localPath)
                            if (file.exists()) {
                                if (file.isFile) {
                                    file.delete()
                                } else {
                                    deleteAll(file)
                                }
                            }
                            //清除m3u8缓存文件夹
                            if (it.localPath.contains("m3u8")) {
                                // A local path containing "m3u8" also has a cache folder named
                                // after that path's file name under the cache directory, and that
                                // folder is removed as well.
                                val dir = StorageManager.cacheDir() + getFileName(it.localPath)
                                val m3u8 = File(dir)
                                if (m3u8.exists()) {
                                    deleteAll(m3u8)
                                }
                            }
                            /**
                             * 删除该文件对应的txt缓存文件
                             */
                            if (it.localPath.endsWith(".txt", true)) {
                                StorageManager.removeTxtCache(it.localPath)
                            }
                            // Tells the file manager to refresh. This event is posted only when a
                            // matching record was found.
                            RxBus.post(FileManagerEvent(2019))
                        }
                    }
                    else -> {
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private val mNfb = NotificationCompat.Builder(SharkApp.instance)
    private val mRemoteView = RemoteViews(
        SharkApp.instance.packageName,
        R.layout.view_notification_download
    )

    /**
     * 下载
     */
    private fun download(
        url: String?,
        name: String?,
        thumbnail: String?,
        suffix: String = "",
        addself: Boolean = false
    ) {
        // A null url does nothing.
        url?.let {
            // An existing row for this url is reused, so its stored state decides what happens
            // next.
            val bean = generateDownloadFileBean(url, name,thumbnail, suffix)
            //判断是否已经下载
            if ((bean.state == DownloadFileBeanState.DOWNLOADING.ordinal && mDownloadTasks.containsKey(url))
                || bean.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
            ) {
                // The request is rejected when the url has already succeeded, or when it is
                // DOWNLOADING and still has a live entry in this service's map. A DOWNLOADING row
                // with no map entry, such as one left by an earlier service instance, is started
                // again. The toast is posted to the main looper.
                Handler(mainLooper).post {
                    showToast(R.string.alreadyAddToDownload)
                }
                return
            }
            RxBus.post(DownloadPrepareEvent())
            //超出最大下载数暂停任务
            if (mDownloadTasks.size >= SettingsManager.downloadNum.toInt()) {
                // At the limit, one running task is cancelled to make room. It is the first key in
                // HashMap order, which is not necessarily the oldest. Example: with downloadNum 3
                // and three running tasks, one of them is cancelled and its onCancel marks it
                // PAUSEDOWNLOAD.
                mDownloadTasks[mDownloadTasks.keys.first()]?.cancel()
            }
            //判断是否为m3u8文件
            val isM3u8 = url.contains("m3u8")
            //获取已下载文件大小（m3u8文件除外）直接重新下载
            var fileLength = 0L
            // The path was fixed when the row was created, so a restart writes into the same file.
            val localPath = bean.localPath
            if (!isM3u8) {
                //获取已下载文件大小
                val downloadFile = File(localPath!!)
                if (downloadFile.exists()) {
                    // The size of the partial file becomes the resume offset. For example, 400
                    // bytes on disk means the request continues from byte 400. The file is opened
                    // only to read its length, and use closes it.
                    fileLength = RandomAccessFile(downloadFile, "rw").use { it.length() }
                }
                // Plain files pass their offset to DownloadTask. The callback methods below
                // capture bean, url and fileLength from this call.
                DownloadTask().start(
                    Enums.DownloadType.FILE,
                    fileLength, url, localPath, object : DownloadCallback {
                        override fun onDownloadStart(observer: CommonFileObserver) {
                            // The observer is registered only once the transfer has really
                            // started, so pause, delete and the task limit can cancel it from then
                            // on.
                            bean?.state = DownloadFileBeanState.DOWNLOADING.ordinal
                            val session = DBManager.daoSession!!
                            DaoHelper.update(session.downloadFileBeanDao,bean)
                            mDownloadTasks[url] = observer
                            RxBus.post(FileDownloadEvent(bean))
                            Handler(mainLooper).post {
                                // A non-zero fileLength means a resumed file. That shows a toast,
                                // while a fresh start posts AddToFileManagerEvent instead.
                                if (fileLength != 0L) {
                                    showToast(R.string.startDownload)
                                } else {
                                    RxBus.post(AddToFileManagerEvent())
                                }
                            }
                        }

                        override fun onProgressChanged(loadProgress: Long, totalProgress: Long) {
                            val progress =
                                ((fileLength + loadProgress) * 100).toFloat() / (fileLength + totalProgress)
                            // loadProgress and totalProgress count only this transfer's bytes, so
                            // the resume offset is added back. Example: offset 400, 100 of 600
                            // loaded gives currentSize 500 and totalSize 1000. The bean is updated
                            // and posted only when the new size is not below the stored one, so
                            // currentSize never moves backwards.
                            if (bean?.currentSize!! <= (fileLength + loadProgress)) {
                                bean?.currentSize = fileLength + loadProgress
                                bean?.totalSize = fileLength + totalProgress
                                RxBus.post(FileDownloadEvent(bean))
                            }
                        }

                        private var count = 0L //下载速度累计
                        private var lastTime = 0L//上次取值时间
                        // Speeds are summed between samples. When more than 3000 ms have passed
                        // since the last sample, the sum is posted divided by 3 and 1024, using
                        // integer division, and the sum is reset. Example: a sum of 6144000 gives
                        // 2000. Because lastTime starts at 0, the first call posts at once with a
                        // count of 0.
                        override fun onNetSpeedChanged(speed: Long) {
                            val time = System.currentTimeMillis()
                            if ((time - lastTime) > 3000) {
                                val IntervalSec = 3
                                //发送下载速度事件
                                RxBus
                                    .post(
                                        NetSpeedEvent(
                                            bean,
                                            count / IntervalSec / 1024
                                        )
                                    )
                                count = 0
                                lastTime = time
                            } else {
                                count += speed
                            }
                        }

                        override fun onDownloadSuccess(file: File) {
                            if (addself) {
                                // When add2bookself was set, the finished file is imported as a
                                // book under the given name. That book is saved, marked as on the
                                // shelf and added to the shelf manager before the state is
                                // changed.
                                val collBook = BookImporter.importBook(file, name!!)
                                CollBookHelper.getInstance().saveBook(collBook, addself)
                                //设置为书架书籍
                                CollBookHelper.getInstance().setBookOnShelf(collBook.bookId, true)
                                BookShelfManager.getInstance().addBook(collBook)
                            }
                            bean?.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                            // The map entry is removed before checkWaitingTask, so the next queued
                            // download sees the freed slot in its limit check.
                            mDownloadTasks.remove(url)
                            RxBus.post(FileDownloadEvent(bean, addself))
                            val session = DBManager.daoSession!!
                            DaoHelper.update(session.downloadFileBeanDao,bean)
                            checkWaitingTask()
                            //书籍文件直接打开
                            if (isBookFile(file)) {
                                // Book files are opened in the current activity when one exists.
                                // Otherwise nothing is opened.
                                SharkApp.currentActivity()?.openBook(file)
                            }
                        }

                        // For plain files, the observer stored in onDownloadStart is kept for the
                        // whole transfer.
                        override fun onUpdateObserver(observer: CommonFileObserver) {

                        }

                        override fun onDownloadFail(error: String) {
                            //拦截暂停任务导致的下载失败
                            if (bean == null || bean.state != DownloadFileBeanState.PAUSEDOWNLOAD.ordinal) {
                                // A failure that follows a cancel finds the bean already
                                // PAUSEDOWNLOAD and is ignored, so a paused task is not marked as
                                // failed. Any other failure marks DOWNLOADFAIL, frees the slot and
                                // starts the next waiting row.
                                bean?.state = DownloadFileBeanState.DOWNLOADFAIL.ordinal
                                mDownloadTasks.remove(url)
                                val session = DBManager.daoSession!!
                                DaoHelper.update(session.downloadFileBeanDao,bean)
                                RxBus.post(FileDownloadEvent(bean))
                                checkWaitingTask()
                            }
                        }

                        override fun onCancel() {
                            // The slot is freed before checkWaitingTask so a queued row can take
                            // it. The database is updated before the event is posted, so listeners
                            // read the paused state.
                            mDownloadTasks.remove(url)
                            bean?.state = DownloadFileBeanState.PAUSEDOWNLOAD.ordinal
                            //修改数据库数据
                            val session = DBManager.daoSession!!
                            DaoHelper.update(session.downloadFileBeanDao,bean)
                            checkWaitingTask()
                            RxBus.post(FileDownloadEvent(bean))
                        }
                    })
            } else {
                // m3u8 urls get no offset. The file object here only decides which start notice is
                // shown.
                val downloadFile = File(localPath!!)
                // This overload takes no download type and no offset.
                DownloadTask().start(
                    url, localPath, object : DownloadCallback {
                        override fun onDownloadStart(observer: CommonFileObserver) {
                            bean?.state = DownloadFileBeanState.DOWNLOADING.ordinal
                            val session = DBManager.daoSession!!
                            DaoHelper.update(session.downloadFileBeanDao,bean)
                            mDownloadTasks[url] = observer
                            RxBus.post(FileDownloadEvent(bean))
                            Handler(mainLooper).post {
                                // Here the existence of the local file, not a byte offset, decides
                                // between the toast and AddToFileManagerEvent.
                                if (downloadFile.exists()) {
                                    showToast(R.string.startDownload)
                                } else {
                                    RxBus.post(AddToFileManagerEvent())
                                }
                            }
                        }

                        override fun onProgressChanged(loadProgress: Long, totalProgress: Long) {
                            // Sizes are copied straight from the transfer, with no offset added.
                            // Unlike the plain-file branch, they can move backwards.
                            val progress = (loadProgress * 100).toFloat() / totalProgress
                            bean?.currentSize = loadProgress
                            bean?.totalSize = totalProgress
                            if (bean != null)
                                RxBus.post(FileDownloadEvent(bean))
                        }

                        private var count = 0L //下载速度累计
                        private var lastTime = 0L//上次取值时间
                        // Same sampling as the plain-file branch, but with a 2000 ms window and a
                        // divisor of 2.
                        override fun onNetSpeedChanged(speed: Long) {
                            val time = System.currentTimeMillis()
                            if ((time - lastTime) > 2000) {
                                val IntervalSec = 2
                                //发送下载速度事件
                                RxBus
                                    .post(
                                        NetSpeedEvent(
                                            bean,
                                            count / IntervalSec / 1024
                                        )
                                    )
                                count = 0
                                lastTime = time
                            } else {
                                count += speed
                            }
                        }

                        // The add2bookself flag is not used here, so m3u8 downloads are never
                        // imported to the bookshelf.
                        override fun onDownloadSuccess(file: File) {
                            bean?.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                            mDownloadTasks.remove(url)
                            RxBus.post(FileDownloadEvent(bean))
                            val session = DBManager.daoSession!!
                            DaoHelper.update(session.downloadFileBeanDao,bean)
                            checkWaitingTask()
                            //书籍文件直接打开
                            if (isBookFile(file)) {
                                SharkApp.currentActivity()?.openBook(file)
                            }
                        }

                        override fun onUpdateObserver(observer: CommonFileObserver) {
                            // Replaces the stored observer, so a later pause or delete cancels the
                            // one that is currently active.
                            mDownloadTasks[url] = observer
                        }

                        override fun onDownloadFail(error: String) {
                            //拦截暂停任务导致的下载失败
                            if (bean == null || bean.state != DownloadFileBeanState.PAUSEDOWNLOAD.ordinal) {
                                bean?.state = DownloadFileBeanState.DOWNLOADFAIL.ordinal
                                mDownloadTasks.remove(url)
                                RxBus.post(FileDownloadEvent(bean))
                                val session = DBManager.daoSession!!
                                DaoHelper.update(session.downloadFileBeanDao,bean)
                                checkWaitingTask()
                            }
                        }

                        override fun onCancel() {
                            // Same order as the plain-file onCancel: the entry is removed, the
                            // state is persisted, the queue is checked, and then the event is
                            // posted.
                            mDownloadTasks.remove(url)
                            //修改数据库数据
                            bean?.state = DownloadFileBeanState.PAUSEDOWNLOAD.ordinal
                            val session = DBManager.daoSession!!
                            DaoHelper.update(session.downloadFileBeanDao,bean)
                            checkWaitingTask()
                            RxBus.post(FileDownloadEvent(bean))
                        }
                    })
            }

        }
    }

    /**
     * 检查等待中的任务
     */
    private fun checkWaitingTask() {
        // Only rows in WAITTODOWNLOAD are considered, and the first one in query order is started.
        // Limits and duplicate checks still run inside download.
        DBManager.daoSession!!.run {
            val list = DaoHelper.queryBuilder(downloadFileBeanDao).where(
                DownloadFileBeanDao.Properties.State.eq(
                    DownloadFileBeanState.WAITTODOWNLOAD.ordinal
                )
            ).list()
            if (list.isNotEmpty()) {
                val url = list[0].url
                val name = list[0].downloadName
                // The row already exists, so generateDownloadFileBean returns it unchanged. The
                // default suffix and add2bookself values have no effect here.
                download(url, name,list[0].thumbnail)
            }
        }
    }

    /**
     * @param url 链接地址
     * @param suffix 后缀名
     */
    private fun generateDownloadFileBean(
        url: String,
        name: String?,
        thumbnail: String?,
        suffix: String
    ): DownloadFileBean {
        //新建数据库记录
        var downloadName = if (name != null) {
            // A supplied name wins. Otherwise the name comes from the url's file name, which is
            // URL-decoded as UTF-8 when it contains "%".
            name
        } else {
            if (getFileName(url).contains("%")) {
                URLDecoder.decode(getFileName(url), "UTF-8")
            } else {
                getFileName(url)
            }
        }
        // An existing row is returned as it is, so the name, thumbnail and suffix passed in only
        // apply to the first request for a url.
        var downloadFile = findDownloadFileBeanByUrl(url)
        if (downloadFile == null) {
            //设置有新的下载任务
            SettingsManager.fileManagerNotify = true
            val session = DBManager.daoSession!!
            // The local file name is a hash of the current time plus the url's file name, so each
            // new row gets its own path, whatever the original name was.
            val nameHash = hashString(
                System.currentTimeMillis().toString() + getFileName(
                    url
                ), true
            )
            //判断下载文件后缀
            val path = if (suffix.isNotEmpty()) {
                // An explicit suffix wins, then the url's extension, then the current time in
                // milliseconds. Example: ".../a.epub" with no suffix gives bookDir + hash +
                // ".epub".
                StorageManager.bookDir() + nameHash + "." + suffix
            } else {
                if (getStrSuffix(getFileName(url)).isNotEmpty()) {
                    StorageManager.bookDir() + nameHash + "." + getStrSuffix(
                        getFileName(
                            url
                        )
                    )
                } else {
                    StorageManager.bookDir() + nameHash + "." + System.currentTimeMillis()
                }
            }
            val fb = DownloadFileBean().apply {
                this.url = url
                this.thumbnail = thumbnail
                this.downloadName = downloadName
                this.localPath = path
                // New rows start as WAITTODOWNLOAD. Only onDownloadStart moves a row to
                // DOWNLOADING.
                this.state = DownloadFileBeanState.WAITTODOWNLOAD.ordinal
                this.createDateTimeStamp = System.nanoTime()
                this.createTime = System.currentTimeMillis().toString()
                this.isSee = 1
            }
            DaoHelper.insert(session.downloadFileBeanDao,fb)
            // The row is read back after the insert, so the caller gets the row as the database
            // returns it. If the read finds nothing, a NullPointerException is thrown.
            downloadFile = findDownloadFileBeanByUrl(url)
            if (downloadFile != null) {
                return downloadFile
            } else {
                throw NullPointerException()
            }
        } else {
            return downloadFile
        }
    }

    /**
     * Returns the first row matching the url, or null when there is none. Every url-based step in
     * this service depends on this lookup.
     */
    private fun findDownloadFileBeanByUrl(url: String): DownloadFileBean? {
        val session = DBManager.daoSession!!
        val qb = DaoHelper.queryBuilder(session.downloadFileBeanDao
        ).where(
            DownloadFileBeanDao.Properties.Url.eq(url)
        )
        val list = qb.list()
        return if (list.isNotEmpty()) list[0] else null
    }

    /**
     * Returns the first row with this exact local path, or null. Only the delete action uses it,
     * when no url is given.
     */
    private fun findDownloadFileBeanByLocalPath(localpath: String): DownloadFileBean? {
        val session = DBManager.daoSession!!
        val qb = DaoHelper.queryBuilder(session.downloadFileBeanDao
        ).where(
            DownloadFileBeanDao.Properties.LocalPath.eq(localpath)
        )
        val list = qb.list()
        return if (list.isNotEmpty()) list[0] else null
    }
}
