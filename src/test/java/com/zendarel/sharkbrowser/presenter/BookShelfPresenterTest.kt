/*
 * Checks that BookShelfPresenter fetches the bookshelf over HTTP and passes it to its view. A
 * local HttpServer on a free port stands in for the app's backend and returns one novel. The
 * presenter's async work is awaited by polling a captured result while draining the Robolectric
 * main looper. The server-address system property is cleared and the server stopped in finally, so
 * later tests are not redirected.
 */
package com.zendarel.sharkbrowser.presenter

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.db.bean.NovelBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class BookShelfPresenterTest {

    @Test
    fun loadNovelsHandsTheServersBookshelfToTheView() {
        // Port 0 lets the OS pick a free port, and backlog 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler answers every path, but asserts that the request went to the bookshelf
        // endpoint.
        server.createContext("/") { ex ->
            assertTrue(ex.requestURI.path.endsWith("/novel/bookshelf"))
            val body = """{"website":"https://novels.example","list":[{"name":"Sea Tales","url":"https://novels.example/1"}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // SharkApiImpl's requests to the app's servers go to the local server (OkHttp3Util).
            System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server.address.port}")
            // This is set by the view callback, which may run on the main looper after loadNovels
            // returns.
            var got: Pair<String, List<NovelBean>>? = null
            BookShelfPresenter(object : BookShelfContract.View {
                override fun showNovels(key: String, novels: List<NovelBean>) { got = key to novels }
                // Any error path fails the test outright instead of leaving got null until the
                // wait runs out.
                override fun showError2(code: String, message: String) { throw AssertionError("$code $message") }
                override fun hideLoading() {}
            }).loadNovels()
            // Waits up to 250 × 20 ms, about 5 s, and idles the main looper each round so
            // callbacks posted to it can run.
            repeat(250) { if (got == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
            // The pair's first element is the response's "website" value, and the second is the
            // parsed "list".
            assertEquals("https://novels.example", got!!.first)
            assertEquals(listOf("Sea Tales"), got!!.second.map { it.name })
        } finally {
            System.clearProperty("sharkbrowser.server")
            server.stop(0)
        }
    }
}
