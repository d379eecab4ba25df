/*
 * Robolectric tests that start BrowserActivity from cold and follow it to the home page, the
 * search screen, tabs, the privacy agreement, saved sessions, push setup, links from other apps
 * and the permission prompt. Each test first writes preferences through SettingsManager and grants
 * the storage and phone permissions, then builds the activity and runs the main looper until the
 * splash and posted work are done. The idle and sessionEndingOn helpers are shared.
 * sessionEndingOn leaves a saved tab session in SettingsManager, and the restart tests read that
 * session back when they build a fresh BrowserActivity.
 */
package com.zendarel.sharkbrowser.activity.browser

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.zendarel.sharkbrowser.activity.SearchActivity
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.umeng.message.PushAgent
import com.zendarel.sharkbrowser.LauncherStart
import com.zendarel.sharkbrowser.receiver.UMmsgHandler
import com.zendarel.sharkbrowser.widget.FirstIntallDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowserStartTest {

    /**
     * Clears the default uncaught-exception handler after each test, so a crash handler set up by
     * the app during one test does not carry into the next.
     */
    @After
    fun dropCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    @Test
    fun launcherStartShowsHomeThenBrowses() {
        // The agreement is marked as accepted here, so the start never shows the agreement dialog
        // that the second test has to click through.
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        // With these permissions granted the start shows no FirstIntallDialog; the last test
        // leaves them out to get that prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        val controller = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        val activity = controller.get()
        // Five seconds of looper time let the splash's delayed work run, so the splash fragment
        // has been removed before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Splash gone, home page on screen in the tab.
        assertTrue(activity.supportFragmentManager.fragments.none { it is com.zendarel.sharkbrowser.activity.SplashFragment })
        val tabs = activity.mTabManager
        assertSame(activity.findViewById<FrameLayout>(R.id.sharkBrowserBox), activity.browserHomePage.parent)

        // The home page's search box opens the search screen; the address typed there comes back
        // to the browser, which opens it in a tab.
        activity.browserHomePage.findViewById<View>(R.id.searchInputBgBox).performClick()
        // The same request intent both builds SearchActivity and, in receiveResult, matches the
        // answer to this request.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SearchActivity::class.java.name, asked.intent.component!!.className)
        val search = Robolectric.buildActivity(SearchActivity::class.java, asked.intent).setup().get()
        search.findViewById<EditText>(R.id.searchInput).setText("https://example.org/a")
        // Runs the work posted by the text change before Enter is sent, so the search screen acts
        // on the typed address.
        shadowOf(Looper.getMainLooper()).idle()
        search.findViewById<EditText>(R.id.searchInput).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        val typed = shadowOf(search)
        assertTrue(search.isFinishing)
        // Passes the search screen's result code and intent back to the browser, as the system
        // does when a screen started for a result finishes.
        shadowOf(activity).receiveResult(asked.intent, typed.resultCode, typed.resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        val first = tabs.getActiveTab()!!
        assertFalse(first.isHome)
        // The shadow WebView records the URL it was asked to load, so the assertion checks the
        // request without any network access.
        assertEquals("https://example.org/a", shadowOf(first.getKingWeb()!!.curWebView).lastLoadedUrl)

        // Back on the first page of the tab brings the home page back.
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.isHome)

        activity.mSharkBrowser!!.openNewTab("https://example.org/b")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The first tab is kept, so the new tab brings the count to 2.
        assertEquals(2, tabs.tabController.browserTabs.size)
        val second = tabs.getActiveTab()!!
        assertNotSame(first, second)
        assertEquals("https://example.org/b", shadowOf(second.getKingWeb()!!.curWebView).lastLoadedUrl)
    }

    @Test
    fun aScreenRecreatedUnderTheAgreementOpensTheBrowserOnceAgreed() {
        // Without the agreement, the start shows the agreement dialog above the splash.
        SettingsManager.put("key_privacypolicy", false)
        SettingsManager.put("key_splash_animation_guide", false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        val controller = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // A change the screen does not take itself (the language, say) recreates it, the splash on it.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAgreement).performClick()
        // After the click, five seconds of looper time let the splash finish on the recreated
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val activity = controller.get()
        assertTrue(activity.supportFragmentManager.fragments.none { it is com.zendarel.sharkbrowser.activity.SplashFragment })
        assertSame(activity.findViewById<FrameLayout>(R.id.sharkBrowserBox), activity.browserHomePage.parent)
    }

    @Test
    fun tabsComeBackAfterARestartWithPageRecoveryOn() {
        // Leaves a saved two-tab session, then builds a second activity that must restore it.
        sessionEndingOn("https://example.org/a", "https://example.org/b")
        val again = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        idle(5)
        val tabs = again.get().mTabManager.tabController.browserTabs
        assertEquals(2, tabs.size)
        // The restored tabs come back in the order they were opened.
        assertEquals(listOf("https://example.org/a", "https://example.org/b"), tabs.map { shadowOf(it.getKingWeb()!!.curWebView).lastLoadedUrl })
    }

    @Test
    fun umengStartsWithoutTheVersionToastAndPushTakesTheHandlers() {
        val app = LauncherStart.browser().application
        // Waits until the push agent has a click handler, which shows that the app's push setup
        // has run to the end.
        LauncherStart.idleUntil { PushAgent.getInstance(app).notificationClickHandler != null }
        assertFalse(ShadowToast.showedToast("基础组件库9.3.x版本仅支持6.2.0及更高版本推送SDK、7.1.0及更高版本分享SDK。"))
        // The app's own message and click handlers are set on the push agent.
        assertSame(UMmsgHandler.UmengMsgHandler, PushAgent.getInstance(app).messageHandler)
        assertSame(UMmsgHandler.UmengClickHandler, PushAgent.getInstance(app).notificationClickHandler)
    }

    @Test
    fun aLinkFromAnotherAppAtAColdStartStaysInFrontOfTheRestoredTabs() {
        sessionEndingOn("https://example.org/a")
        // Keeps the saved session so each cold start can begin from it again, because each started
        // activity saves its own tabs when it is destroyed.
        val session = SettingsManager.loadTabDatas()!!
        // Each cold start follows that session, which ended on page a: the tabs' pages, then the
        // current tab's.
        fun coldStart(intent: Intent): List<String?> {
            SettingsManager.saveTabDatas(session)
            SettingsManager.setWebPageShowing(true)
            val started = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup()
            idle(5)
            val tabs = started.get().mTabManager
            // Lists each tab's last URL, then the active tab's. With a link there are three
            // entries: restored page a, the link's tab, then the link again as the active tab.
            val pages = (tabs.tabController.browserTabs + tabs.getActiveTab()!!).map { shadowOf(it.getKingWeb()!!.curWebView).lastLoadedUrl }
            // Destroys the activity so the next cold start builds a new one.
            started.pause().stop().destroy()
            return pages
        }
        val a = "https://example.org/a"
        assertEquals(listOf(a, "https://example.org/link", "https://example.org/link"),
            coldStart(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/link"))))
        assertEquals(listOf(a, "https://example.org/pushed", "https://example.org/pushed"),
            coldStart(Intent().putExtra("URL", "https://example.org/pushed")))
        // A javascript: address opens no tab; the saved tab is the current one.
        assertEquals(listOf(a, a), coldStart(Intent().putExtra("URL", "javascript:alert(1)")))
    }

    @Test
    fun withoutStoragePermissionTheBackKeyLeavesThePermissionPromptOpen() {
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        Robolectric.buildActivity(BrowserActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // No permissions are granted here, so exactly one permission prompt must be showing.
        val prompt = ShadowDialog.getShownDialogs().filterIsInstance<FirstIntallDialog>().single()
        prompt.onBackPressed()
        assertTrue(prompt.isShowing)
    }

    /**
     * Each round sleeps 50 ms of real time so background threads can post their work, then runs
     * 250 ms of looper time. For example, idle(5) is 20 rounds: 5 s of looper time and about 1 s
     * of wall time.
     */
    private fun idle(seconds: Int) = repeat(seconds * 4) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }

    // A launcher start with page recovery on that loads each page in a new tab, then is stopped and
    // destroyed as the system does, its state saved.
    private fun sessionEndingOn(vararg urls: String) {
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        // Page recovery must be on for the tabs to be saved and restored.
        SettingsManager.setPageRecover(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        val first = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        idle(5)
        urls.forEach { url ->
            first.get().mSharkBrowser!!.openNewTab(url)
            idle(2)
            val web = first.get().mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView
            // When the shadow WebView's history is still empty, this pushes the URL into it, so
            // the tab's back/forward list holds the page.
            if (web.copyBackForwardList().size == 0) shadowOf(web).pushEntryToHistory(url)
            // The test calls the page-finished callback itself, with the same WebView and URL the
            // app's client would receive.
            shadowOf(web).webViewClient.onPageFinished(web, url)
            idle(1)
        }
        // Before the stop, the session must already hold tabs and must not be marked as skipped.
        assertTrue(SettingsManager.hasTabsToRestore() && !SettingsManager.isTabRestoreSkipped())
        // Saves instance state between stop and destroy, the order the system uses when it ends a
        // screen.
        first.pause().stop().saveInstanceState(android.os.Bundle()).destroy()
    }

}
