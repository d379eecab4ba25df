/*
 * Checks the progress reporting of OkHttp3Util's download client against a local HTTP server on a
 * free port. The first test downloads a known payload and expects every report to carry the full
 * content length, totals that never go down, a last total equal to the payload size, and a done
 * flag. The second test shows that when the download client is asked for twice, only the listener
 * given last hears the download finish.
 */
package com.calsavik.base.download

import com.calsavik.base.download.progress.DownloadProgressListener
import com.sun.net.httpserver.HttpServer
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DownloadProgressTest {

    @Test
    fun downloadClientReportsRunningTotalAndDoneAtEnd() {
        // Known size that the last reported total must match.
        val payload = ByteArray(20_000) { (it % 251).toByte() }
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/file.bin") { ex ->
            ex.sendResponseHeaders(200, payload.size.toLong())
            ex.responseBody.use { it.write(payload) }
        }
        server.start()
        val totals = mutableListOf<Long>()
        var finished = false
        val listener = object : DownloadProgressListener {
            override fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                assertEquals(payload.size.toLong(), contentLength)
                totals.add(bytesRead)
                if (done) finished = true
            }
            override fun onBytesRead(bytesRead: Long) {}
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/file.bin"
            val body = OkHttp3Util.getDownloadOkHttpClient(listener)
                .newCall(Request.Builder().url(url).build()).execute().body!!
            assertEquals(payload.size, body.bytes().size)
        } finally {
            server.stop(0)
        }
        assertTrue(finished)
        assertEquals(payload.size.toLong(), totals.last())
        // Sorting leaves the list unchanged only if the running totals never decreased.
        assertEquals(totals.sorted(), totals)
    }

    @Test
    fun aLaterDownloadReportsOnlyToItsOwnListener() {
        // Clears the cached static client through reflection so this test starts with no client
        // made by an earlier test.
        OkHttp3Util::class.java.getDeclaredField("mDownloadOkHttpClient").apply { isAccessible = true }.set(null, null)
        val payload = ByteArray(5_000)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/file.bin") { ex ->
            ex.sendResponseHeaders(200, payload.size.toLong())
            ex.responseBody.use { it.write(payload) }
        }
        server.start()
        val calls = mutableListOf<String>()
        fun listener(name: String) = object : DownloadProgressListener {
            override fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) { if (done) calls.add(name) }
            override fun onBytesRead(bytesRead: Long) {}
        }
        try {
            OkHttp3Util.getDownloadOkHttpClient(listener("first"))
            val body = OkHttp3Util.getDownloadOkHttpClient(listener("second"))
                .newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/file.bin").build()).execute().body!!
            assertEquals(payload.size, body.bytes().size)
        } finally {
            server.stop(0)
        }
        // The first listener must see nothing even though its client was asked for first.
        assertEquals(listOf("second"), calls)
    }
}
