/*
 * Starts the browser as the launcher does, opens one page in a new tab and drives what a user does
 * there through the menu, the tab's web view clients, touch events and the settings store. browse
 * returns the started activity, page gives the active tab's web view and clickMenu picks a menu
 * entry by its string resource. Web view callbacks are called by hand through ShadowWebView, and
 * results are read back from what the shadow recorded, from the views and from SettingsManager.
 * Looper time is advanced by idle after each step, and a background thread's exception is kept and
 * rethrown once the test ends.
 */
package com.zendarel.sharkbrowser.activity.browser

import android.Manifest
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.view.MotionEvent
import com.zendarel.sharkbrowser.widget.browser.BrowserRootLayout
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zendarel.sharkbrowser.LauncherStart
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.WebSettingActivity
import com.zendarel.sharkbrowser.module.webwidget.WebLayout
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.browser.BrowserSplitScreen
import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import com.zendarel.sharkbrowser.module.webwidget.KingWebErrorPage
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.widget.WebAccountDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration

/** Launcher start, a page opened in a tab: what the user does on the page and in the menu. */
@RunWith(RobolectricTestRunner::class)
class BrowserPageTest {
    /**
     * Set by the handler that browse installs when a background thread throws; rethrown after the
     * test.
     */
    private var crash: Throwable? = null

    @After
    fun dropCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null)
        crash?.let { throw it }
    }

    /**
     * Each step sleeps 50 ms so other threads can run, then advances the looper 250 ms; idle(2) is
     * eight steps, which makes 400 ms of real time and two seconds of looper time.
     */
    private fun idle(seconds: Long) = repeat(seconds.toInt() * 4) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    private fun browse(url: String): BrowserActivity {
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        val activity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        idle(5)
        // A crash on a background thread fails the test instead of ending the JVM through the crash handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        // The page opens in a new tab with two seconds to load, and each test then works on that
        // tab.
        activity.mSharkBrowser!!.openNewTab(url)
        idle(2)
        return activity
    }

    /**
     * The web view that the active tab shows; both !! fail at once when no page tab is active.
     */
    private fun page(activity: BrowserActivity) = activity.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView

    /** Clicks the bottom bar's menu button, then the menu entry labelled [label]. */
    private fun clickMenu(activity: BrowserActivity, label: Int) {
        activity.findViewById<View>(R.id.menuBox).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.menuList)
        // Measured and laid out at 1080 by 1920, so the RecyclerView creates its rows as children.
        list.measure(1080, 1920); list.layout(0, 0, 1080, 1920)
        // True for a TextView with the label's text, or for a ViewGroup holding one at any depth,
        // so the whole row is found and clicked; first throws if no row has the label.
        fun has(v: View): Boolean = v is TextView && v.text == activity.getString(label) || v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it)) }
        (0 until list.childCount).map { list.getChildAt(it) }.first { has(it) }.performClick()
        idle(1)
    }

    @Test
    fun nightModeFromTheMenuDarkensHomeAndPages() {
        val activity = browse("https://example.org/a")
        // Going home first puts the home page layout in view, and its background is then checked;
        // the active tab's web view is still expected to get the night script.
        activity.mSharkBrowser!!.goHome()
        clickMenu(activity, R.string.nightMode)
        assertTrue(BrowserHelper.isNightMode())
        val night = ContextCompat.getColor(activity, R.color.mainBaseTopNight)
        assertEquals(night, (activity.findViewById<FrameLayout>(R.id.homePageLayout).background as ColorDrawable).color)
        assertTrue(shadowOf(page(activity)).lastEvaluatedJavascript.contains("sharkNightMode"))
        clickMenu(activity, R.string.nightMode)
        assertFalse(BrowserHelper.isNightMode())
        assertTrue(shadowOf(page(activity)).lastEvaluatedJavascript.contains("removeChild"))
    }

    @Test
    fun longPressMenuOpensInBackgroundAndSavesImages() {
        val activity = browse("https://example.org/a")
        val tab = activity.mTabManager.getActiveTab()
        // An image hit result marks the long press as one on an image, so the save image entry
        // must show.
        val image = ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://example.org/p.png")
        activity.mBrowserImpl.onWebLongPress("example.org", 10f, 10f, "https://example.org/b", image)
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.webMenuSaveImage).visibility)
        menu.findViewById<View>(R.id.webMenuOpenBackground).performClick()
        assertEquals(2, activity.mTabManager.tabController.browserTabs.size)
        // Opening in the background adds a second tab while the first stays active.
        assertSame(tab, activity.mTabManager.getActiveTab())

        activity.mBrowserImpl.onWebLongPress("example.org", 10f, 10f, "https://example.org/b", null)
        // The view taken from the first popup is checked again, so its content view is expected to
        // be reused; with no hit result the save image entry is gone.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.webMenuSaveImage).visibility)
    }

    @Test
    fun thirdPartyCookiesFollowTheSwitchAndIncognitoKeepsNormalCookies() {
        // Set before the page opens so the new tab's web view starts with third-party cookies
        // refused, then turned off again for the rest of the test.
        BrowserHelper.setInterceptTreadCookies(true)
        val activity = browse("https://example.org/a")
        val cookies = CookieManager.getInstance()
        assertFalse(cookies.acceptThirdPartyCookies(page(activity)))
        BrowserHelper.setInterceptTreadCookies(false)

        // The web view's cookie store, as Chromium keeps it on a device: entering incognito saves it
        // per host and clears the cookies.
        val store = File(activity.dataDir, "app_webview/Default/Cookies").apply { parentFile!!.mkdirs() }
        // One cookie, sid for host a.example; use closes the database before incognito mode is
        // entered.
        SQLiteDatabase.openOrCreateDatabase(store, null).use {
            it.execSQL("create table cookies (host_key text, name text, value text, expires_utc text, is_secure text, is_httponly text, samesite text)")
            it.execSQL("insert into cookies values ('a.example', 'sid', 'x', '0', '1', '0', '0')")
        }
        // The same cookie is set in CookieManager as well, so its removal can be seen.
        cookies.setCookie("https://a.example", "sid=x")
        clickMenu(activity, R.string.incognitoMode)
        idle(1)
        assertNull(cookies.getCookie("https://a.example"))
        // The saved setting is JSON keyed by host, with a.example mapped to a list whose first
        // entry starts with sid.
        assertTrue(SettingsManager.getString("key_mnontracemodeaftercookies").contains("\"a.example\":[\"sid"))
    }

    @Test
    fun quickAppJumpsAreSwallowedAndLocationIsAsked() {
        val activity = browse("https://example.org/a")
        val web = page(activity)
        val client = shadowOf(web).webViewClient
        // Builds a main-frame GET request with a user gesture and no headers; the calls below
        // differ only in the address.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(client.shouldOverrideUrlLoading(web, request("hap://app/com.autohome.quickapp/page")))
        assertTrue(shadowOf(activity).nextStartedActivity == null)
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/b")))

        var granted: Boolean? = null
        shadowOf(web).webChromeClient.onGeolocationPermissionsShowPrompt("https://example.org/",
            GeolocationPermissions.Callback { _, allow, _ -> granted = allow })
        // The location prompt is a CommonDialog that names the origin; confirming it passes allow
        // as true to the callback.
        val prompt = ShadowDialog.getLatestDialog() as CommonDialog
        assertTrue(prompt.findViewById<TextView>(R.id.message).text.contains("https://example.org/"))
        prompt.findViewById<Button>(R.id.btn_confirm).performClick()
        assertEquals(true, granted)
    }

    @Test
    fun signInIsOfferedForSavingAndFilledNextTime() {
        val activity = browse("https://login.example/in")
        val web = page(activity)
        val shadow = shadowOf(web)
        // Starting and finishing the login page leads to a form script on it; the last script
        // evaluated ends in a call that quotes the token.
        shadow.webViewClient.onPageStarted(web, "https://login.example/in", null)
        shadow.webViewClient.onPageFinished(web, "https://login.example/in")
        // The page's script reports its form as the page is left for another site's page, with
        // the token the page was given.
        val token = Regex("\\(\"([^\"]+)\"\\);$").find(shadow.lastEvaluatedJavascript)!!.groupValues[1]
        // The token is the quoted argument that ends the last script, so a script ending in
        // ("abc"); gives abc, and !! fails if the script does not end that way; the page then
        // leaves for home.example and the report comes through the sharkbrowser interface.
        shadow.webViewClient.onPageStarted(web, "https://home.example/", null)
        (shadow.getJavascriptInterface("sharkbrowser") as KingWeb.WebJsCallback).onLoginForm(token, "ann", "s3cret")
        // The idle lets the save prompt be shown before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val ask = ShadowDialog.getLatestDialog() as WebAccountDialog
        ask.findViewById<Button>(R.id.webAccountSave).performClick()
        // Saving stores the account under the page's host, login.example.
        assertEquals("s3cret", SettingsManager.getWebAccount("login.example")!!.pwd)

        shadow.webViewClient.onPageFinished(web, "https://login.example/in")
        // Coming back to the page fills the form with the saved name and password, each one
        // quoted.
        assertEquals("fillLoginForm(\"ann\", \"s3cret\")", shadow.lastEvaluatedJavascript)

        // With the switch off, nothing is offered.
        SettingsManager.put("key_autopasswordsave", false)
        shadow.webViewClient.onPageFinished(web, "https://login.example/out")
        // With the switch off, finishing another path on the host must leave no script that
        // mentions password as the last one evaluated.
        assertFalse(shadow.lastEvaluatedJavascript.contains("password"))
    }

    @Test
    fun retryOnTheErrorPageEndsWhenThePageLoads() {
        val activity = browse("https://example.org/a")
        val web = page(activity)
        val client = shadowOf(web).webViewClient
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.org/a")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
        }
        // A host lookup failure on the main frame of the open page puts a KingWebErrorPage among
        // the KingWeb's children; single fails if there is none or more than one.
        client.onReceivedError(web, request, error)
        val kingWeb = activity.mTabManager.getActiveTab()!!.getKingWeb()!!
        val errorPage = (0 until kingWeb.childCount).map { kingWeb.getChildAt(it) }.filterIsInstance<KingWebErrorPage>().single()
        errorPage.findViewById<View>(R.id.web_error_reload).performClick()
        assertTrue(errorPage.isAnimating())
        // A page start alone leaves the error page attached and animating; the finish, with two
        // seconds of looper time, then stops the animation and detaches it.
        client.onPageStarted(web, "https://example.org/a", null)
        assertSame(kingWeb, errorPage.parent)
        client.onPageFinished(web, "https://example.org/a")
        idle(2)
        assertFalse(errorPage.isAnimating())
        assertNull(errorPage.parent)
    }

    @Test
    fun dragFromTheLeftEdgeGoesBack() {
        val activity = browse("https://example.org/a")
        val web = page(activity)
        // Two history entries give the web view a page to go back to.
        shadowOf(web).pushEntryToHistory("https://example.org/a")
        shadowOf(web).pushEntryToHistory("https://example.org/b")
        val root = activity.findViewById<BrowserRootLayout>(R.id.browserRootBox)
        fun touch(action: Int, x: Float) = root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200f, 0))
        // The drag starts 2 pixels from the left edge at y 200 and moves right to 200 through the
        // root layout; one goBack is recorded.
        touch(MotionEvent.ACTION_DOWN, 2f)
        listOf(40f, 100f, 200f).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 200f)
        assertEquals(1, shadowOf(web).goBackInvocations)

        // With the swipe setting off, the same drag does nothing.
        SettingsManager.put("key_swipe_back_next", false)
        // The shadow's count covers the whole test, so a count that stays at 1 means the second
        // drag asked for nothing.
        touch(MotionEvent.ACTION_DOWN, 2f)
        listOf(40f, 100f, 200f).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 200f)
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun splitScreenFromTheTabManagerSharesTheScreenUntilANewTab() {
        val activity = browse("https://example.org/a")
        activity.mSharkBrowser!!.openNewTab("https://example.org/b")
        idle(2)
        val box = activity.findViewById<FrameLayout>(R.id.sharkBrowserBox)
        // Height of the page box before the split, the reference for the halves below.
        val full = box.height
        activity.findViewById<View>(R.id.webCountBox).performClick()
        idle(1)
        val labels = mutableListOf<TextView>()
        // Collects every shown splitScreen label under the window's decor view, wherever the tab
        // manager placed it.
        fun walk(v: View) { if (v.id == R.id.splitScreen && v.isShown) labels += v as TextView; if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(activity.window.decorView)
        // The current tab's label (当前页) does nothing.
        labels.first { it.text == activity.getString(R.string.tab_cur_page) }.performClick()
        assertFalse(BrowserSplitScreen.hasSplitScreen())
        labels.first { it.text == activity.getString(R.string.tab_add_split) }.performClick()
        idle(1)
        val split = BrowserSplitScreen.getSplitScreen()!!
        // The split view joins the page box in the same parent and each gets half by integer
        // division, so a box of 1001 pixels gives two halves of 500.
        assertSame(box.parent, split.parent)
        assertEquals(full / 2, box.height)
        assertEquals(full / 2, split.height)
        // A new tab ends the split; the page takes the whole height again.
        activity.mSharkBrowser!!.openNewTab("https://example.org/c")
        idle(2)
        assertFalse(BrowserSplitScreen.hasSplitScreen())
        assertEquals(full, box.height)
    }

    @Test
    fun pullRefreshPageTurnAndToolbarFollowTheSettingsAndTheScroll() {
        // Both settings are written before the page opens, so the tab starts with page turn on and
        // pull refresh off.
        BrowserHelper.setFastPageTurn(true)
        SettingsManager.put("key_refreshenable", false)
        val activity = browse("https://example.org/a")
        val kingWeb = activity.mTabManager.getActiveTab()!!.getKingWeb()!!
        // autoRefresh answers false while refreshing is off on the layout, so no refresh starts.
        assertFalse(kingWeb.findViewById<SmartRefreshLayout>(R.id.webRefresh).autoRefresh())
        assertEquals(View.VISIBLE, kingWeb.findViewById<View>(R.id.web_page_turn_down).visibility)

        // Back from the web settings with pull refresh on and the page turn off.
        SettingsManager.put("key_refreshenable", true)
        BrowserHelper.setFastPageTurn(false)
        kingWeb.resume()
        // With pull refresh on, autoRefresh starts a refresh, which reaches the web view as a
        // single reload within two seconds of looper time.
        assertTrue(kingWeb.findViewById<SmartRefreshLayout>(R.id.webRefresh).autoRefresh())
        idle(2)
        assertEquals(1, shadowOf(page(activity)).reloadInvocations)
        assertFalse(kingWeb.findViewById<View>(R.id.web_page_turn_down).isShown)

        val bar = activity.findViewById<View>(R.id.bottomBar)
        // Scrolled to y 600, the bar's layout height is set to 0; back at the top it gets a height
        // again.
        page(activity).scrollTo(0, 600)
        idle(1)
        assertEquals(0, bar.layoutParams.height)
        page(activity).scrollTo(0, 0)
        idle(1)
        assertTrue(bar.layoutParams.height > 0)
    }

    @Test
    fun bottomBarComesBackWholeAfterTheScrollHidesIt() {
        val activity = browse("https://example.org/a")
        val bar = activity.findViewById<View>(R.id.bottomBar)
        val full = activity.resources.getDimensionPixelSize(R.dimen.bottom_bar_height)
        fun scroll(y: Int) { page(activity).scrollTo(0, y); idle(1) }
        // Each call scrolls to an absolute y and lets a second of looper time pass; at 600 the bar
        // is hidden.
        scroll(600)
        assertEquals(0, bar.height)
        // A little up brings it back whole; further up, with the bar shown, changes nothing.
        scroll(400)
        assertEquals(full, bar.height)
        scroll(300)
        assertEquals(full, bar.height)
        // Down again, then the top.
        scroll(900)
        scroll(0)
        assertEquals(full, bar.height)
        // The menu button inside the bar has a height again, so the bar's content came back as
        // well.
        assertTrue(activity.findViewById<View>(R.id.menuBox).height > 0)
    }

    @Test
    fun addressBarShowsTitleOrAddressAndScrollsAwayWithThePage() {
        val activity = browse("https://example.org/a")
        val kingWeb = activity.mTabManager.getActiveTab()!!.getKingWeb()!!
        val web = page(activity)
        val bar = kingWeb.findViewById<TextView>(R.id.toolBar)
        shadowOf(web).webViewClient.onPageStarted(web, "https://example.org/a", null)
        // On page start the bar shows the address, and once a title arrives it shows the title.
        assertEquals("https://example.org/a", bar.text.toString())
        shadowOf(web).webChromeClient.onReceivedTitle(web, "Page A")
        assertEquals("Page A", bar.text.toString())

        // Web settings, 地址栏显示: the address; back on the page the bar shows it.
        val settings = Robolectric.buildActivity(WebSettingActivity::class.java).setup().get()
        // A WebSettingActivity built on its own; choosing select_url stores the choice, and
        // kingWeb.resume makes the tab apply it.
        settings.findViewById<View>(R.id.addressBarSettingBox).performClick()
        idle(1)
        settings.findViewById<View>(R.id.select_url).performClick()
        kingWeb.resume()
        assertEquals("https://example.org/a", bar.text.toString())
        // A tap on the bar opens the search screen with the address to edit.
        bar.performClick()
        // The tap starts the search screen for a result, with the address in its text extra.
        assertEquals("https://example.org/a", shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("text"))

        // Scrolling the page down slides the bar away; scrolling back up brings it back.
        val box = kingWeb.findViewById<WebLayout>(R.id.kingWebBox)
        LauncherStart.layout(kingWeb)
        // Events go straight to the WebLayout's interception at x 100, so only the vertical moves
        // matter.
        fun move(action: Int, y: Float) = box.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        // The finger rises 50 pixels, from 500 to 450, which scrolls the box by a positive amount
        // and slides the bar away.
        move(MotionEvent.ACTION_DOWN, 500f); move(MotionEvent.ACTION_MOVE, 480f); move(MotionEvent.ACTION_MOVE, 450f)
        assertTrue(box.scrollY > 0)
        // Moving down to 700, 250 pixels below the start, brings the box back to 0.
        move(MotionEvent.ACTION_MOVE, 700f)
        assertEquals(0, box.scrollY)
    }

    @Test
    fun aNewTouchOnThePageLeavesTheScrolledAwayAddressBarHidden() {
        val activity = browse("https://example.org/a")
        val kingWeb = activity.mTabManager.getActiveTab()!!.getKingWeb()!!
        val box = kingWeb.findViewById<WebLayout>(R.id.kingWebBox)
        LauncherStart.layout(kingWeb)
        fun move(action: Int, y: Float) = box.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        move(MotionEvent.ACTION_DOWN, 500f); move(MotionEvent.ACTION_MOVE, 480f); move(MotionEvent.ACTION_MOVE, 450f); move(MotionEvent.ACTION_UP, 450f)
        val hidden = box.scrollY
        assertTrue(hidden > 0)
        // The finger touches the page again and rests: the bar stays where the last scroll left it.
        move(MotionEvent.ACTION_DOWN, 300f); move(MotionEvent.ACTION_MOVE, 300f)
        // The new down at 300, followed by a move of zero distance, leaves scrollY exactly where
        // it was.
        assertEquals(hidden, box.scrollY)
    }

    /** Counts the page turns down that the fast page turn buttons ask of the page. */
    @Implements(WebView::class)
    class PageTurnShadow : ShadowWebView() {
        /**
         * Counted per shadow instance, one for each web view, and read through Shadow.extract.
         */
        var pageDowns = 0

        @Implementation
        fun pageDown(bottom: Boolean): Boolean {
            pageDowns++
            return true
        }
    }

    @Test
    @Config(shadows = [PageTurnShadow::class])
    fun pageTurnArrowStillTurnsThePageAfterTheButtonWasDragged() {
        // Page turn is on before the page opens, so the tab has its arrow buttons.
        BrowserHelper.setFastPageTurn(true)
        val activity = browse("https://example.org/a")
        val kingWeb = activity.mTabManager.getActiveTab()!!.getKingWeb()!!
        val arrow = kingWeb.findViewById<View>(R.id.web_page_turn_down)
        val arrows = arrow.parent as View
        val button = arrows.parent as ViewGroup
        LauncherStart.layout(kingWeb)
        // The arrow's centre in the coordinates of the button group is its container's offset plus
        // its own offset plus half its width, so a container at 100 with an arrow at 20 that is 40
        // wide gives 140.
        val x = arrows.left + arrow.left + arrow.width / 2f
        val y = arrows.top + arrow.top + arrow.height / 2f
        // Events go to the button group at that centre, shifted sideways by dx.
        fun touch(action: Int, dx: Float) = button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + dx, y, 0))
        // A long press on the arrow, and the button is dragged aside.
        touch(MotionEvent.ACTION_DOWN, 0f)
        // The long press is triggered by hand while the finger is down; the finger then moves 200
        // pixels left and lifts, dragging the button aside.
        arrow.performLongClick()
        touch(MotionEvent.ACTION_MOVE, -100f); touch(MotionEvent.ACTION_MOVE, -200f); touch(MotionEvent.ACTION_UP, -200f)
        idle(1)
        // Then a tap on the arrow, the finger trembling by a pixel, turns the page down.
        touch(MotionEvent.ACTION_DOWN, 0f); touch(MotionEvent.ACTION_MOVE, 1f); touch(MotionEvent.ACTION_UP, 1f)
        idle(1)
        // Exactly one page-down request, so the tap asked for it and the long press and drag asked
        // for none.
        assertEquals(1, Shadow.extract<PageTurnShadow>(page(activity)).pageDowns)
    }
}
