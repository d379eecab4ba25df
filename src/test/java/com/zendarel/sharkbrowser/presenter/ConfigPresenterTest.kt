/*
 * Checks ConfigPresenter and RecommendWebsitePresenter. Remote config params must land in
 * SettingsManager, the built-in search engines must be seeded only once, and an empty
 * recommended-site list must reach the view as a failure. The two network tests each start a local
 * HttpServer and point the code at it. The config test uses RetrofitUtil, and the recommend test
 * uses the sharkbrowser.server property. Each test restores what it changed in a finally block.
 */
package com.zendarel.sharkbrowser.presenter

import android.os.Looper
import com.calsavik.base.download.RetrofitUtil
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.db.bean.WebsiteBean
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ConfigPresenterTest {

    /**
     * This clears RetrofitUtil's private cached instance by reflection, so the next getRetrofit
     * call uses this test's base URL.
     */
    private fun resetRetrofit() =
        RetrofitUtil::class.java.getDeclaredField("mRetrofit").apply { isAccessible = true }.set(RetrofitUtil, null)

    @Test
    fun theServersConfigParamsBecomeSettings() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The reply carries two keys that must come back through getBaiduKey and getSougouKey.
        server.createContext("/AndroidApp/ConfigParam.html") { ex ->
            val body = """{"baidu_from":"1009","sougou_from":"77"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            resetRetrofit()
            RetrofitUtil.getRetrofit("http://127.0.0.1:${server.address.port}/")
            ConfigPresenter().loadConfig()
            // The loop ends once the Baidu key is non-empty, or after about 5 s.
            repeat(250) {
                if (SettingsManager.getBaiduKey().isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            }
            assertEquals("1009", SettingsManager.getBaiduKey())
            assertEquals("77", SettingsManager.getSougouKey())
            // Besides the parsed keys, the whole response body is stored unchanged as the user
            // config.
            assertEquals("""{"baidu_from":"1009","sougou_from":"77"}""", SettingsManager.getUserConfig())
        } finally {
            server.stop(0)
            resetRetrofit()
        }
    }

    @Test
    fun theBuiltInEnginesAreSeededOnlyOnce() {
        ConfigPresenter().loadSearchEngines()
        // A first load seeds exactly these four engines in this order.
        assertEquals(listOf("百度", "搜狗", "神马", "360搜索"), SettingsManager.getSearchEngines().map { it.name })
        // A fifth engine is saved as a copy of the first with a new id, url and name. The second
        // load must neither reseed nor drop it, which leaves 5.
        SettingsManager.saveSearchEngine(SettingsManager.getSearchEngines()[0].copy(id = "9", url = "https://find.example/?q={keyword}", name = "Find"))
        ConfigPresenter().loadSearchEngines()
        assertEquals(5, SettingsManager.getSearchEngines().size)
    }

    @Test
    fun anEmptyRecommendedSitesListIsReportedAsAFailure() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The served path embeds a host-like segment. The presenter must request exactly this path
        // under the property's base URL.
        server.createContext("/api.site-recommend.example/v3/website/recommend/666666666/list") { ex ->
            val body = "[]".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions thrown on other threads are collected here instead of going unseen, and the
        // test asserts that there are none.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server.address.port}")
            var failed: String? = null
            RecommendWebsitePresenter(object : RecommendWebsiteContract.View {
                override fun getRecommendWebsiteStart() {}
                override fun getRecommendWebsiteSuccess(websiteList: List<WebsiteBean>, isCache: Boolean) {}
                override fun getRecommendSiteFail(status: String, msg: String) { failed = status }
            }).getRecommendSite()
            repeat(250) {
                // Waiting stops on either a failure callback or a recorded crash.
                if (failed == null && crashes.isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            }
            assertTrue(crashes.toString(), crashes.isEmpty())
            // "-404" is the status the view must receive for an empty list.
            assertEquals("-404", failed)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            System.clearProperty("sharkbrowser.server")
            server.stop(0)
        }
    }
}
