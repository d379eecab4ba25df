/*
 * Starts the browser in Robolectric with its start-up prompts answered, opens the main menu, picks
 * an entry by label and follows each started intent into a built activity. The tests chain these
 * steps, then check that a settings screen was reached or that a change landed in SettingsManager
 * or in the open tab's web view. Work posted to the main looper runs only when the tests call idle
 * or idleFor, so each click is followed by one before its result is read.
 */
package com.zendarel.sharkbrowser.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebView
import java.util.WeakHashMap
import org.robolectric.shadows.ShadowCookieManager
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.fragment.AdManagerFragment
import com.zendarel.sharkbrowser.fragment.SiteAdFragment
import com.zendarel.sharkbrowser.fragment.TagSettingFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/**
 * Runs the tasks already due on the main looper without moving its clock; tasks posted with a
 * delay stay queued until idleFor passes their time.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The launcher start of BrowserStartTest: agreement accepted, permissions granted, splash gone. */
internal fun launch(): ActivityController<BrowserActivity> {
    SettingsManager.put("key_privacypolicy", true)
    SettingsManager.put("key_splash_animation_guide", false)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
    )
    val controller = Robolectric.buildActivity(BrowserActivity::class.java).setup()
    // Moves the looper clock five seconds ahead, so work that the start posted with a delay of up
    // to five seconds has run before the controller is returned.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    return controller
}

/** Opens the main menu from the bottom bar and taps the view that [pick] finds in it. */
internal fun menu(activity: BrowserActivity, pick: (Dialog) -> View) {
    activity.findViewById<View>(R.id.menuBox).performClick()
    idle()
    // The idle before this lets the menu dialog be shown, so the latest dialog is the menu; the
    // idle after it runs what the tapped entry posts.
    pick(ShadowDialog.getLatestDialog()).performClick()
    idle()
}

/** The menu's item labelled [label]. */
internal fun menuItem(activity: BrowserActivity, label: String) = menu(activity) { dialog ->
    val list = dialog.findViewById<RecyclerView>(R.id.menuList)
    // A RecyclerView makes its rows only in layout, so the list is measured 1080 pixels wide and
    // at most 1920 high and laid out at that size; otherwise childCount is 0 and first throws
    // NoSuchElementException.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
    list.layout(0, 0, 1080, list.measuredHeight)
    (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.menuText).text == label }
}

/** Builds the activity that [from] started last, which must be a [cls]. */
internal fun <T : Activity> next(from: Activity, cls: Class<T>): T {
    // Reading nextStartedActivity takes the intent off the shadow's queue, so each call sees the
    // next start; if nothing was started, the non-null declaration fails at once.
    val started: Intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, started.component!!.className)
    return Robolectric.buildActivity(cls, started).setup().get()
}

/** Waits, the main looper running, until [get] answers. */
internal fun <T> await(get: () -> T?): T {
    // Makes up to 250 tries with a 20 ms sleep and an idle between them, about five seconds of
    // real time; if the answer is still null after that, the !! throws and fails the test.
    repeat(250) { if (get() == null) { Thread.sleep(20); idle() } }
    return get()!!
}

@RunWith(RobolectricTestRunner::class)
class SettingsMenuTest {

    private val pcUa = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36"

    /**
     * The default handler is process-wide, so it is cleared after each test and none is left for
     * the next.
     */
    @After
    fun dropCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    private fun openSettings(activity: BrowserActivity): PreviousSettingActivity {
        menuItem(activity, "设置")
        return next(activity, PreviousSettingActivity::class.java)
    }

    @Test
    fun theMenusSettingsReachEveryScreenAndHoldTheSwitches() {
        val settings = openSettings(launch().get())
        val screens = mapOf(
            R.id.webSettingBox to WebSettingActivity::class.java, R.id.playerSettingBox to PlayerSetActivity::class.java,
            R.id.seCheckBox to SeCheckActivity::class.java, R.id.elasticSearchBox to ElasticSearchActivity::class.java,
            R.id.adNetworkBox to ADNetworkChoseActivity::class.java, R.id.aboutUsBox to AboutUsActivity::class.java
        )
        // Each click is checked before the next one, and reading the intent removes it, so every
        // row is matched against its own start.
        for ((row, screen) in screens) {
            settings.findViewById<View>(row).performClick()
            assertEquals(screen.name, shadowOf(settings).nextStartedActivity.component!!.className)
        }
        // This row and the ad manager row add fragments to the settings screen instead of starting
        // screens; the idle lets the transaction run, so fragments.last() is the new one.
        settings.findViewById<View>(R.id.tagSettingBox).performClick()
        idle()
        assertTrue(settings.supportFragmentManager.fragments.last() is TagSettingFragment)
        settings.onBackPressed()
        settings.findViewById<View>(R.id.adManagerBox).performClick()
        idle()
        assertTrue(settings.supportFragmentManager.fragments.last() is AdManagerFragment)
        // The switches are on the same screen and store their state.
        settings.findViewById<View>(R.id.searchMostVisited).findViewById<SwitchButton>(R.id.switchBtn).isChecked = false
        // With true as the default, the check passes only if the switch actually stored false, not
        // if the key was never written.
        assertFalse(SettingsManager.getBoolean("key_search_most_visited", true))
    }

    @Test
    fun theAdWhiteListStaysWhenItsScreenIsRecreated() {
        val activity = launch().get()
        menuItem(activity, "设置")
        // Built through a controller instead of next, because recreate is a controller call and
        // next returns only the activity.
        val settings = Robolectric.buildActivity(PreviousSettingActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        settings.get().findViewById<View>(R.id.adManagerBox).performClick()
        idle()
        settings.get().findViewById<View>(R.id.ad_manager_white_list).performClick()
        idle()
        // recreate replaces the activity with a new one built from saved state, so finding the
        // SiteAdFragment below shows that the open white list survived.
        settings.recreate()
        idle()
        val site = settings.get().supportFragmentManager.fragments.last { it is SiteAdFragment }
        assertEquals("网站白名单", site.requireView().findViewById<TextView>(R.id.webAdManagerTitle).text)
    }

    @Test
    fun theChosenBrowserIdentityReachesThePageAndNewTabs() {
        val activity = launch().get()
        activity.mSharkBrowser!!.openNewTab("https://m.example.org/a")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        menuItem(activity, "电脑端")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uaPc).performClick()
        idle()
        val web = activity.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView
        assertEquals(pcUa, web.settings.userAgentString)
        assertEquals("https://www.example.org/a", shadowOf(web).lastLoadedUrl)
        // An identifier edited in the settings goes to a new tab as it is.
        SettingsManager.put("key_ua_setting_pc_identify", "Desk/2.0")
        activity.mSharkBrowser!!.openNewTab("https://example.org/b")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Desk/2.0", activity.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView.settings.userAgentString)
    }

    @Test
    fun theFontSizeSetInWebSettingsReachesThePage() {
        val controller = launch()
        val activity = controller.get()
        activity.mSharkBrowser!!.openNewTab("https://example.org/a")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val web = next(openSettings(activity).also { it.findViewById<View>(R.id.webSettingBox).performClick() }, WebSettingActivity::class.java)
        web.findViewById<View>(R.id.textSizeBox).performClick()
        val fontSize = next(web, FontSizeSetActivity::class.java)
        // Setting progress in code still calls the seek bar's change listener; progress 10 is
        // expected to end as a text zoom of 150 on the page.
        fontSize.findViewById<SeekBar>(R.id.fontSizeBar).progress = 10
        // Pausing and then resuming the browser stands for a return to it from the settings
        // screens, after which the zoom is read.
        controller.pause().resume()
        assertEquals(150, activity.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView.settings.textZoom)
    }

    @Test
    fun blockingThirdPartyCookiesReachesTheOpenPage() {
        // Robolectric's cookie manager drops the third-party choice; this one keeps it for each web view.
        val kept = WeakHashMap<WebView, Boolean>()
        // Replaces the static instance held by ShadowCookieManager through reflection, before
        // launch, so every web view the browser creates meets this subclass.
        ShadowCookieManager::class.java.getDeclaredField("cookieManager").apply { isAccessible = true }.set(null, object : RoboCookieManager() {
            override fun setAcceptThirdPartyCookies(webview: WebView, accept: Boolean) { kept[webview] = accept }
            // A web view with no recorded choice answers false, so the first check can pass only
            // if the browser set true for the page.
            override fun acceptThirdPartyCookies(webview: WebView) = kept[webview] ?: false
        })
        val controller = launch()
        val activity = controller.get()
        activity.mSharkBrowser!!.openNewTab("https://example.org/a")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val web = activity.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView
        val cookies = CookieManager.getInstance()
        assertTrue(cookies.acceptThirdPartyCookies(web))
        val switch = openSettings(activity).findViewById<View>(R.id.interceptTreadCookies).findViewById<SwitchButton>(R.id.switchBtn)
        // Each click flips the switch, and the open page is expected to hold the new value once
        // the browser has paused and resumed.
        switch.performClick()
        controller.pause().resume()
        assertFalse(cookies.acceptThirdPartyCookies(web))
        switch.performClick()
        controller.pause().resume()
        assertTrue(cookies.acceptThirdPartyCookies(web))
    }

    @Test
    fun deletingTheEngineInUseFallsBackToBaidu() {
        val settings = openSettings(launch().get())
        settings.findViewById<View>(R.id.elasticSearchBox).performClick()
        val engines = next(settings, ElasticSearchActivity::class.java)
        // The user-added list may fill only after background work, so await polls until its second
        // row exists; tapping that row makes its engine the current one.
        await { engines.findViewById<ViewGroup>(R.id.userAddSeList).getChildAt(1) }.performClick()
        assertEquals("https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}", SettingsManager.searchEngineUrl)
        // Deleting the current engine through its row's delete button makes the stored address
        // fall back, leaving three engines.
        engines.findViewById<ViewGroup>(R.id.defaultSeList).getChildAt(1).findViewById<View>(R.id.sliding_menu_delete).performClick()
        assertEquals("https://m.baidu.com/s?from={key}&word={keyword}", SettingsManager.searchEngineUrl)
        assertEquals(3, SettingsManager.getSearchEngines().size)
    }

    @Test
    fun anEngineAddedFromTheSearchScreenCanBeChosenThere() {
        val activity = launch().get()
        activity.browserHomePage.findViewById<View>(R.id.searchInputBgBox).performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult
        val search = Robolectric.buildActivity(SearchActivity::class.java, asked.intent).setup().get()
        idle()
        search.findViewById<View>(R.id.shortcutSe).performClick()
        // The engine shortcut shows a popup menu; its last item is the add entry, and that item's
        // listener is called through the shadow instead of by a tap.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val add = menu.menu.getItem(menu.menu.size() - 1)
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(add)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.seName).setText("Mine")
        // An address without the %@ placeholder is refused and nothing is saved.
        dialog.findViewById<EditText>(R.id.seUrl).setText("https://mine.example/s?q=")
        dialog.findViewById<View>(R.id.searchEngineEditSave).performClick()
        // The dialog still being open after the save click is what the check reads as the refusal.
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.seUrl).setText("https://mine.example/s?q=%@")
        dialog.findViewById<View>(R.id.searchEngineEditSave).performClick()
        idle()
        search.findViewById<View>(R.id.shortcutSe).performClick()
        val again = ShadowPopupMenu.getLatestPopupMenu()
        val mine = (0 until again.menu.size()).map { again.menu.getItem(it) }.first { it.title == "Mine" }
        shadowOf(again).onMenuItemClickListener.onMenuItemClick(mine)
        // The template is stored as typed, with %@ still in place.
        assertEquals("https://mine.example/s?q=%@", SettingsManager.searchEngineUrl)
    }
}
