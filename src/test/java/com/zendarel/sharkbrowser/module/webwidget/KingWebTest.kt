package com.zendarel.sharkbrowser.module.webwidget

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.zendarel.sharkbrowser.data.WebData
import com.zendarel.sharkbrowser.module.browser.BrowserTab
import com.zendarel.sharkbrowser.module.browser.BrowserTabManager
import com.zendarel.sharkbrowser.module.browser.BrowserTabStackAlt
import com.zendarel.sharkbrowser.module.browser.SharkBrowserController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class KingWebTest {

    @Test
    fun loadedUrlReachesTheWebViewAndTitleAndStateReachTheControllers() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The proxy answers three getters itself (a fresh frame, the activity's fragment manager
        // and a count of 0). Every other call is stored as its method name paired with its
        // argument list, so assertions can match exact arguments through Pair equality.
        val browserCalls = mutableListOf<Pair<String, List<Any?>>>()
        // Records what the page reports to the browser screen.
        val browser = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SharkBrowserController::class.java)) { _, method, args ->
            when (method.name) {
                "getNovelFragmentBox" -> FrameLayout(activity)
                "getBrowserFragmentManager" -> activity.supportFragmentManager
                "getGlobalCount" -> 0
                else -> {
                    // Recorded calls return null to the caller.
                    browserCalls += method.name to (args?.toList() ?: emptyList())
                    null
                }
            }
        } as SharkBrowserController
        val tabEvents = mutableListOf<String>()
        val tabs = object : WebViewController {
            override val activity: Activity = activity
            override val homePageView = View(activity)
            // The tab stack is built over the same proxy, so any browser calls it makes are
            // recorded too.
            override val tabController = BrowserTabStackAlt(activity, null, browser)
            // Reading this property throws, so any use of the tab manager while the tab is built
            // and loaded would fail the test.
            override val tabManager: BrowserTabManager get() = throw UnsupportedOperationException()
            override val webViewFactory = DefaultWebViewFactory(activity)
            override fun onOpenNewTab(url: String) {}
            override fun onPageFinished(tab: BrowserTab) { tabEvents += "finished" }
            override fun onPageChanged() {}
            override fun onTabDataChanged(browserTab: BrowserTab?) { tabEvents += "data" }
        }

        // Building the tab already starts loading its URL, as the shadow's last loaded URL shows
        // right after.
        val web = BrowserTab(tabs, browser, WebData("https://example.org/a")).getKingWeb()!!
        val page = shadowOf(web.curWebView)
        assertEquals("https://example.org/a", page.lastLoadedUrl)

        // From here on each load runs the page client's callbacks; the shadow keeps the history
        // that a real WebView would.
        page.performSuccessfulPageLoadClientCallbacks()
        // Two entries give the shadow a page behind the current one, which the goBack at the end
        // relies on.
        page.pushEntryToHistory("https://example.org/a")
        page.pushEntryToHistory("https://example.org/b")
        web.loadUrl("https://example.org/b")
        // Idling the main looper runs the callbacks posted during the load before the recordings
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        page.webChromeClient.onReceivedTitle(web.curWebView, "Page B")
        // The expected arguments are the new URL, then true, then false, in that order. Changing
        // the flags this call passes breaks the match.
        assertTrue(browserCalls.contains("onUrlChanged" to listOf<Any?>("https://example.org/b", true, false)))
        assertTrue(browserCalls.contains("onTitleChanged" to listOf<Any?>("Page B", "https://example.org/b")))
        // containsAll asks only that each event happened at least once. It checks neither their
        // count nor their order.
        assertTrue(tabEvents.containsAll(listOf("finished", "data")))
        assertTrue(web.goBack())
        // The widget's goBack reaches the WebView exactly once.
        assertEquals(1, page.goBackInvocations)
    }

    @Test
    fun aRightSwipeThatDriftsALittleDownStillTurnsBackOnceThePageIsAtItsEdge() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The frame is built from an empty attribute set, so it runs on its default values.
        val frame = WebFrameLayout(activity, Robolectric.buildAttributeSet().build())
        val box = FrameLayout(activity).apply { addView(View(activity)); addView(frame); addView(View(activity)) }
        activity.setContentView(box)
        // Idling lets the layout pass run, so the frame has a size before any touch arrives.
        shadowOf(Looper.getMainLooper()).idle()
        frame.setCallback(object : WebFrameLayout.CallBack {
            override fun canGoForward() = false
            override fun canGoBack() = true
            override fun goForward() {}
            override fun goBack() {}
        })
        // Step n is at (20 + 20n, 200 + 3n) and 16n ms. At step 13 the finger is at (280, 239), so
        // over the swipe it has gone 260 px right and only 39 px down.
        fun touch(action: Int, step: Int) = frame.dispatchTouchEvent(MotionEvent.obtain(0, step * 16L, action, 20f + step * 20, 200f + step * 3, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        // The page scrolls sideways itself for ten moves, then reports that it reached its edge.
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        // Only from here on may the frame take the moves as its own swipe. Steps 11 to 13 are the
        // ones it can act on.
        frame.setWebViewIsOverScroll(true)
        (11..13).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        // Together, the horizontal-scroll flag and a positive translationX show that the frame
        // itself has started moving right as a back swipe.
        assertTrue(frame.isHoriScroll)
        assertTrue(frame.translationX > 0)
    }
}
