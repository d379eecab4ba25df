/*
 * Wraps an OkHttp ResponseBody so that reads through its source report progress. Length and type
 * are passed through unchanged. source() builds one buffered counting source on first use. Each
 * read then calls the listener with the running total, the declared length and whether the stream
 * has ended.
 */
package com.calsavik.base.download.progress

import java.io.IOException
import java.net.SocketException

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

/**
 * 继承ResponseBody，用于显示下载进度
 */

class ProgressResponseBody(
    private val responseBody: ResponseBody, private val downloadProgressListener: DownloadProgressListener
) : ResponseBody() {

    /**
     * Created once and reused, so the running total carries over across source() calls.
     */
    private var bufferedSource: BufferedSource? = null
    private var totalBytesRead: Long = 0


    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            bufferedSource = wrapSource(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    /**
     * 代理 source 统计下载进度
     */
    private fun wrapSource(source: Source): Source {
        return object : ForwardingSource(source) {
            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                var bytesRead = 0L
                try {
                    bytesRead = super.read(sink, byteCount)
                    // Example: reads returning 8192, 8192 and then -1 give totals 8192, 16384 and
                    // 16384, with done reported as false, false and true.
                    val flag = bytesRead.toInt() != -1
                    // read() 返回读取的字节数,如果已读到流末尾，则返回-1
                    totalBytesRead += if (flag) bytesRead else 0L
                    // The length comes straight from the wrapped body, so the listener sees -1
                    // when the server gave no length.
                    downloadProgressListener.onProgress(totalBytesRead, responseBody.contentLength(), !flag)
                    // Gets the raw read result, so at end of stream it gets -1.
                    downloadProgressListener.onBytesRead(bytesRead)
                } catch (e: SocketException) {
                    // Before a socket failure is rethrown, the listener receives 0.
                    downloadProgressListener.onBytesRead(0)
                    throw e
                }
                return bytesRead
            }
        }
    }
}
