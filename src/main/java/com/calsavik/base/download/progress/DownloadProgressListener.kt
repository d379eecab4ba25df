package com.calsavik.base.download.progress

/**
 * 进度监听
 */
interface DownloadProgressListener {
    /**
     * @param bytesRead   已下载字节数
     * @param contentLength  总字节数
     * @param done           是否下载完成
     */
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)

    /**
     * Gets each read's own count: -1 at stream end, 0 after a SocketException.
     */
    fun onBytesRead(bytesRead: Long)
}
