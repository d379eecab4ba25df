/*
 * Starts an in-process HTTP server backed by the stub data directory before each test. It points
 * the sharkbrowser.server system property at that server, and the property is cleared and the
 * server stopped afterward. Each test calls a presenter or AppApi directly, then waits with await,
 * which polls a captured value while idling the main looper so that posted callbacks run. Error
 * callbacks throw AssertionError so that a reported failure surfaces in the test.
 */
package com.zendarel.sharkbrowser.api

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.zalsara.presenter.HotWordContract
import com.zalsara.presenter.HotWordPresenter
import com.zendarel.sharkbrowser.data.HomeWebSiteDate
import com.zendarel.sharkbrowser.db.bean.HotWordBean
import com.zendarel.sharkbrowser.presenter.HomeBookmarkContract
import com.zendarel.sharkbrowser.presenter.HomeBookmarkPresenter
import com.zendarel.sharkbrowser.presenter.SearchSuggestionContract
import com.zendarel.sharkbrowser.presenter.SearchSuggestionPresenter
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.ReplacementServer
import java.io.File

/** The app's requests reach the replacement server in stubs/server when sharkbrowser.server is set. */
@RunWith(RobolectricTestRunner::class)
class ReplacementServerTest {
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, and the chosen port is read back from
        // server.address.
        server = ReplacementServer.start(0, File("stubs/server/data"))
        System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() {
        // The property is cleared first so that no later test in the same JVM is sent to a stopped
        // server.
        System.clearProperty("sharkbrowser.server")
        server.stop(0)
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about 5 s in all. Each empty poll idles
     * Robolectric's main looper so that results posted there are delivered. A value still null
     * after the last try makes get()!! throw.
     */
    private fun <T> await(get: () -> T?): T {
        repeat(250) { if (get() == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        return get()!!
    }

    @Test
    fun searchPageGetsHotWordsAndSuggestions() {
        var hot: List<HotWordBean>? = null
        HotWordPresenter(object : HotWordContract.View {
            override fun showHotWords(bookmarks: List<HotWordBean>) { hot = bookmarks }
            override fun showError3(errorCode: String, errorMessage: String) = throw AssertionError(errorMessage)
            override fun showLoading() {}
        }).getHotWord("1011851a")
        assertEquals("天气预报", await { hot }.first().word)

        var words: List<String>? = null
        SearchSuggestionPresenter(object : SearchSuggestionContract.View {
            override fun showSuggestions(results: List<String>) { words = results }
            override fun showError(errorCode: String, msg: String) = throw AssertionError(msg)
            override fun hideLoading() {}
        }).getSuggestions("wea")
        assertEquals(listOf("weather", "weather tomorrow", "beijing weather", "shanghai weather"), await { words })
    }

    @Test
    fun homePageGetsTheServersTiles() {
        var tiles: List<HomeWebSiteDate>? = null
        HomeBookmarkPresenter(object : HomeBookmarkContract.View {
            override fun getHomeBookmarkFail(status: String, msg: String) = throw AssertionError(msg)
            override fun getHomeBookmarkStart() {}
            override fun getHomeBookmarkSuccess(bookmarks: List<HomeWebSiteDate>) { tiles = bookmarks }
        }).loadHomeBookmarks()
        assertEquals("https://m.baidu.com", await { tiles }.first().webUrl)
    }

    @Test
    fun syncedDataComesBackForItsUserOnly() {
        val shelf = """[{"name":"Sea Tales","url":"https://novels.example/1"}]"""
        // The write is not awaited, so the read below retries until it returns non-empty data or
        // 250 tries pass.
        AppApi.synNovelData("token", "1", "user-1", shelf.toRequestBody())
        var back: String? = null
        repeat(250) {
            if (back.isNullOrEmpty()) { Thread.sleep(20); back = runBlocking { AppApi.getCloudNovelData("token", "1", "user-1") }.data }
        }
        assertEquals(shelf, back)
        // The same token with another user id gets empty data, so stored data is kept per user.
        assertTrue(runBlocking { AppApi.getCloudNovelData("token", "1", "user-2") }.data.isEmpty())
    }
}
