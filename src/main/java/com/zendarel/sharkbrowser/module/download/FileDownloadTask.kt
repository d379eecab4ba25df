/*
 * Downloads one file with resumable HTTP range requests. The public download measures the bytes
 * already on disk and requests the rest. The private download wires a ProgressCallbackAdapter and
 * a CommonFileObserver that share a completion flag, so success is reported only when the body was
 * written and the progress listener saw the end. Failures are retried, and the latest observer is
 * kept so cancel and pause can stop it.
 */
package com.zendarel.sharkbrowser.module.download

import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.ext.observeFile
import com.zendarel.sharkbrowser.ext.writeToFile
import com.zendarel.sharkbrowser.manager.FileManager
import com.calsavik.base.download.CommonFileObserver
import java.io.File
import java.io.RandomAccessFile
import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody

/**
 * 文件下载
 */
class FileDownloadTask : IDownloadTask {

    /**
     * Counts retries for the life of this task object, not per request; once three retries have
     * been used, a failure goes to the callback.
     */
    private var retryCount = 0
    /**
     * Set only when a request starts, so cancleTask and pauseTask must not be called before
     * download.
     */
    private lateinit var mFileObserver: CommonFileObserver

    /**
     * 注册至小说书架
     */
    var novelIsAddBookSelf = false

    override fun cancleTask() {
        mFileObserver.cancel()
    }

    override fun pauseTask() {
        mFileObserver.cancel()

    }


    /**
     * @param downloadFileBean  下载文件的详细信息
     * @param callback 下载进度
     */
    override fun download(downloadFileBean: DownloadFileBean, callback: DownloadCallback) {
        val file = File(downloadFileBean.localPath)
        //已下载的总字节数
        var downloaded = 0L
        if (file.exists()) {
            // Example: a 4096-byte partial file gives downloaded 4096, and the request asks for
            // bytes=4096-. A missing file starts at 0.
            downloaded = RandomAccessFile(file, "rw").use { it.length() }
        }
        download(downloaded, downloadFileBean.url,  downloadFileBean.localPath, callback)
    }

    override fun delete(deleteUrl: String, localPath: String) {
        FileManager.deleteFile(deleteUrl,localPath)
    }

    private fun download(start: Long, url: String, path: String, downloadCallback: DownloadCallback) {
        val downloadComplete = Ref.BooleanRef()
        downloadComplete.element = false
        val headers = mutableMapOf<String, String>()
        headers["Referrer-Policy"] = "no-referrer"
        headers["User-Agent"] =
            "Mozilla/5.0 (Linux; U; Android 4.4; en-us; Nexus 4 Build/JOP24G) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
        val downloadObserver = object : CommonFileObserver() {
            override fun onSuccess(response: ResponseBody?) {
                if (response != null) {
                    val isWriteResponseBody =  writeToFile(response,path)
                    // downloadComplete is set by the progress adapter, so a written body without a
                    // final done progress still counts as failure.
                    if (isWriteResponseBody && downloadComplete.element) {
                        downloadCallback.onSuccess(File(path))
                    } else {
                        downloadCallback.onFailure("none data")
                    }
                } else {
                    downloadCallback.onFailure("server contact error")
                }
            }

            override fun onCancel() {
                downloadCallback.onCancel()
            }

            // A retry reuses the original start offset and builds a new observer, which replaces
            // mFileObserver and triggers onTaskReady again.
            override fun onFailure(status: String, msg: String) {
                if (retryCount < 3) {
                    retryCount++
                    download(start, url, path, downloadCallback)
                } else {
                    downloadCallback.onFailure(msg)
                }
            }
        }
        download(ProgressCallbackAdapter(downloadCallback, downloadComplete))
                .downloadFile("bytes=$start-", headers, url)
                .observeFile(downloadObserver)
        mFileObserver = downloadObserver
        // Passes true when resuming from a non-zero offset.
        downloadCallback.onTaskReady(start != 0L, this)
    }
}
