/*
 * Starts a replacement HTTP server on a free port over the stub data and points the
 * sharkbrowser.server property at it. It then checks that the library AdblockPlusPresenter hands
 * to its callback holds the server's filter rule.
 */
package com.zalsara.presenter

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ReplacementServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdblockPlusPresenterTest {

    private var server: HttpServer? = null

    @After
    fun stopServer() {
        System.clearProperty("sharkbrowser.server")
        server?.stop(0)
    }

    private fun requestLibrary(): String {
        // The latch holds the test until the callback has run, and after ten seconds the assertion
        // fails instead of the test hanging.
        val done = CountDownLatch(1)
        var library: String? = null
        AdblockPlusPresenter().requestAdLibrary { library = it; done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return library!!
    }

    @Test
    fun theBlockerGetsTheServersLibrary() {
        server = ReplacementServer.start(0, File("stubs/server/data"))
        System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server!!.address.port}")
        assertTrue(requestLibrary().contains("||ads.example^"))
    }
}
