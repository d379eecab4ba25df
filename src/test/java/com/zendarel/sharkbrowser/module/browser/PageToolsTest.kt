/*
 * Runs the browser's page tools end to end. BrowserActivity starts as a launcher would and a page
 * opens in a tab. Each tool is reached through the main menu and its more-tools sheet, and tests
 * check the scripts sent to the WebView, dialogs, settings and database rows. ScriptsShadow
 * replaces the WebView shadow and keeps every evaluateJavascript call with its callback, so a test
 * can feed the page's reply back by hand. Tests that need the network start a replacement HTTP
 * server and point the app at it after startup. tearDown resets that, the eye-protection mode and
 * the uncaught-exception handler.
 */
package com.zendarel.sharkbrowser.module.browser

import android.Manifest
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.LauncherStart
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.PreviousSettingActivity
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.activity.menuItem
import com.zendarel.sharkbrowser.activity.next
import com.zendarel.sharkbrowser.data.PictureInfo
import com.zendarel.sharkbrowser.data.emus.ProtectEyeEmum
import com.zendarel.sharkbrowser.data.emus.WebUA
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.dialog.ResourceProbeDialog
import com.zendarel.sharkbrowser.fragment.WebSettingFragment
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.module.PluginInstaller
import com.zendarel.sharkbrowser.module.picturemode.ViewPictureActivity
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.manager.JsManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import com.zendarel.sharkbrowser.module.webwidget.KingWebHelper
import com.zendarel.sharkbrowser.widget.HomeMenuDialog
import com.zendarel.sharkbrowser.widget.ShareDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import server.ReplacementServer
import java.io.File
import java.time.Duration

/** The main menu's share and the "more tools" sheet's page tools, on a page open in a tab. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageToolsTest.ScriptsShadow::class])
class PageToolsTest {

    /** Keeps every script a page is given (Robolectric's own shadow keeps the last). */
    @Implements(WebView::class)
    class ScriptsShadow : ShadowWebView() {
        /**
         * Every script passed in, in call order, so tests can check both presence and order.
         */
        val scripts = mutableListOf<String>()
        /**
         * The callback for each script text; a later call with the same text replaces the earlier
         * one.
         */
        val callbacks = mutableMapOf<String, ValueCallback<String>?>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            callbacks[script] = callback
            // Still calls the base shadow so its own bookkeeping keeps working.
            super.evaluateJavascript(script, callback)
        }
    }

    private lateinit var activity: BrowserActivity
    /**
     * Null unless a test starts a server, and tearDown stops it only then.
     */
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null)
        // The mode is set through KingWebHelper rather than on one tab, so resetting it keeps one
        // test's tint out of the next.
        KingWebHelper.setProtectEyeMode(ProtectEyeEmum.DEFAULT)
        System.clearProperty("sharkbrowser.server")
        server?.stop(0)
    }

    /**
     * Advances the paused main looper by simulated time, one second by default, running every
     * callback that falls due.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Launcher start as BrowserStartTest does, then [url] opens in a tab. */
    private fun startWithPage(url: String): KingWeb {
        // These two settings are preset before the activity starts, so startup does not stop on
        // the screens they control.
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        activity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        // Five simulated seconds let startup work posted to the looper finish before a tab is
        // opened.
        idle(5)
        activity.mSharkBrowser!!.openNewTab(url)
        idle(2)
        // Fails fast if there is no active tab or it has no KingWeb.
        return activity.mTabManager.getActiveTab()!!.getKingWeb()!!
    }

    private fun menu(): HomeMenuDialog {
        activity.findViewById<View>(R.id.menuBox).performClick()
        idle()
        // The menu is a dialog, so the latest dialog shown is the menu.
        return ShadowDialog.getLatestDialog() as HomeMenuDialog
    }

    /** Main menu, 更多工具, then the tool [id]. */
    private fun tool(id: Int) {
        // Position 8 of the menu list is the more-tools entry; findViewHolderForAdapterPosition
        // returns null for a row not laid out, and the !! then fails the test.
        menu().findViewById<RecyclerView>(R.id.menuList).findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        idle()
        // The tool id is looked up in the sheet that just opened.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Reaches the shadow of the tab's current WebView to read its script log.
     */
    private fun scripts(web: KingWeb) = Shadow.extract<ScriptsShadow>(web.curWebView).scripts

    private fun await(done: () -> Boolean) {
        // Up to 250 rounds of 20 ms real sleep plus one simulated looper second each, then
        // asserts.
        repeat(250) { if (!done()) { Thread.sleep(20); idle() } }
        assertTrue(done())
    }

    @Test
    fun translateGivesThePageTheTranslatorBeforeCallingIt() {
        val web = startWithPage("https://example.org/en")
        tool(R.id.toolTranslate)
        val translator = scripts(web).indexOf(JsManager.mGoogleTranslation)
        assertTrue(translator >= 0)
        // The translator script must be sent before the first call for zh-CN. If that call never
        // came, indexOfFirst gives −1 and the comparison fails.
        assertTrue(translator < scripts(web).indexOfFirst { it.contains("translationWithLanguage('zh-CN')") })
    }

    @Test
    fun resourceProbeListsEachResourceThePageLoadedOnce() {
        val web = startWithPage("https://example.org/a")
        val view = web.curWebView
        // Loading the same resource twice must still leave a single entry in the probe.
        shadowOf(view).webViewClient.onLoadResource(view, "https://example.org/app.js")
        shadowOf(view).webViewClient.onLoadResource(view, "https://example.org/app.js")
        await { KingWeb.getWebState(web).loadedResource.isNotEmpty() }
        // A short real-time pause after the first entry lets any further processing land, so a
        // duplicate would show in the count.
        Thread.sleep(100)
        tool(R.id.toolResourceProbe)
        val probe = ShadowDialog.getLatestDialog() as ResourceProbeDialog
        assertEquals(1, probe.findViewById<RecyclerView>(R.id.openList)!!.adapter!!.itemCount)
    }

    @Test
    fun resourceProbeShowsTheResourceAddressDecoded() {
        val web = startWithPage("https://example.org/a")
        val view = web.curWebView
        // A percent-encoded path, which the probe must show decoded.
        shadowOf(view).webViewClient.onLoadResource(view, "https://example.org/%E6%96%87%E4%BB%B6.js")
        await { KingWeb.getWebState(web).loadedResource.isNotEmpty() }
        tool(R.id.toolResourceProbe)
        val probe = ShadowDialog.getLatestDialog() as ResourceProbeDialog
        val row = LauncherStart.rows(probe.findViewById(R.id.openList)!!).single()
        assertEquals("https://example.org/文件.js", row.findViewById<TextView>(R.id.url).text.toString())
    }

    @Test
    fun eyeProtectionTintsThisPageAndThoseThatLoadLater() {
        val web = startWithPage("https://example.org/a")
        tool(R.id.toolProtectEye)
        // The colour swatches are children in enum order, so the GREEN ordinal selects its swatch.
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.colorSelectBox).getChildAt(ProtectEyeEmum.GREEN.ordinal).performClick()
        // The current page gets a script carrying the green background colour at once.
        assertTrue(scripts(web).last().contains(ProtectEyeEmum.GREEN.bgColor))

        activity.mSharkBrowser!!.openNewTab("https://example.org/b")
        idle(2)
        val next = activity.mTabManager.getActiveTab()!!.getKingWeb()!!
        // A load finishing in a tab opened afterwards must get the tint too.
        shadowOf(next.curWebView).webViewClient.onPageFinished(next.curWebView, "https://example.org/b")
        assertTrue(scripts(next).any { it.contains(ProtectEyeEmum.GREEN.bgColor) })
    }

    @Test
    fun shareFromTheMainMenuOpensTheShareSheet() {
        startWithPage("https://example.org/a")
        menu().findViewById<View>(R.id.menuShare).performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog() is ShareDialog)
    }

    @Test
    fun pictureModeAndNoImageMode() {
        val web = startWithPage("https://example.org/a")
        tool(R.id.toolPictureMode)
        // Picture mode asks the page for its pictures with this call.
        assertTrue(scripts(web).contains("getWebPagePictures()"))

        tool(R.id.toolNoImage)
        // No-image mode sets both the global setting and the current WebView's network-image
        // block; a second tap clears both.
        assertTrue(SettingsManager.isNoImageMode() && web.curWebView.settings.blockNetworkImage)
        tool(R.id.toolNoImage)
        assertFalse(SettingsManager.isNoImageMode() || web.curWebView.settings.blockNetworkImage)
    }

    @Test
    fun aTappedInlinePictureOpensTheViewerOnItsFirstPicture() {
        startWithPage("https://example.org/a")
        // An inline picture, which the viewer leaves out, among the page's linked ones.
        val inline = "data:image/png;base64,iVBORw0KGgo="
        // The tapped picture is the inline one. Leaving it out of the list leaves two linked
        // pictures, and the viewer opens on the first, so it shows "1/2".
        val info = PictureInfo(inline, listOf(inline, "https://example.org/1.png", "https://example.org/2.png"))
        val viewer = Robolectric.buildActivity(ViewPictureActivity::class.java,
            Intent(activity, ViewPictureActivity::class.java).putExtra("key_picture_info", info)).setup().get()
        assertEquals("1/2", viewer.findViewById<TextView>(R.id.curPhoto).text.toString())
        // Share is only clicked: the test passes as long as the click does not throw.
        viewer.findViewById<View>(R.id.pictureShare).performClick()
    }

    @Test
    fun pageOnTheLauncherAndItsSiteSettings() {
        val web = startWithPage("https://m.example.org/a")
        // Add to launcher requests a pinned shortcut whose intent data is the page address.
        tool(R.id.toolAddToLauncher)
        val pinned = activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts
        assertEquals("https://m.example.org/a", pinned.single().intent!!.dataString)

        // 禁用JS on this site: its pages load without scripts, another site's with them.
        tool(R.id.toolWebSetting)
        val settings = activity.supportFragmentManager.fragments.last { it is WebSettingFragment }
        // Item 2 of the site settings carries the JavaScript switch.
        settings.requireView().findViewById<LinearLayout>(R.id.webSettingItemContainer).getChildAt(2)
            .findViewById<View>(R.id.webSettingSwitchBtn).performClick()
        // The page open is on m.example.org while the check uses example.org, so the switch has to
        // apply to the site without the m. prefix.
        await { !KingWebHelper.jsExtendEnableForUserSetting("https://example.org/b") }
        val view = web.curWebView
        // Starting a load runs the client's per-site setup, which turns JavaScript on or off for
        // that URL.
        shadowOf(view).webViewClient.onPageStarted(view, "https://example.org/b", null)
        assertFalse(view.settings.javaScriptEnabled)
        shadowOf(view).webViewClient.onPageStarted(view, "https://example.com/", null)
        assertTrue(view.settings.javaScriptEnabled)
    }

    @Test
    fun siteUserAgentAppliesToThatSitesPages() {
        val web = startWithPage("https://m.example.org/a")
        tool(R.id.toolWebSetting)
        val settings = activity.supportFragmentManager.fragments.last { it is WebSettingFragment }
        // Item 0 opens the user-agent chooser dialog.
        settings.requireView().findViewById<LinearLayout>(R.id.webSettingItemContainer).getChildAt(0).performClick()
        // The labels are dark on the white dialog.
        assertEquals(0xff333333.toInt(), ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.uaSelectIphone).currentTextColor)
        ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.uaSelectIphone).performClick()
        // The iPhone agent string that pages of this site are expected to get.
        val iphone = KingWebHelper.getUA(WebUA.iPhone.showName)
        await { KingWebHelper.getWebUAFromUserSetting("https://example.org/b") == WebUA.iPhone.showName }
        val view = web.curWebView
        shadowOf(view).webViewClient.onPageStarted(view, "https://example.org/b", null)
        assertEquals(iphone, view.settings.userAgentString)
        shadowOf(view).webViewClient.onPageStarted(view, "https://example.com/", null)
        // A page on another site keeps a different agent.
        assertNotEquals(iphone, view.settings.userAgentString)
    }

    /** 设置, then its ad manager's row [id]. */
    private fun adManager(id: Int): PreviousSettingActivity {
        menuItem(activity, "设置")
        val settings = next(activity, PreviousSettingActivity::class.java)
        settings.findViewById<View>(R.id.adManagerBox).performClick()
        idle()
        settings.findViewById<View>(id).performClick()
        idle()
        return settings
    }

    @Test
    fun siteLetThroughInItsSettingsIsOnTheAdManagersWhiteList() {
        startWithPage("https://m.example.org/a")
        tool(R.id.toolWebSetting)
        val site = activity.supportFragmentManager.fragments.last { it is WebSettingFragment }.requireView()
        // Item 1 is the switch that lets the site's ads through, and finishing the settings saves
        // it.
        site.findViewById<LinearLayout>(R.id.webSettingItemContainer).getChildAt(1).findViewById<View>(R.id.webSettingSwitchBtn).performClick()
        site.findViewById<View>(R.id.webSettingFinish).performClick()
        idle()
        // The white list then holds only the site's row, under the domain without the m. prefix.
        val row = LauncherStart.rows(adManager(R.id.ad_manager_white_list).findViewById(R.id.webAdManagerView)).single()
        assertEquals("example.org", row.findViewById<TextView>(R.id.domain).text)
        // Its delete blocks the site's ads again.
        row.findViewById<View>(R.id.delete).performClick()
        assertTrue(KingWebHelper.adBlockEnableForUserSetting("https://example.org/b"))
    }

    @Test
    fun adMarkedByHandAndTheSiteReported() {
        val web = startWithPage("https://example.org/a")
        // Started after the page has loaded, so only later requests go to this server.
        server = ReplacementServer.start(0, File("stubs/server/data"))
        System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server!!.address.port}")
        tool(R.id.toolMarkAd)
        // Marking begins by running the element selector in the page.
        assertTrue(scripts(web).contains("window.AdSelect.selectAdElement()"))
        // The marking bar is a popup window, and Robolectric keeps the latest one shown.
        val bar = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        bar.findViewById<View>(R.id.markAdDone).performClick()
        // The page answers with the tapped element: it is hidden, stored for the site, and the block animation ends in 拦截成功.
        Shadow.extract<ScriptsShadow>(web.curWebView).callbacks["window.AdSelect.getSelectAdElement()"]!!
            .onReceiveValue(""""{\"tag\":\"DIV\",\"src\":\"https://ads.example/b.png\"}"""")
        assertTrue(scripts(web).contains("window.AdSelect.completeAdSelect()"))
        // completeAdSelect hands the element to the page's adBlocker bridge.
        markAd(web, """{"tag":"DIV","src":"https://ads.example/b.png"}""")
        // Waits for both the bar's success text and a stored record.
        await { bar.findViewById<TextView>(R.id.blockedAdText).text == "拦截成功" && DBManager.daoSession!!.webAdBeanDao.count() > 0 }
        assertEquals("https://ads.example/b.png", DBManager.daoSession!!.webAdBeanDao.loadAll().single { it.domain == "example.org" }.src)

        tool(R.id.toolReportAd)
        // Reporting sends the site to the server, and success is shown as a toast.
        await { ShadowToast.getTextOfLatestToast() == "反馈成功" }
    }

    private fun markAd(web: KingWeb, element: String) {
        // A page start for the same URL runs first, so the client's page-start work is done before
        // the bridge registered as adBlocker is called.
        shadowOf(web.curWebView).webViewClient.onPageStarted(web.curWebView, "https://example.org/a", null)
        (shadowOf(web.curWebView).getJavascriptInterface("adBlocker") as KingWeb.WebAdBlocker).markAd(element)
    }

    @Test
    fun adMarkedByHandIsStoredOnceSoTheAdManagerDeletesIt() {
        val web = startWithPage("https://example.org/a")
        // With the ad blocker on, as its install guide's button turns it on.
        PluginInstaller().pilotInstall(activity, PluginEnum.ADBLOCKER)
        // Waits until the install has actually turned the blocker on.
        await { SettingsManager.isAdBlockEnabled() }
        tool(R.id.toolMarkAd)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.markAdDone).performClick()
        val element = """{"tag":"IMG","src":"https://ads.example/c.png"}"""
        // Gson encodes the element JSON as a quoted string, the same form as the hand-written
        // reply in the previous test.
        Shadow.extract<ScriptsShadow>(web.curWebView).callbacks["window.AdSelect.getSelectAdElement()"]!!.onReceiveValue(Gson().toJson(element))
        markAd(web, element)
        val other = "https://ads.example/d.png"
        // The first element now arrives both as the page's reply and through the bridge, then a
        // second element follows; the await expects two records, so a repeated element is stored
        // once.
        markAd(web, """{"tag":"IMG","src":"$other"}""")
        await { DBManager.daoSession!!.webAdBeanDao.count() == 2L && AdBlockManager.blocks(other, "example.org") }
        // 设置, the ad manager, its blocked sites, the site, then each element's delete.
        val list = adManager(R.id.ad_manager_block_list).findViewById<RecyclerView>(R.id.webAdManagerView)
        // The block list holds one row, the site; clicking it lists that site's elements, whose
        // domain field shows each element's src.
        LauncherStart.rows(list).single().performClick()
        fun delete(src: String) = LauncherStart.rows(list).first { it.findViewById<TextView>(R.id.domain).text == src }.findViewById<View>(R.id.delete).performClick()
        delete("https://ads.example/c.png")
        // The blocker lets the deleted one's picture load at once; the other stays blocked.
        await { !AdBlockManager.blocks("https://ads.example/c.png", "example.org") && AdBlockManager.blocks(other, "example.org") }
        delete(other)
        // Deleting the last element leaves no records in the table.
        assertEquals(0, DBManager.daoSession!!.webAdBeanDao.count())
        // The site's next load hides nothing.
        shadowOf(web.curWebView).webViewClient.onPageFinished(web.curWebView, "https://example.org/a")
        // The real sleep and the looper idle give any auto-block work time to run before checking
        // that none was sent.
        Thread.sleep(300)
        idle()
        assertFalse(scripts(web).any { it.startsWith("autoBlockUserAd") })
    }

    @Test
    fun timedRefreshReloadsUntilItsPanelStopsIt() {
        val web = startWithPage("https://example.org/a")
        // Counts reload calls the shadow has recorded on the tab's WebView.
        fun reloads() = shadowOf(web.curWebView).reloadInvocations
        // Picks a time icon by position in timingTimes and starts the refresh.
        fun pick(icon: Int) = ShadowDialog.getLatestDialog().run {
            findViewById<ViewGroup>(R.id.timingTimes).getChildAt(icon).performClick()
            findViewById<View>(R.id.timingTimeStart).performClick()
        }
        tool(R.id.toolTimingRefresh)
        pick(1)
        idle(11)
        assertEquals(2, reloads())

        // The overlay's panel: change the time to 1 s, then stop.
        fun panel(): android.app.Dialog {
            (activity.findViewById<View>(R.id.auto_refresh_timing_progress).parent as View).performClick()
            return ShadowDialog.getLatestDialog()
        }
        // While refresh runs, the panel's first button carries the modify-time label.
        assertEquals(activity.getString(R.string.timingRefreshModifyTime), panel().findViewById<TextView>(R.id.timingRefreshCloseModifyTime).text)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.timingRefreshCloseModifyTime).performClick()
        pick(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        // At 1 s, 3.5 simulated seconds add three reloads: 2 + 3 = 5.
        assertEquals(5, reloads())
        val stop = panel().findViewById<TextView>(R.id.timingRefreshCloseStopRefresh)
        assertEquals(activity.getString(R.string.timingRefreshStop), stop.text)
        stop.performClick()
        idle(5)
        // No reload happens in the five seconds after stopping.
        assertEquals(5, reloads())
        // Stopping removes the progress overlay from the activity.
        assertEquals(null, activity.findViewById<View>(R.id.auto_refresh_timing_progress))
    }

    @Test
    fun timedRefreshToolWhileItRunsOffersItsStop() {
        val web = startWithPage("https://example.org/a")
        tool(R.id.toolTimingRefresh)
        // 开始 with no time picked is refused.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.timingTimeStart).performClick()
        // The refused start leaves the same dialog open, and the next block reuses it.
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast())
        ShadowDialog.getLatestDialog().run {
            findViewById<ViewGroup>(R.id.timingTimes).getChildAt(1).performClick()
            findViewById<View>(R.id.timingTimeStart).performClick()
        }
        idle(6)
        assertEquals(1, shadowOf(web.curWebView).reloadInvocations)
        // 定时刷新 again: the running refresh's panel, whose 停止刷新 ends it.
        tool(R.id.toolTimingRefresh)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.timingRefreshCloseStopRefresh).performClick()
        // The count when stopped; eleven more seconds must not add to it.
        val stopped = shadowOf(web.curWebView).reloadInvocations
        idle(11)
        assertEquals(stopped, shadowOf(web.curWebView).reloadInvocations)
    }
}
