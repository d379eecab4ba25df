/*
 * These Robolectric tests run the whole browser activity against a local HTTP server that serves
 * files from a stubs directory. Each test starts the app as a launcher start, points it at the
 * server through a system property and opens a tab. It then drives plugin installs, ad-block rules
 * and the plugin centre through real views and dialogs. A request is judged by calling the shadow
 * WebView client's shouldInterceptRequest with a hand-built request, and an empty response body
 * counts as blocked. Asynchronous work is waited out by polling with real sleeps and main-looper
 * idles. Setup and teardown reset the blocker singleton, the exception handler and the server
 * property so that no state carries over between tests.
 */
package com.zendarel.sharkbrowser.pluginmanagement

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.kyleduo.switchbutton.SwitchButton
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.PluginActivity
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.dialog.PluginGuideInstallDialog
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.fragment.AdBlockLibraysFragment
import com.zendarel.sharkbrowser.fragment.AdManagerFragment
import com.zendarel.sharkbrowser.fragment.JsExtendEditFragment
import com.zendarel.sharkbrowser.fragment.UserDefinedAdRuleNew
import com.zendarel.sharkbrowser.fragment.UserDefinedAdRules
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.manager.JieBaSegmenterManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.PluginInstaller
import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.widget.HomeMenuDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.ReplacementServer
import unnamed.QigsawInstaller
import java.io.File
import java.time.Duration

/** The plugin centre, the on-demand install, the ad-block plugin in a tab and the ad manager. */
@RunWith(RobolectricTestRunner::class)
class PluginsAndAdBlockTest {
    /**
     * Started fresh for each test. Its real port is read back only in startWithPage.
     */
    private lateinit var server: HttpServer
    private lateinit var activity: BrowserActivity

    @Before
    fun startServer() {
        // The blocker an earlier test loaded would outlive its app: each test installs its own.
        AdBlockManager::class.java.getDeclaredField("mAdBlocker").apply { isAccessible = true }.set(AdBlockManager, null)
        // Port 0 lets the system choose a free port.
        server = ReplacementServer.start(0, File("stubs/server/data"))
    }

    @After
    fun tearDown() {
        // Undoes the handler that openPluginCentre installs, so a later test does not just print
        // exceptions from other threads.
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Clearing the property keeps the next test's launch from reaching this server, which is
        // stopped on the next line.
        System.clearProperty("sharkbrowser.server")
        server.stop(0)
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs everything posted within that
     * span, delayed tasks included.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun await(done: () -> Boolean) {
        // There are at most 400 misses, each of 25 ms real time plus one second of looper time.
        // That is roughly 10 s real and 400 s simulated before the final assert fails. Once done()
        // holds, the rest of the loop passes at once.
        repeat(400) { if (!done()) { Thread.sleep(25); idle() } }
        assertTrue(done())
    }

    /** Launcher start as BrowserStartTest does, then [url] opens in a tab. */
    private fun startWithPage(url: String): KingWeb {
        // These two settings let the launch skip the privacy-policy and splash-guide screens and
        // go straight to the browser.
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        activity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        idle(5)
        // The server takes over once the home page is up (its weather is another area's).
        System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server.address.port}")
        activity.mSharkBrowser!!.openNewTab(url)
        idle(2)
        // The tab just opened is the active one.
        return activity.mTabManager.getActiveTab()!!.getKingWeb()!!
    }

    private fun request(web: KingWeb, url: String): WebResourceResponse? {
        // A sub-resource GET with no headers and no gesture, the same shape for every URL the
        // tests ask about.
        val asked = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(web.curWebView).webViewClient.shouldInterceptRequest(web.curWebView, asked)
    }

    /**
     * Blocked means a non-null response whose data stream has no bytes available. A null response,
     * or one with null data, counts as not blocked.
     */
    private fun blocked(web: KingWeb, url: String) = request(web, url)?.data?.available() == 0

    @Test
    fun adFoundWithoutThePluginOffersItAndTheInstalledPluginBlocksByTheServedList() {
        val web = startWithPage("https://example.org/a")
        // The start's own load of the missing plugin has turned ad blocking off.
        await { !SettingsManager.isAdBlockEnabled() }
        // With the plugin missing, the generic ad URL passes, but the second host still gets an
        // empty body.
        assertFalse(blocked(web, "https://ads.example/banner.js"))
        assertTrue(blocked(web, "https://rc79.cc/x.js"))
        idle()
        // After idling, the latest dialog must be the install guide. A different dialog on top
        // fails the cast.
        val guide = ShadowDialog.getLatestDialog() as PluginGuideInstallDialog
        guide.findViewById<View>(R.id.pluginGuideGoInstall).performClick()
        // The install counts as done once the element-hiding selectors include one from the served
        // list.
        await { AdBlockManager.getElementHidingSelectors().contains(".ad-banner") }
        assertTrue(PluginHelp.pluginIsInstalled(PluginEnum.ADBLOCKER))
        // The tab had not finished loading: the tip offers a refresh.
        await { ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.installedRefrashWeb) != null } }

        // The page starts loading again; its requests now go through the served rules.
        shadowOf(web.curWebView).webViewClient.onPageStarted(web.curWebView, "https://example.org/a", null)
        await { blocked(web, "https://ads.example/banner.js") }
        assertFalse(blocked(web, "https://example.org/app.js"))
        // A site on the asset's white list keeps its ads.
        KingWeb.getWebState(web).host = "alipay.com"
        assertFalse(blocked(web, "https://ads.example/banner.js"))

    }

    /** [url] in a tab, and the ad-block plugin installed as the install guide's button does. */
    private fun startWithAdBlocker(url: String): KingWeb {
        val web = startWithPage(url)
        // The same call the guide's button makes. The wait below needs both the setting on and the
        // served selectors loaded.
        PluginInstaller().pilotInstall(activity, PluginEnum.ADBLOCKER)
        await { SettingsManager.isAdBlockEnabled() && AdBlockManager.getElementHidingSelectors().isNotEmpty() }
        // Restarting the page makes its requests go through the rules that have just been loaded.
        shadowOf(web.curWebView).webViewClient.onPageStarted(web.curWebView, url, null)
        return web
    }

    /** The ad manager, and its [row] tapped. */
    private fun openAdManagerRow(row: Int) {
        // The fragment is added over the activity's content view, and the tapped row then opens
        // its own screen.
        addFragment(activity, android.R.id.content, AdManagerFragment())
        idle()
        activity.findViewById<View>(row).performClick()
        idle()
    }

    @Test
    fun userRuleAddedInTheAdManagerBlocksAtOnce() {
        val web = startWithAdBlocker("https://example.org/a")
        assertFalse(blocked(web, "https://tracker.example/t.js"))
        openAdManagerRow(R.id.ad_manager_user_rules)
        activity.supportFragmentManager.fragments.last { it is UserDefinedAdRules }.requireView().findViewById<View>(R.id.user_defined_ad_rules_new).performClick()
        idle()
        val new = activity.supportFragmentManager.fragments.last { it is UserDefinedAdRuleNew }.requireView()
        // A rule in filter syntax that matches that host and everything under it.
        new.findViewById<EditText>(R.id.user_defined_ad_rules_edit).setText("||tracker.example^")
        new.findViewById<View>(R.id.user_defined_ad_rules_new).performClick()
        // The rule takes effect on the open tab without a reload.
        await { blocked(web, "https://tracker.example/t.js") }
        assertFalse(blocked(web, "https://example.org/app.js"))
    }

    @Test
    fun onlyTheChosenFilterLibrariesBlock() {
        val web = startWithAdBlocker("https://example.org/a")
        assertTrue(blocked(web, "https://doubleclick.net/ad.js"))
        openAdManagerRow(R.id.ad_manager_libraries)
        // The libraries Chinese and CJXlist off, then back.
        fun switch(library: Int) = activity.findViewById<View>(library).findViewById<SwitchButton>(R.id.switchBtn)
        // Each click toggles its switch, so these two clicks turn both libraries off.
        switch(R.id.adBlockLibrary_Chinese).performClick()
        switch(R.id.adBlockLibrary_CJXlist).performClick()
        // Leaving the screen applies the choice, as the wait below shows.
        activity.onBackPressed()
        await { !blocked(web, "https://doubleclick.net/ad.js") && !blocked(web, "https://cjx-ads.example/a.js") }
        assertTrue(blocked(web, "https://ads.example/banner.js"))
        // Opened again and left untouched, the screen keeps the choice that its switches show.
        openAdManagerRow(R.id.ad_manager_libraries)
        assertFalse(switch(R.id.adBlockLibrary_Chinese).isChecked)
        activity.onBackPressed()
        idle()
        // The stored choice is a pipe-joined list of the three libraries still on, unchanged by
        // the visit that touched nothing.
        assertEquals("ADPlus|CJX_ANNOYANCE|XINGGS", SettingsManager.getString("key_user_select_ad_librays"))
        // Real time for any background rule reload to finish before checking that the library
        // stays off.
        Thread.sleep(500)
        assertFalse(blocked(web, "https://doubleclick.net/ad.js"))
        // The ad blocker off in 插件管理: the screen shows every library off, and left untouched keeps the choice.
        val centre = openPluginCentre().get()
        // Tab index 1 is the installed-plugins list.
        centre.findViewById<TabLayout>(R.id.pluginTabLayout).getTabAt(1)!!.view.performClick()
        idle()
        val installed = centre.findViewById<RecyclerView>(R.id.installedPluginList)
        // The ad blocker's row is found by its displayed name, not by its position.
        val adBlocker = (0 until installed.adapter!!.itemCount).map { installed.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.pluginName).text == "广告拦截" }.findViewById<SwitchButton>(R.id.pluginButton)
        // Turns the ad-blocker plugin off. The library screen opened next shows every switch off.
        adBlocker.performClick()
        openAdManagerRow(R.id.ad_manager_libraries)
        assertFalse(switch(R.id.adBlockLibrary_adblockplus).isChecked)
        activity.onBackPressed()
        idle()
        // Turning it back on brings back the earlier selection, not the all-off view that was
        // shown while it was disabled.
        adBlocker.performClick()
        assertEquals("ADPlus|CJX_ANNOYANCE|XINGGS", SettingsManager.getString("key_user_select_ad_librays"))
        await { blocked(web, "https://ads.example/banner.js") }
        Thread.sleep(500)
        assertFalse(blocked(web, "https://doubleclick.net/ad.js"))
    }

    /** The menu's tools, then the plugin centre. */
    private fun openPluginCentre(): ActivityController<PluginActivity> {
        activity.findViewById<View>(R.id.menuBox).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as HomeMenuDialog).findViewById<RecyclerView>(R.id.menuList)
            .findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.toolPluginCenter).performClick()
        // The rows' icon loader hands BitmapFactory a null stream for a missing icon, which
        // Android answers with null and Robolectric with an exception on the loader's thread.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        // The intent the tools row started is read from the shadow and built into a real
        // PluginActivity controller. Callers can then recreate it.
        return Robolectric.buildActivity(PluginActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    }

    @Test
    fun pluginCentreInstallsUsesAndUninstallsAndRefusesAModuleTheBuildLacks() {
        startWithPage("https://example.org/a")
        val centre = openPluginCentre().get()
        val list = centre.findViewById<RecyclerView>(R.id.list)
        // All six plugins must be listed before any row is clicked.
        await { list.adapter!!.itemCount == 6 }
        idle()
        fun install(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.pluginInstall).performClick()
        val state = centre.findViewById<TextView>(R.id.installStateText)

        // Row 1 is the segmentation plugin. Clicking the same row again at the end uninstalls it.
        install(1)
        await { state.text == "插件安装成功" }
        assertTrue(PluginHelp.pluginIsInstalled(PluginEnum.JIEBA))
        await { JieBaSegmenterManager.getDividedString("今天天气很好") != null }
        val words = JieBaSegmenterManager.getDividedString("今天天气很好")!!
        // The segmenter must split the sentence into more than one word, and the words must join
        // back into the input.
        assertTrue(words.size > 1 && words.joinToString("") == "今天天气很好")
        val installed = centre.findViewById<RecyclerView>(R.id.installedPluginList)
        idle()
        assertTrue((0 until installed.adapter!!.itemCount).any {
            installed.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.pluginName).text == "结巴分词"
        })

        // The speech plugin's classes are not in the build: the failure comes at once, not after the 10 s timeout.
        install(4)
        // Only 2 s of looper time, well under the 10 s timeout, so the failure text must come from
        // the immediate refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("插件安装失败", state.text)
        assertFalse(PluginHelp.pluginIsInstalled(PluginEnum.VOICE_SYNTHESIS))

        install(1)
        await { state.text == "插件卸载成功" }
        assertFalse(PluginHelp.pluginIsInstalled(PluginEnum.JIEBA))
    }

    @Test
    fun aNewPassiveScriptStaysPassiveWhenItsScreenIsRecreated() {
        startWithPage("https://example.org/a")
        val centre = openPluginCentre()
        centre.get().findViewById<View>(R.id.addJsExtend).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.addPassiveJsExtend).performClick()
        idle()
        centre.recreate()
        idle()
        val editor = centre.get().supportFragmentManager.fragments.last { it is JsExtendEditFragment }
        assertNotNull(editor.requireView().findViewById<EditText>(R.id.jsExtendMatchValue))
    }

    @Test
    fun anUninstallReportsItsSuccessAndNoLaterFailure() {
        val results = mutableListOf<Boolean>()
        // Every result the callback reports is collected, so a late second report would show up in
        // the list.
        QigsawInstaller().unInstallPlugin(RuntimeEnvironment.getApplication(), PluginEnum.JIEBA.model) { results += it }
        // Past the installer's 10 s timeout.
        idle(11)
        assertEquals(listOf(true), results)
    }

    @Test
    fun cancelInTheReaderInstallGuideEndsTheWait() {
        startWithPage("https://example.org/a")
        // As the file manager does for a local book while the reader plugin is missing.
        PluginInstaller().pilotInstall(activity, PluginEnum.READER)
        idle()
        (ShadowDialog.getLatestDialog() as CommonDialog).findViewById<View>(R.id.btn_cancel).performClick()
        idle()
        Thread.sleep(300)
        // No live thread may still have a frame whose class name contains showInstallPluginGuide.
        // Cancelling must end the wait.
        assertTrue(Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.contains("showInstallPluginGuide") } })
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow)
    }

    @Test
    fun adManagerOpensTheFilterLibrariesAndListsTheUsersRules() {
        startWithPage("https://example.org/a")
        // The rule file is written before the ad manager opens, so the rules screen loads it from
        // disk.
        File(PluginHelp.userDefinedRuleFile()).writeText("||tracker.example^\n")
        // The settings screen's row opens the ad manager this way.
        openAdManagerRow(R.id.ad_manager_libraries)
        assertNotNull(activity.supportFragmentManager.fragments.lastOrNull { it is AdBlockLibraysFragment })
        activity.findViewById<View>(R.id.ad_manager_user_rules).performClick()
        idle()
        val rules = activity.supportFragmentManager.fragments.last { it is UserDefinedAdRules }
        val list = rules.requireView().findViewById<RecyclerView>(R.id.user_defined_ad_rules)
        await { list.findViewHolderForAdapterPosition(0) != null }
        // The first row shows the rule line from the file as written, without the newline that
        // followed it.
        assertEquals("||tracker.example^", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.adUrlText).text)
    }
}
