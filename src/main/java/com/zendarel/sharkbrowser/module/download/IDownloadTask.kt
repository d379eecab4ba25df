/*
 * Defines the start, pause, cancel and delete operations of a download task, plus a helper that
 * builds the API service used to fetch files.
 */
package com.zendarel.sharkbrowser.module.download

import com.zendarel.sharkbrowser.api.AppApiService
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.calsavik.base.download.RetrofitUtil
import com.calsavik.base.download.progress.DownloadProgressListener

interface IDownloadTask {
    /**
     * 开始下载
     */
    fun download(downloadFileBean: DownloadFileBean, callback: DownloadCallback)

    fun delete(deleteUrl: String, localPath: String)

    /**
     * 取消下载
     */
    fun cancleTask()

    /**
     * 暂停下载
     */
    fun pauseTask()

    /**
     * Calls getDownloadRetrofit on each use and attaches the given listener, so the byte progress
     * of that request is reported to it.
     */
    fun IDownloadTask.download(downloadProgressListener: DownloadProgressListener): AppApiService =
            RetrofitUtil.getDownloadRetrofit("http://api.download.example/", downloadProgressListener)
                    .create(AppApiService::class.java)
}
