/*
 * Bridges one video download to the app's DownloadCallback, using VideoDownloadManager as the
 * engine and this object as its listener. download builds a VideoTaskItem, registers this listener
 * under the URL and starts the task, and later manager events turn into onProgressData, onStart,
 * onSuccess, onFailure or onTaskReady calls. videoTask and downloadComplete are shared by the path
 * helpers and the listener methods, so a download must start before paths or seeks make sense. A
 * 60-second timer on timeOutHandler is restarted on each progress event and cleared on success,
 * error, pause and cancel.
 */
package com.zendarel.sharkbrowser.module.download

import android.os.Handler
import com.media.cache.VideoDownloadManager
import com.media.cache.listener.IDownloadListener
import com.media.cache.model.VideoTaskItem
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.MultProgressData
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.calsavik.ext.logVerbose
import java.io.File

class VideoDownloadTask(threadPoolSize: Int) : IDownloadListener(), IDownloadTask {

    private var downloadCallback: DownloadCallback? = null
    private var videoTask: VideoTaskItem? = null
    private var downloadComplete = false
    /**
     * Passed to each new VideoTaskItem in download as its thread pool size.
     */
    private var threadPoolSize: Int
    /**
     * Handler() binds to the constructing thread's Looper, so this class must be created on a
     * thread that has one.
     */
    private val timeOutHandler: Handler

    init {
        this.threadPoolSize = threadPoolSize
        initVideoDownloadManager()
        timeOutHandler =  Handler()
    }

    private fun initVideoDownloadManager() {
        val vdManager = VideoDownloadManager.getDownloadManager()
        // The manager is process-wide, so only the first instance sets the cache root, timeouts
        // and concurrency.
        if (vdManager.isInited) {
            return
        }
        val cacheDir =
            File(FileManager.getGroupPath(FileGroup.MEDIA), ".local") //视频缓存路径
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
        }
        val builder = VideoDownloadManager.Build(SharkApp.instance)
            .setCacheRoot(cacheDir)
            .setUrlRedirect(false)
            .setTimeOut(60 * 1000, 60 * 1000, 60 * 1000)
            .setConcurrentCount(3) // 视频并行下载个数
            .setIgnoreAllCertErrors(false) //代理模式下,是否忽略证书
        val config = builder.buildConfig()
        VideoDownloadManager.getDownloadManager().initConfig(config)
    }

    // Pauses the task and reports an error if no progress arrives within 60 seconds
    private fun startTimeOutCheck() {
        // Each call posts one more delayed runnable, so callers clear earlier ones first with
        // removeMessages(0), which matches posted runnables because they carry what 0.
        timeOutHandler.postDelayed(Runnable {
            VideoDownloadManager.getDownloadManager().pauseDownloadTask(videoTask)
            videoTask?.let {
                onDownloadError(it)
            }
        }, 60000L)
    }

    override fun cancleTask() {
        // Only pauses the engine task; unlike pauseTask it neither stops nor deletes it.
        timeOutHandler.removeMessages(0)
        VideoDownloadManager.getDownloadManager().pauseDownloadTask(videoTask)
        downloadCallback?.onCancel()
    }

    override fun pauseTask() {
        timeOutHandler.removeMessages(0)
        downloadCallback?.onCancel()
        // Stops the engine task and then deletes it from the manager.
        VideoDownloadManager.getDownloadManager().stopDownloadTask(videoTask)
        VideoDownloadManager.getDownloadManager().deleteVideoTask(videoTask)
    }

    fun getDownloadVideoPath():String{
        if(videoTask == null || videoTask?.savePath == null){
            return ""
        }
        val isM3u8 = videoTask?.proxyUrl?.contains("m3u8") == true
        // While a playlist is still downloading, playback goes through the proxy playlist in the
        // save folder.
        if(isM3u8 && !downloadComplete){
            val cachePath = videoTask?.savePath
            return File(cachePath, "proxy.m3u8").path
        }else if(isM3u8 && downloadComplete){
            if(videoTask == null || videoTask?.savePath == null){ return File(videoTask?.savePath!!, CACHE_NAME).path }
            if(videoTask!!.savePath?.contains(".local") == true){
               // Cuts the path at the hidden cache folder and appends the video name, e.g.
               // "/m/.local/abc" with name "clip" gives "/m/clip.mp4".
               return videoTask!!.savePath.substring(0,videoTask!!.savePath.indexOf(".local")) + "${videoTask!!.getVideoName()}.mp4"
            }
            return videoTask?.savePath!!
        }else{
            val filePath = videoTask?.savePath
            // A single file is named after its save folder plus ".video", e.g.
            // "/m/.local/abc/abc.video".
            return File(filePath, "${File(videoTask?.savePath!!).getName()}.video").path
        }
    }

    fun getSavePath():String?{
        return videoTask?.savePath
    }

    // The item carries the downloaded bytes and their share in percent, so the total follows from both.
    private fun totalSizeOf(item: VideoTaskItem): Long =
        if (item.percent > 0f) Math.round(item.downloadSize * 100.0 / item.percent) else 0L

    override fun onBlockProgress(item: VideoTaskItem?) {
        item ?: return
        val totalSize = totalSizeOf(item)
        val curSize = item.downloadSize
        val percent = item.percent
        logVerbose ("onDownloadProgress  topercenttal:" + percent)
        // Reports block-level detail alongside the overall sizes.
        downloadCallback?.onProgressData(totalSize, curSize, MultProgressData(item.blockIndex,  item.blockPercent, item.bloclsSize))
    }


    override fun onDownloadError(item: VideoTaskItem) {
        logVerbose("onDownloadError:" + item.errorCode)
        timeOutHandler.removeMessages(0)
        downloadCallback?.onFailure(item.errorCode.toString())
    }

    override fun onDownloadProgress(item: VideoTaskItem) {
        timeOutHandler.removeMessages(0)
        // Feeds the player the cache progress only once the proxy is ready.
        if(downloadReady){
            PlayerManager.updateCacheProgress(getDownloadVideoPath(),item.percent.toInt())
        }
        if(videoTask?.savePath == null){
            // Adopts the engine's item when the local one has no save path yet, so later paths use
            // the engine's folder.
            videoTask = item
        }
        // Re-arms the 60-second stall timer on every progress event.
        startTimeOutCheck()
        var fileCacheNum = 0
        // Returns early if there is still no save folder, so no progress is reported.
        fileCacheNum = File(videoTask?.savePath ?: return).listFiles()?.size ?: 0
        // Up to three files are treated as no segments, presumably because the folder holds
        // non-segment files too.
        if (fileCacheNum <= 3) {
            fileCacheNum = 0
        }
        val totalSize = videoTask?.m3U8?.tsList?.size?.toLong() ?: 0L
        val curSize: Long = fileCacheNum.toLong()
        // Fraction of playlist segments present, e.g. 10 files of 40 segments gives 0.25.
        val percent = if (totalSize > 0) curSize.toFloat() / totalSize.toFloat() else 0f
        if (percent >= 1) {
            timeOutHandler.removeMessages(0);
        }
        // Without a parsed playlist, progress falls back to the byte counts and percent on the
        // item.
        if (videoTask?.m3U8 == null) {
            val totalSize = totalSizeOf(item)
            val curSize = item.downloadSize
            val sizePercent = if (totalSize > 0) curSize.toFloat() / totalSize.toFloat() else 0f
            logVerbose ("onDownloadProgress  topercenttal:" + item.percent)
            downloadCallback?.onProgressData(totalSize, curSize, MultProgressData(0, sizePercent, 1))
            return
        } else {
            logVerbose("onDownloadProgress: cur:" + fileCacheNum + "  total:" + totalSize)
            logVerbose("onDownloadProgress percent:" + item.percent)
            downloadCallback?.onProgressData(totalSize, fileCacheNum.toLong(), MultProgressData(0, percent, 1))
        }
    }

    override fun onDownloadProxyForbidden(item: VideoTaskItem) {
        timeOutHandler.removeMessages(0)
        downloadCallback?.onFailure(item.errorCode.toString())
    }

    override fun onDownloadProxyReady(item: VideoTaskItem) {
        logVerbose("onDownloadProxyReady path:" + item.proxyUrl)
        downloadCallback?.onTaskReady(true, this)
    }

    override fun onDownloadSpeed(item: VideoTaskItem?) {
        val speed = item?.speed ?: 0f
        // Speed is truncated to a whole number and then divided by 1000 before reaching onStart.
        downloadCallback?.onStart(speed.toLong() / 1000)
    }

    override fun onDownloadStart(item: VideoTaskItem) {
        logVerbose("onDownloadStart path:" + item.savePath)
    }

    override fun onDownloadSuccess(item: VideoTaskItem) {
        logVerbose("onDownloadSuccess ss:" + item.downloadSize)
        timeOutHandler.removeMessages(0)
        downloadComplete = true
        // A playlist completes as cache.m3u8 under the save folder; a single file as its downloaded file.
        val isM3u8 = videoTask?.proxyUrl?.contains("m3u8") == true
        // Sets downloadComplete first so getDownloadVideoPath returns the finished file, not the
        // proxy playlist.
        downloadCallback?.onSuccess(if (isM3u8) File(videoTask?.savePath, CACHE_NAME) else File(getDownloadVideoPath()))
    }

    val downloadReady: Boolean
        get() = videoTask?.proxyReady ?: false

    override fun download(
        downloadFileBean: DownloadFileBean,
        callback: DownloadCallback
    ) {
        downloadCallback = callback
        videoTask = VideoTaskItem(downloadFileBean.url, VideoTaskItem.MODE_DOWNLOAD)
        videoTask?.setVideoName(downloadFileBean.downloadName)
        videoTask?.setThreadPoolSize(threadPoolSize)
        // Tells the caller whether the target file already exists locally before the engine
        // starts.
        downloadCallback?.onTaskReady(File(downloadFileBean.localPath).exists(), this)
        // Callbacks are keyed by URL, so events for this URL reach this instance.
        VideoDownloadManager.getDownloadManager().addCallback(downloadFileBean.url, this)
        VideoDownloadManager.getDownloadManager().startDownload(videoTask)
        timeOutHandler.removeMessages(0)
        startTimeOutCheck()
    }

    override fun delete(deleteUrl: String, localPath: String) {
        FileManager.deleteFile(deleteUrl, localPath, false)
    }

    fun seekToDownloadTask(seekPercent: Long) {
        timeOutHandler.removeMessages(0)
        startTimeOutCheck()
        // videoTask must be set by download first, or this throws.
        VideoDownloadManager.getDownloadManager().seekToDownloadTask(seekPercent, videoTask!!.url)
    }

    fun setDownloadMode(mode:Int) {
        // Has no effect before download creates videoTask.
        videoTask?.taskMode = mode
    }

    companion object {
        const val CACHE_NAME = "cache.m3u8"

    }
}
