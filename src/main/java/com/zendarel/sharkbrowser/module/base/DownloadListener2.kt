/*
 * Callback interface that reports a download's start, progress, success or error.
 */
package com.zendarel.sharkbrowser.module.base

interface DownloadListener2 {
    fun onStart()

    fun onProgress(end:Int,progress: Int)

    fun onSuccess(filePath: String)

    fun onError(e: String)

}
