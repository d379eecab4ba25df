package com.zendarel.sharkbrowser.module.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.MultProgressData
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.event.AddToFileManagerEvent
import com.zendarel.sharkbrowser.event.DownloadPrepareEvent
import com.zendarel.sharkbrowser.event.FileDownloadEvent
import com.zendarel.sharkbrowser.event.NetSpeedEvent
import com.zendarel.sharkbrowser.ext.installApk
import com.zendarel.sharkbrowser.ext.isApkFile
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.manager.LocalNovelReaderManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.calsavik.base.GAManager
import com.calsavik.base.util.RxBus
import com.calsavik.ext.logVerbose
import com.media.cache.model.VideoTaskItem

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import com.zendarel.sharkbrowser.db.DaoHelper

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import com.calsavik.ext.ContextUtils

/**
 * The service is also a coroutine scope on the main dispatcher, so download's length request runs
 * in it and is cancelled in onDestroy.
 */
class DownloadService :Service(), CoroutineScope by MainScope() {

    private val TAG = DownloadService::class.java.simpleName
    /**
     * Every startForeground call uses this same id, so each new notification replaces the one
     * already shown.
     */
    private val notificationId = 0x9
    private val mDownloadTasks = ConcurrentHashMap<String, IDownloadTask>()
    // Urls whose download was started and whose task has not registered yet.
    private val mStartingUrls = ConcurrentHashMap.newKeySet<String>()
    override fun onBind(intent: Intent?): IBinder  = null!!

    /**
     * From Android O the service goes foreground as soon as it is created, before any intent is
     * handled.
     */
    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = createForegroundNotification("下载任务正在进行中","点击查看下载进度")
            startForeground(notificationId, notification);
        }
    }

    override fun onDestroy() {
        mDownloadTasks.values.map { it.cancleTask() }
        cancel()
        super.onDestroy()
        stopForeground(true)
        logVerbose( "DownloadService onDestroy")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.extras?.let {
            // An intent without "action" is treated as a download request.
            val action = it.getInt("action", ACTION_DOWNLOAD);
            val url = it.getString("url");
            // Every action needs a url; without one the intent is ignored.
            url?:return super.onStartCommand(intent, flags, startId)
            when (action){
                ACTION_DOWNLOAD ->{
                    val name = it.getString("name")
                    val thumbnail = it.getString("thumbnail")
                    val addself = it.getBoolean("add2bookself",false)
                    // Dots are stripped, so ".mp4" and "mp4" both become "mp4".
                    val suffix = it.getString("suffix",  "").replace(".", "")
                    val isVideo = it.getBoolean("key_isvideo",  false)
                    // With no Wi-Fi the download goes ahead only if the mobile-data setting allows
                    // it; otherwise a toast refuses it and nothing is saved.
                    if(!ContextUtils.wifiAvailable(this)){
                        if(SettingsManager.isMobileDownloadAllowed()){
                            this.download(url,name,thumbnail,suffix,addself,isVideo)
                        }else{
                            showToast("禁止移动网络下载")
                        }
                    }else{
                        this.download(url,name,thumbnail,suffix,addself,isVideo)
                    }
                }

                ACTION_CANCEL ->{
                    // Only a registered task can be cancelled; its onCancel then frees the slot
                    // and may start a waiting download.
                    mDownloadTasks[url]?.cancleTask()
                }

                ACTION_CHANGE_PATH ->{
                    val downloadTask = mDownloadTasks[url]
                    val localPath = it.getString("localpath","")
                    // With no live task only the files are deleted; with a live task it is
                    // cancelled and paused before its own delete runs.
                    if(downloadTask==null){
                        FileManager.deleteFile(url,localPath)
                    }else{
                        downloadTask.cancleTask()
                        downloadTask.pauseTask()
                        downloadTask.delete(url,localPath)
                    }
                }

                ACTION_SEEK -> {
                    val seekPercent = it.getLong(EXTRA_SEEK_PERCENT)
                    Log.d("seekPercent","seekPercent:$seekPercent")
                    // Here url is a file path: the video task whose save path equals that file's
                    // parent directory is the one seeked, e.g. "/d/v/index.m3u8" matches the save
                    // path "/d/v".
                    val downloadTask: VideoDownloadTask? = mDownloadTasks.values.firstOrNull {
                        it is VideoDownloadTask && it.getSavePath() == File(url).parent
                    } as? VideoDownloadTask
                    downloadTask?.seekToDownloadTask(seekPercent)
                }

                ACTION_PAUSE -> {
                    // Pause and resume reach only video tasks; for any other task type the cast
                    // gives null and nothing happens.
                    val videoTask = mDownloadTasks[url] as? VideoDownloadTask
                    videoTask?.setDownloadMode(VideoTaskItem.MODE_PAUSE)
                }

                ACTION_RESUME -> {
                    val videoTask = mDownloadTasks[url] as? VideoDownloadTask
                    videoTask?.setDownloadMode(VideoTaskItem.MODE_DOWNLOAD)
                }

                else ->{

                }
            }


        }
        return super.onStartCommand(intent, flags, startId)
    }


    /***
     * 检查等待下载
     */
    @Synchronized
    private fun checkWaitingTask(): Boolean {
        // Synchronized on the service, so two tasks ending together cannot both read the same
        // waiting row and start it twice.
        val filedao = DBManager.daoSession!!.downloadFileBeanDao
        val startTasks = DaoHelper.queryBuilder(filedao)
                .where(DownloadFileBeanDao.Properties.State.eq(DownloadFileBeanState.WAITTODOWNLOAD.ordinal))
                .list()
         // Only the first waiting bean is started, so each call starts at most one download.
         // download() saves it DOWNLOADING before this returns, so that a download ending at the
         // same time (the m3u8 and fallback tasks end on io threads) does not start it again.
         if(startTasks.isNotEmpty()){
             val url  = startTasks[0].url
             val name = startTasks[0].downloadName
             this.download(url = url,name = name,thumbnail = startTasks[0].thumbnail)
         }
         // True whenever a waiting row existed, which callers read as "more work is coming" and so
         // skip stopping.
         return startTasks.isNotEmpty()
    }

    private fun stopCurrentService(){
        // The service stops only once no task is registered and no row is DOWNLOADING (a waiting
        // row that checkWaitingTask started registers its task only after its request returns).
        if (mDownloadTasks.isEmpty() && DaoHelper.queryBuilder(DBManager.daoSession!!.downloadFileBeanDao)
                .where(DownloadFileBeanDao.Properties.State.eq(DownloadFileBeanState.DOWNLOADING.ordinal)).count() == 0L) {
            stopSelf()
        }
    }
    private fun reportDownloadFailFile(bean: DownloadFileBean){
        // Only urls containing m3u8 or mp4 in either case, anywhere in the string, are reported,
        // e.g. ".../clip.mp4?t=1".
        if(bean.url!=null && "m3u8|mp4|MP4|M3U8".toRegex().containsMatchIn(bean.url!!)){
            GAManager.Builder()
                    .setCategory("视频下载失败展示次数")
                    .setAction("下载失败统计")
                    .setLabel(bean.url)
                    .submit()
        }
    }
    /**
     * A null url returns at once; the optional arguments have defaults because checkWaitingTask
     * restarts a bean with only url, name and thumbnail.
     */
    private fun download( url: String?, name: String?, thumbnail: String?, suffix: String = "", addself: Boolean = false, isVideo: Boolean = false){
        url?:return
        val isM3U8 = url.contains("m3u8")
        // m3u8 urls get the "m3u8" suffix when the name is missing or has no dot, e.g. name "clip"
        // gives "m3u8", but "clip.ts" keeps the passed suffix.
        val fileSuffix = if (isM3U8 && (name.isNullOrEmpty() || !name.contains("."))) {
            "m3u8"
        } else {
            suffix
        }
        val bean = FileManager.generateDownloadFileBean(url, name, thumbnail, fileSuffix, isVideo)
        // A repeat is refused when the bean says DOWNLOADING and a live task exists for the url or
        // is still starting, or when it already succeeded. A DOWNLOADING bean with neither starts
        // again.
        val alreadyTask: Boolean = bean.state == DownloadFileBeanState.DOWNLOADING.ordinal &&
                (mDownloadTasks.containsKey(url) || mStartingUrls.contains(url))
        val downloadSuccessFul:Boolean = bean.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
        if (alreadyTask || downloadSuccessFul){
            showToast(R.string.alreadyAddToDownload)
            return
        }
        // While its first requests are out the row is DOWNLOADING, so checkWaitingTask leaves it.
        mStartingUrls.add(url)
        bean.state = DownloadFileBeanState.DOWNLOADING.ordinal
        // Saved before any request goes out, so the row is DOWNLOADING even if the length request
        // takes long.
        DaoHelper.save(DBManager.daoSession!!.downloadFileBeanDao, bean)
        if(!isM3U8){
            // If the length request throws, the download still starts, with the default full
            // thread count.
            val exceptionHandler = CoroutineExceptionHandler { _, _ ->
                toDownload(isM3U8, bean, addself)
            }
            // GlobalScope's context adds no job or dispatcher, so the coroutine keeps the
            // service's main dispatcher and its cancellation in onDestroy.
            launch(exceptionHandler + GlobalScope.coroutineContext) {
                val response = AppApi.getRequestInfo(url)
                val contentLength: Long? = response.body()?.contentLength()
                // A missing length counts as small, e.g. a body without a content length gives
                // null and takes the halved thread count.
                if (contentLength!= null && contentLength>= 5242880) {
                    toDownload(isM3U8, bean, addself)
                }else{
                    toDownload(isM3U8, bean, addself,true)
                }
            }
        }else{
            toDownload(isM3U8, bean, addself)
        }
    }
    private fun updateNotification(contentTitle: String, contentText: String) {
        // Shown only from Android O, and only while the browser is showing or the current activity
        // is not the file manager.
        if ((BrowserHelper.isBrowserShowing() || SharkApp.currentActivity() !is FileManagerActivity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification =  createForegroundNotification(contentTitle,contentText)
            startForeground(notificationId, notification);
        }
    }

    /**
     * isVideo here receives download's isM3U8, so it picks the m3u8 task, not the caller's video
     * flag.
     */
    private fun toDownload(isVideo: Boolean, bean: DownloadFileBean, addself: Boolean = false,smallFile:Boolean = false) {
        RxBus.post(DownloadPrepareEvent())
        // At the limit the new download waits; checkWaitingTask starts it when one ends.
        if (mDownloadTasks.size >= SettingsManager.downloadNum.toInt() && !mDownloadTasks.containsKey(bean.url)) {
            bean.state = DownloadFileBeanState.WAITTODOWNLOAD.ordinal
            DaoHelper.save(DBManager.daoSession!!.downloadFileBeanDao, bean)
            mStartingUrls.remove(bean.url)
            notificationDownloadState(bean.url, bean)
            return
        }
        // The stored setting is divided by ten: 80 gives 8 threads, halved to 4 for a small file;
        // 15 gives 1, which stays 1 because halving needs at least 2.
        var threadCount = SettingsManager.getInt("key_download_thread_count")/10
        if(smallFile && threadCount>=2){
            threadCount /= 2
        }
        if(isVideo){
            M3u8FileDownloadTask().download(bean,downloadCallBack(bean, addself))
        }else{
            OkDownloadTask(threadCount).download(bean,downloadCallBack(bean, addself))
        }
    }

    /**
     * Each bean gets its own callback object, so the timing fields and mTask are per download.
     */
    private fun downloadCallBack(bean: DownloadFileBean, addself: Boolean = false) = object : DownloadCallback{
            // This is set in onTaskReady. onSuccess reads it, so success must never
            // arrive before start.
            lateinit var mTask: IDownloadTask
            // Starts at zero so the first speed report is always posted.
            var mLastUpdateTime = 0L
            var msizePerSeconds = 0L

            override fun onCancel() {
                    // The url leaves both maps so a later download of it is not refused as a
                    // duplicate.
                    mDownloadTasks.remove(bean.url)
                    mStartingUrls.remove(bean.url)
                    // PAUSEDOWNLOAD is also what makes onFailure ignore a failure reported after
                    // this cancel.
                    bean.state = DownloadFileBeanState.PAUSEDOWNLOAD.ordinal
                    val filedao = DBManager.daoSession!!.downloadFileBeanDao
                    DaoHelper.save(filedao, bean)
                    notificationDownloadState(bean.url, bean)
                    // Stopping is tried only if no waiting row was started and no task is still
                    // registered.
                    if (!checkWaitingTask() && mDownloadTasks.isEmpty()) {
                        stopCurrentService()
                    }
            }

            override fun onTaskReady(isContinuingly: Boolean, task: IDownloadTask) {
                // Registering here, not in download, is why mStartingUrls covers the time between
                // the request and this call.
                mTask = task
                mDownloadTasks[bean.url] = task
                mStartingUrls.remove(bean.url)
                //视频任务的保存路径未变化时不再重复更新
                if(task is VideoDownloadTask){
                   // A ready video task whose save path is unchanged returns here, so the database
                   // write and events below happen only when its path first appears or changes.
                   if ( task.downloadReady){
                       if(bean.localPath == task.getDownloadVideoPath()){
                           return
                       }
                       bean.localPath = task.getDownloadVideoPath()
                   }
                }
                bean.state = DownloadFileBeanState.DOWNLOADING.ordinal
                bean.fileGroup = FileGroup.DOWNLOADING.name
                val filedao = DBManager.daoSession!!.downloadFileBeanDao
                DaoHelper.save(filedao, bean)
                notificationDownloadState(bean.url, bean)
                // Toasts and the file-manager event must run on the main thread, since this
                // callback may arrive on another thread.
                runOnUiThread {
                    if (isContinuingly){
                        showToast(R.string.startDownload)
                    }else{
                        Log.d("onDownloadStartEvent","Add2FileManager")
                        RxBus.post(AddToFileManagerEvent())
                    }
                }
            }


            override fun onStart(speed: Long) {
                if (bean.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal)
                    return
                val time = System.currentTimeMillis()
                // Speed events are posted at most once per 1.5 seconds; calls in between only add
                // to msizePerSeconds.
                if (time - mLastUpdateTime > 1500){
                    RxBus.post(NetSpeedEvent(bean, speed))
                    msizePerSeconds = 0
                    mLastUpdateTime = time
                } else{
                    msizePerSeconds += speed
                }
            }
            override fun onProgress(start: Long, currentSize: Long, totalSize: Long) {
                if (bean.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal)
                    return

                // start is an offset added to both sizes, e.g. start 1000, current 200, total 800
                // store 1200 of 1800.
                val mcurrentSize = currentSize + start
                val mTotalSize = totalSize + start

                // Progress only moves forward: a smaller current size than the stored one is
                // dropped.
                if (bean.currentSize <= mcurrentSize) {
                    bean.currentSize = mcurrentSize
                    bean.totalSize = mTotalSize
                    notificationDownloadState(bean.url, bean)
                }
            }

            override fun onProgressData(totalSize: Long, currentSize: Long, progress: MultProgressData) {
                if (bean.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal) return
                bean.progress = progress
                bean.totalSize = totalSize
                bean.currentSize = currentSize
                // Entries are keyed by their index: a part with a new index is appended, one with
                // a known index replaces the old entry in place.
                if(bean.progresslist == null){
                    bean.progresslist = arrayListOf<MultProgressData>().apply { add(progress) }
                }else{
                    val indexOfFirst = bean.progresslist?.indexOfFirst {
                        it.index == progress.index
                    }
                    if(indexOfFirst == -1){
                        bean.progresslist?.add(progress)
                    }else{
                        bean.progresslist?.set(indexOfFirst?:-1,progress)
                    }
                }

                notificationDownloadState(bean.url, bean)
                //更新或者添加数据库
                doAsync {
                    val filedao = DBManager.daoSession!!.downloadFileBeanDao
                    DaoHelper.save(filedao,bean)
                    notificationDownloadState(bean.url, bean)
                }
            }

            override fun onSuccess(file: File) {
                // State is set first, so any progress callback arriving later returns without
                // touching the bean.
                bean.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                bean.fileGroup = FileGroup.DOWNLOAD.name
                //更新下载路径
                if(mTask is VideoDownloadTask){
                    val downloadedFile = (mTask as VideoDownloadTask).getDownloadVideoPath()
                    if(!downloadedFile.isNullOrEmpty()){
                        bean.localPath = downloadedFile
                    }
                    bean.totalSize = File(bean.localPath).length()
                }
                // Removed before checkWaitingTask runs, so the freed slot counts against the limit
                // for the next waiting download.
                mDownloadTasks.remove(bean.url)
                RxBus.post(FileDownloadEvent(bean, addBookSelf = addself))
                //更新或者添加数据库
                val filedao = DBManager.daoSession!!.downloadFileBeanDao
                DaoHelper.save(filedao, bean)
                // "下载并加入书架": the shelf row is stored first; the reader split may be missing.
                if (addself) runCatching { LocalNovelReaderManager.addBookSelf(bean) }
                // Read before the install and stop check, so a waiting download starts even when
                // the finished file is an APK.
                val waiting = checkWaitingTask()
                if (isApkFile(file)) {
                    // The install needs a current activity; without one the APK is only saved.
                    SharkApp.currentActivity()?.let { file.installApk(it) }
                }

                // The service stops only when nothing waits and the user is in the file manager
                // outside the browser; otherwise the success notification is shown, which
                // stopCurrentService would not do either while tasks remain.
                if (!waiting && !BrowserHelper.isBrowserShowing() && SharkApp.currentActivity() is FileManagerActivity) {
                    stopCurrentService()
                } else {
                    updateNotification("文件下载成功", "点击查看")
                }
            }

            override fun onFailure(msg: String) {
                // A bean already paused by onCancel is left as is, so a cancel is never recorded
                // as a failure.
                if (bean.state != DownloadFileBeanState.PAUSEDOWNLOAD.ordinal) {
                    bean.state = DownloadFileBeanState.DOWNLOADFAIL.ordinal
                    mDownloadTasks.remove(bean.url)
                    mStartingUrls.remove(bean.url)
                    //更新或者添加数据库
                    val filedao = DBManager.daoSession!!.downloadFileBeanDao
                    DaoHelper.save(filedao, bean)
                    notificationDownloadState(bean.url, bean, true)
                    reportDownloadFailFile(bean)
                    // Same rule as onCancel: a started waiting download or a remaining task keeps
                    // the service alive.
                    if (!checkWaitingTask() && mDownloadTasks.isEmpty()) {
                        stopCurrentService()
                    }
                }
            }
        }

    private fun notificationDownloadState(url: String, bean: DownloadFileBean, fail: Boolean = false) {
        // Only a FileDownloadEvent with the bean is posted.
        RxBus.post(FileDownloadEvent(bean))
    }

    private fun createForegroundNotification(contentTitle:String,contentText:String): Notification {
        // The channel is created on every call from Android O; creating an existing id does not
        // add a second channel.
        val CHANNEL_ONE_ID = "notification_channel_id_01123131"
        val CHANNEL_ONE_NAME = "鲨鱼浏览器通道"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with lights and vibration off, keeps the ongoing notification quiet.
            val notificationChannel = NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW)
            notificationChannel.description = "鲨鱼浏览器通知"
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(false)
            val notificationManager =  getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel);
        }
        val builder = NotificationCompat.Builder(this, CHANNEL_ONE_ID).apply {
            setSmallIcon(R.mipmap.icon)
            setContentTitle(contentTitle)
            setContentText(contentText)
            setWhen(System.currentTimeMillis())
            setAutoCancel(true)
        }
        val intent = Intent(this, FileManagerActivity::class.java)
        // The progress page while downloading, the finished files once one succeeded.
        intent.putExtra("key_page_select", if (contentTitle == "文件下载成功") 1 else 0)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so the latest page choice wins.
        val pendingIntent = PendingIntent.getActivity(this,0,intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)
        return  builder.build()
    }

    companion object {
        /**
         * Any code not listed below, this one included, reaches the empty else branch and is
         * ignored.
         */
        const val ACTION_INVALID    = -101
        const val ACTION_DOWNLOAD   = 101
        const val ACTION_CANCEL     = 102
        const val ACTION_CHANGE_PATH = 103
        const val ACTION_SEEK       = 104
        const val ACTION_PAUSE      = 105
        const val ACTION_RESUME     = 106

        /**
         * These keys match the extras read in onStartCommand; a sender must use them for the
         * service to find its values.
         */
        const val EXTRA_SEEK_PERCENT = "seek_percent"
        const val EXTRA_NAME = "name"
        const val EXTRA_URL = "url"
        const val EXTRA_ACTION = "action"
        const val EXTRA_THUMBNAIL = "thumbnail"
        const val EXTRA_SUFFIX = "suffix"
        const val EXTRA_ADD_TO_BOOKSHELF = "add2bookself"
        const val EXTRA_LOCAL_PATH = "localpath"
        const val EXTRA_THREAD_COUNT   = "threadcount"
        const val EXTRA_IS_VIDEO = "key_isvideo"

        /**
         * A null context does nothing; otherwise the service is stopped, and its onDestroy cancels
         * every task.
         */
        fun stopService(context: Context?) {
            context?.run {
                stopService(Intent(this, DownloadService::class.java))
            }
        }
    }

}
