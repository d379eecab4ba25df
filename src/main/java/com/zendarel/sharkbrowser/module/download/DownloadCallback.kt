/*
 * Receives one download's events, from start and progress to success, failure or cancellation, and
 * gets the running task once it is ready.
 */
package com.zendarel.sharkbrowser.module.download

import com.zendarel.sharkbrowser.data.MultProgressData
import java.io.File

interface DownloadCallback {
    fun onStart(total: Long)
    fun onProgress(progress: Long, total: Long, speed: Long)

    fun onProgressData(total: Long, progress: Long,datat:MultProgressData)

    fun onSuccess(file: File)

    fun onFailure(msg: String)

    fun onTaskReady(start: Boolean,task: IDownloadTask)

    fun onCancel()
}
