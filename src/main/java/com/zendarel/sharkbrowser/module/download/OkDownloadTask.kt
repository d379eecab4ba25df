/*
 * Downloads one file through OkDownload using several connections and passes its listener events
 * on to a DownloadCallback. download() builds a DownloadTask in the target file's directory,
 * enqueues it with this object as the listener and stores the callback. OkDownload then calls
 * taskStart, progress, progressBlock and taskEnd. mCurTask starts as this object; an ERROR end
 * replaces it with a FileDownloadTask that restarts the same bean, and from then on cancel and
 * pause are forwarded to that task.
 */
package com.zendarel.sharkbrowser.module.download

import android.os.Handler
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.zendarel.sharkbrowser.data.MultProgressData
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.manager.FileManager
import com.calsavik.ext.logVerbose
import java.io.File

/**
 * OkDownload多线程下载，下载出错时改用FileDownloadTask下载
 */
class OkDownloadTask(threadCount:Int) : DownloadListener4WithSpeed(), IDownloadTask{

    companion object{
        //默认线程数
        const val DEFAULT_THREAD_COUNT = 16
        const val DEFAULT_RETRY_COUNT = 8
    }

    private lateinit var mCurUrl:String
    private lateinit var mFilePath:String
    /**
     * Bytes written so far for the whole file, set by progress() and sent with each per-block
     * update from progressBlock.
     */
    private var mCurrentOffset = 0L
    private var mRetryCount = 0
    private var mDownloadFileBean:DownloadFileBean? = null
    //线程数: 0 lets OkDownload choose the count from the file's length
    private val mThreadCount = threadCount
    private var mIsDownloadSuccess = false
    /**
     * Decides who handles cancel and pause. It is this object until taskEnd gets ERROR, then the
     * fallback FileDownloadTask.
     */
    private var mCurTask:IDownloadTask = this
    private var mDownloadTask:DownloadTask? = null  //当前下载任务
    private var mDownloadCallback:DownloadCallback? = null

    /**
     * While OkDownload is active, the callback hears onCancel here, because taskEnd's CANCELED
     * branch reports nothing.
     */
    override fun cancleTask() {
        if(mCurTask is OkDownloadTask){
            mDownloadTask?.cancel()
            mDownloadCallback?.onCancel()
            return
        }
        mCurTask.cancleTask()
    }

    /**
     * The callback is told first and then dropped before cancel, so later listener events
     * (progress, taskEnd) reach no one; events resume only after a new download() call with a
     * callback.
     */
    override fun pauseTask() {
        if(mCurTask is OkDownloadTask){
            mDownloadCallback?.onCancel()
            mDownloadCallback = null
            mDownloadTask?.cancel()
            return
        }
        mCurTask.pauseTask()
    }

    override fun download(downloadFileBean: DownloadFileBean, callback: DownloadCallback) {
        mCurUrl = downloadFileBean.url
        mFilePath = downloadFileBean.localPath
        mDownloadFileBean = downloadFileBean

        // Null when the path has no parent directory; then nothing is enqueued and the callback is
        // never stored or told.
        val task = createDownloadTask(mCurUrl,mFilePath)
        if(task != null){
            mDownloadTask = task
            mDownloadCallback = callback
            // Runs in the background with this object as the listener;
            // setAutoCallbackToUIThread(true) brings the events to the main thread.
            mDownloadTask?.enqueue(this)
            mDownloadCallback?.onTaskReady(false,mCurTask)
        }
    }

    /**
     * 创建downloadtask
     */
    private fun createDownloadTask(url:String, filePath:String):DownloadTask?{
        val fileName = File(filePath).name
        // 在文件所在目录下以原文件名创建任务，没有父目录时返回null
        return File(filePath).parentFile?.let {
            // The file keeps its local name, not the server's. A file already finished is passed
            // instead of downloaded again. Progress callbacks come at most every 100 ms.
            DownloadTask.Builder(url, it)
                .setFilename(fileName)
                .setFilenameFromResponse(false as Boolean?)
                .setPassIfAlreadyCompleted(true)
                .apply { if (mThreadCount > 0) setConnectionCount(mThreadCount) }
                .setPreAllocateLength(false)
                .setMinIntervalMillisCallbackProcess(100)
                .setWifiRequired(false)
                .setAutoCallbackToUIThread(true)
                .setPriority(0)
                .setReadBufferSize(4096)
                .setFlushBufferSize(16384)
                .setSyncBufferSize(65536)
                .setSyncBufferIntervalMillis(2000)
                .build()
        }
    }

    override fun delete(deleteUrl:String, localPath:String) {
        FileManager.deleteFile(deleteUrl, localPath,false)
    }

    override fun taskStart(task: DownloadTask) {
        logVerbose(this,"taskStart:${task.filename}")
        mDownloadCallback?.onTaskReady(false,mCurTask)
    }

    override fun connectStart(
        task: DownloadTask,
        blockIndex: Int,
        requestHeaderFields: MutableMap<String, MutableList<String>>
    ) {
        logVerbose(this,"connectStart:$blockIndex")
    }

    override fun connectEnd(
        task: DownloadTask,
        blockIndex: Int,
        responseCode: Int,
        responseHeaderFields: MutableMap<String, MutableList<String>>
    ) {
        logVerbose(this,"connectEnd:$blockIndex")
    }

    override fun infoReady(
        task: DownloadTask,
        info: BreakpointInfo,
        fromBreakpoint: Boolean,
        model: Listener4SpeedAssistExtend.Listener4SpeedModel
    ) {
        logVerbose(this,"infoReady:${task.filename}")

    }

    override fun progressBlock(
        task: DownloadTask,
        blockIndex: Int,
        currentBlockOffset: Long,
        blockSpeed: SpeedCalculator
    ) {
        task.info?.let {
            it.getBlock(blockIndex)?.apply {
                // Fraction of this block done, e.g. 2 MB of an 8 MB block gives 0.25. Float
                // division means a zero contentLength gives NaN or Infinity, not an exception.
                val fl = this.currentOffset.toFloat() / this.contentLength
                task.info?.totalLength?.let {
                    // Block count from the breakpoint info; mThreadCount is used only when info
                    // reads as null here.
                    val count = task.info?.blockCount ?: mThreadCount
                    // mCurrentOffset is the last value from progress(), so it may trail this
                    // block's update by one callback.
                    mDownloadCallback?.onProgressData(it,mCurrentOffset, MultProgressData(blockIndex, fl, count))
                }
            }
        }
    }

    override fun progress(
        task: DownloadTask,
        currentOffset: Long,
        taskSpeed: SpeedCalculator
    ) {
        mCurrentOffset = currentOffset
        // Speed in whole KB/s by long division, e.g. 204800 bytes/s gives 200. onStart fires on
        // every progress tick, not once.
        mDownloadCallback?.onStart(taskSpeed.getBytesPerSecondAndFlush() / 1024)
    }

    override fun blockEnd(
        task: DownloadTask,
        blockIndex: Int,
        info: BlockInfo?,
        blockSpeed: SpeedCalculator
    ) {
        logVerbose(this,"blockEnd blockIndex:$blockIndex")

    }

    override fun taskEnd(
        task: DownloadTask,
        cause: EndCause,
        realCause: Exception?,
        taskSpeed: SpeedCalculator
    ) {
        logVerbose(this,"taskEnd:${task.filename}")
        when(cause){
            EndCause.COMPLETED -> {
                task.file?.let {
                    mIsDownloadSuccess = true
                    mDownloadCallback?.onSuccess(it)
                }

            }
            EndCause.CANCELED -> {
            }
            EndCause.ERROR -> {
                logVerbose(this,"taskFail:$realCause")
                logVerbose(this,"taskFail:${realCause?.message}")
                // Swapped in before the restart so that cancel and pause reach the new task.
                mCurTask = FileDownloadTask()
                // The blocks were written at their own offsets, so the plain download starts over.
                task.file?.delete()
                // The bean is null only if download() never ran; the fallback gets the same
                // callback.
                mDownloadFileBean?.let { bean ->
                    (mCurTask as FileDownloadTask).download(bean, mDownloadCallback!!)
                }
            }
            else -> {
                // Every other EndCause is reported to the callback as a cancel.
                mDownloadCallback?.onCancel()
            }
        }
    }

    override fun fetchEnd(
        task: DownloadTask,
        blockIndex: Int,
        contentLength: Long
    ) {
        // Lets the base listener finish its own handling of the block before logging.
        super.fetchEnd(task, blockIndex, contentLength)

        logVerbose(this,"fetchEnd:$blockIndex---->contentLength:$contentLength")

        // Success is reported by taskEnd(COMPLETED) alone, once every block is written.
    }


}
