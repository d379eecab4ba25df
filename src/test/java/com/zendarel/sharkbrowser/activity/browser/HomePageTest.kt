/*
 * Robolectric tests of the browser's home page: its grid of tiles, the settings switches that add
 * or hide tiles, wallpapers, night mode, the weather box, the news lists and the navigation site
 * adapter. Several tests start a ReplacementServer on the files under stubs/server/data and put
 * its address in the system property sharkbrowser.server; stopServer clears that property and
 * stops the server after each test. The tests share one database and one SettingsManager, so a
 * test that adds home bookmarks deletes them all at its end. The shared helpers quiet, idle, await
 * and tile keep the app's crash handler from ending the run, drive the main looper, poll for a
 * result and lay out the grid to find a tile by its label.
 */
package com.zendarel.sharkbrowser.activity.browser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.kyleduo.switchbutton.SwitchButton
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.LauncherStart
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookMarkEditActivity
import com.zendarel.sharkbrowser.activity.BookmarkAndWebHistoryActivity
import com.zendarel.sharkbrowser.activity.HomePageSettingActivity
import com.zendarel.sharkbrowser.activity.PreviousSettingActivity
import com.zendarel.sharkbrowser.adapter.HomeBookmarkAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.adapter.base.ExpandData
import com.zendarel.sharkbrowser.crash.CrashHandler
import com.zendarel.sharkbrowser.activity.NewsActivity
import com.zendarel.sharkbrowser.data.HomeBookmarkType
import com.zendarel.sharkbrowser.data.emus.HomePageMode
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import com.zendarel.sharkbrowser.db.bean.WebsiteBean
import com.zendarel.sharkbrowser.db.bean.WebsiteCategoryBean
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.fragment.HomeBgSettingFragment
import com.zendarel.sharkbrowser.fragment.NewsFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.home.WebsiteExpandAdapter
import com.zendarel.sharkbrowser.module.novelreader.BookmarkSync
import net.telsario.novelreader.factory.ChapterData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.ReplacementServer
import java.io.File
import java.time.Duration

/** The home page from the launcher start: most visited, novel bookmarks, settings, wallpaper; the news screen. */
@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    /**
     * Set only by the tests that start the replacement server, which is why stopServer checks
     * isInitialized first.
     */
    private lateinit var server: HttpServer

    @After
    fun stopServer() {
        System.clearProperty("sharkbrowser.server")
        if (::server.isInitialized) server.stop(0)
        // Drops whichever handler a test installed: the app's, quiet's printer or the news test's
        // collector.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    /**
     * Runs quiet first each time, because starting screens can set CrashHandler again.
     */
    private fun idle() { quiet(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The tiles' icons can't be fetched here, and Robolectric's BitmapFactory throws on the missing
     * stream where Android returns null; the app's crash handler would then end the test JVM.
     */
    private fun quiet() {
        // Swaps CrashHandler for a handler that only prints the stack trace, and leaves any other
        // handler in place.
        if (Thread.getDefaultUncaughtExceptionHandler() is CrashHandler) Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
    }

    /**
     * Polls up to 250 times, sleeping 20 ms and idling the looper whenever get() still returns
     * null, which is about 5 s of wall time. If the value never comes, get()!! throws and fails
     * the test.
     */
    private fun <T> await(get: () -> T?): T {
        repeat(250) { if (get() == null) { Thread.sleep(20); idle() } }
        return get()!!
    }

    private fun start(): BrowserActivity {
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        val activity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        // Fifty rounds of 100 ms give 5 s of looper time for the splash, with quiet called in
        // every round.
        repeat(50) { quiet(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        return activity
    }

    /** The home grid once it shows [name]. */
    private fun tile(activity: BrowserActivity, name: String): View = await {
        val grid = activity.browserHomePage.findViewById<RecyclerView>(R.id.homeBookmarkList)
        // A RecyclerView creates no child views until it has been measured and laid out, so the
        // grid is given a fixed 1080 by 2000 frame on every poll.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 2000)
        (0 until grid.childCount).map { grid.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.item_homebookmark_text)?.text == name }
    }

    /** Clicks the item that shows [label] under [root]. */
    private fun clickLabel(root: View, label: String) {
        // Searches depth-first for the first TextView whose text equals the label.
        fun find(v: View): View? = if (v is TextView && v.text == label) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The label must be present; the loop then climbs to the nearest ancestor that has a click
        // listener, because the text itself is often not the clickable view.
        var view = find(root)!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /**
     * Each settings row holds its own SwitchButton under the shared id switchBtn, so the row's id
     * is looked up first.
     */
    private fun switchOf(screen: android.app.Activity, box: Int) = screen.findViewById<View>(box).findViewById<SwitchButton>(R.id.switchBtn)

    /** The launcher start with the replacement server standing in for the app's servers. */
    private fun startWithServer(): BrowserActivity {
        // Port 0 lets the system pick a free port, and the chosen port then goes into the
        // property.
        server = ReplacementServer.start(0, File("stubs/server/data"))
        System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server.address.port}")
        return LauncherStart.browser()
    }

    /** A tile's menu, then its 编辑. */
    private fun editTile(activity: BrowserActivity, name: String) {
        tile(activity, name).performLongClick()
        // A long click opens the tile's popup menu; homeBkEdit is its edit item.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.homeBkEdit).performClick()
    }

    /** The home-page settings, opened by the server's feature tile's 编辑. */
    private fun homeSettings(activity: BrowserActivity): HomePageSettingActivity {
        editTile(activity, "网址导航")
        // Builds the settings screen from the intent the edit item started, as the system would.
        return Robolectric.buildActivity(HomePageSettingActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
    }

    /** 夜间模式 from the menu. */
    private fun switchNightMode(activity: BrowserActivity) {
        activity.findViewById<View>(R.id.menuBox).performClick()
        idle()
        clickLabel(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(R.string.nightMode))
        // Ten short sleep-and-idle rounds let the theme change reach every view.
        repeat(10) { Thread.sleep(20); idle() }
    }

    /** The menu's 工具箱, then 主页背景. */
    private fun openWallpaperSetting(activity: BrowserActivity) {
        activity.findViewById<View>(R.id.menuBox).performClick()
        idle()
        clickLabel(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(R.string.moreTool))
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.toolBackground).performClick()
        idle()
    }

    /** The wallpaper setting's [swatch] (bg_home_N), its dark switch if [dark], then 使用. */
    private fun chooseWallpaper(activity: BrowserActivity, swatch: Int, dark: Boolean = false) {
        openWallpaperSetting(activity)
        val list = activity.findViewById<RecyclerView>(R.id.costomBgSelect)
        // Finds the swatch's position in the adapter data and clicks the row at that position. For
        // example, if swatch 4 is at index 2, row 2 is clicked.
        LauncherStart.rows(list)[(list.adapter as CommonRecyclerAdapter<*>).datas.indexOf(swatch)].performClick()
        // The dark switch is clicked before 使用, so the choice is applied together with the swatch.
        if (dark) activity.findViewById<View>(R.id.costomBgIsDarkTheme).performClick()
        activity.findViewById<View>(R.id.useSelectBackground).performClick()
        idle()
    }

    private fun page(activity: BrowserActivity) = shadowOf(activity.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView)

    @Test
    fun aServerTileOnAFreshStartOpensATabWithItsPage() {
        val activity = startWithServer()
        // On a fresh start no tab exists until a tile is opened.
        assertNull(activity.mTabManager.getActiveTab())
        tile(activity, "百度").performClick()
        idle()
        assertEquals("https://m.baidu.com", page(activity).lastLoadedUrl)
        // goHome brings the home page back, so the weather box can be clicked.
        activity.mSharkBrowser!!.goHome()
        activity.browserHomePage.findViewById<View>(R.id.weatherBox).performClick()
        idle()
        assertEquals("http://m.iapple123.com/weather", page(activity).lastLoadedUrl)
    }

    @Test
    fun anEditedTileShowsItsNewName() {
        val activity = startWithServer()
        tile(activity, "知乎").performLongClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.homeBkEdit).performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(BookMarkEditActivity::class.java, asked.intent).setup().get()
        edit.findViewById<EditText>(R.id.bmName).setText("Zhihu")
        edit.findViewById<View>(R.id.saveCurrentData).performClick()
        shadowOf(activity).receiveResult(asked.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        // Finding the tile is the check here: await throws if no tile with the new name appears.
        tile(activity, "Zhihu")
    }

    @Test
    fun theWeatherBoxShowsTheServersTemperature() {
        val activity = startWithServer()
        val temperature = activity.browserHomePage.findViewById<TextView>(R.id.temperature)
        // Waits for the text because the weather answer comes from the server after the start.
        assertEquals("3°", await { temperature.text.toString().takeIf { it.isNotEmpty() } })
        assertEquals(View.VISIBLE, activity.browserHomePage.findViewById<View>(R.id.weatherBox).visibility)
    }

    @Test
    fun theMostVisitedSwitchTakesEffectAtOnce() {
        // One history row with a browse count, the source of the most-visited list.
        DBManager.daoSession!!.webHistoryBeanDao.insert(WebHistoryBean().apply {
            id = 7L; historicalID = "7"; title = "Gitee"; url = "https://gitee.com/"; browseNum = 12; action = "add"; browseDate = "2026-12-17 10:00:00.0000"
        })
        // Turned off before the start, so the box is hidden from the first layout.
        SettingsManager.setShowMostVisited(false)
        val activity = start()
        val box = activity.browserHomePage.findViewById<View>(R.id.commonHomeBookmarkBox)
        assertEquals(View.GONE, box.visibility)
        val settings = Robolectric.buildActivity(PreviousSettingActivity::class.java).setup().get()
        // The switch on another screen changes the running home page with no restart.
        switchOf(settings, R.id.mostVisitedSwitchBox).performClick()
        idle()
        assertEquals(View.VISIBLE, box.visibility)
        // The single history row gives the list one item.
        assertEquals(1, activity.browserHomePage.findViewById<RecyclerView>(R.id.commonHomeBookmarkList).adapter!!.itemCount)
        switchOf(settings, R.id.mostVisitedSwitchBox).performClick()
        idle()
        assertEquals(View.GONE, box.visibility)
    }

    @Test
    fun aChapterBookmarkAddsOneNovelTileAndOpensNoReader() {
        val activity = start()
        // What the reader's add-bookmark button stores and syncs.
        DBManager.daoSession!!.novelBookMarkBeanDao.insert(NovelBookMarkBean(null, "b1", "Sea Tales", "https://n.example/2", "Then it rained", 3, 1L, ""))
        // The same call the reader makes after saving a chapter bookmark.
        BookmarkSync().syncBookmark(false, ChapterData("b1", "https://n.example/2", null, null, "Chapter 2", "text"), "Sea Tales")
        idle()
        tile(activity, "Sea Tales")
        // Adding the tile opens no tab and no reader.
        assertNull(activity.mTabManager.getActiveTab())
        assertTrue(activity.supportFragmentManager.fragments.none { it is com.zendarel.sharkbrowser.module.novelreader.NovelReaderFragment })
    }

    @Test
    fun homeSettingsAddTheBookmarksTileThatOpensBookmarks() {
        val activity = start()
        val settings = Robolectric.buildActivity(HomePageSettingActivity::class.java).setup().get()
        switchOf(settings, R.id.showBMBox).performClick()
        // Two clicks leave the switch where it began; afterwards the bookmarks tile is expected on
        // the grid.
        switchOf(settings, R.id.showBMBox).performClick()
        idle()
        val bookmarks = tile(activity, settings.getString(R.string.homesetting_bookmark))
        bookmarks.performClick()
        // The bookmarks tile starts the bookmark and history screen for a result.
        assertEquals(BookmarkAndWebHistoryActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

    }

    @Test
    fun aPickedPhotoBecomesTheWallpaperOverAClearHomePage() {
        val activity = start()
        openWallpaperSetting(activity)
        activity.findViewById<View>(R.id.costomBgSelectFromPhoto).performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult
        // A cancelled pick stores no path, so the key stays empty.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertEquals("", SettingsManager.getString("key_uri_home_page_costom_bg"))
        val photo = File(activity.cacheDir, "photo.png")
        // Writes a 4 by 4 PNG for the picker to return.
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.findViewById<View>(R.id.costomBgSelectFromPhoto).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idle()
        activity.findViewById<View>(R.id.useSelectBackground).performClick()
        idle()
        assertEquals(HomeBgSettingFragment.customBgMode, BrowserHelper.getHomeBackgroundId())
        // The stored path names a file of the same length as the picked photo.
        assertEquals(photo.length(), File(SettingsManager.getString("key_uri_home_page_costom_bg")).length())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.homeBackground).visibility)
        // A transparent page background lets the wallpaper view behind it show through.
        assertEquals(Color.TRANSPARENT, (activity.findViewById<View>(R.id.homePageLayout).background as ColorDrawable).color)
    }

    @Test
    fun nightModeLightensTheTileLabelsAndTheBottomBar() {
        // The plain home page (another test of the class leaves a wallpaper's mode behind).
        BrowserHelper.setHomePageMode(HomePageMode.Default)
        val activity = startWithServer()
        fun color(id: Int) = activity.getColor(id)
        fun tileLabel() = tile(activity, "百度").findViewById<TextView>(R.id.item_homebookmark_text).currentTextColor
        // The menu button's second child is its text label.
        val menuLabel = (activity.findViewById<android.view.ViewGroup>(R.id.menuBox).getChildAt(1) as TextView)
        fun weather() = activity.browserHomePage.findViewById<TextView>(R.id.temperature).currentTextColor
        switchNightMode(activity)
        assertEquals(color(R.color.textNightBg), tileLabel())
        assertEquals(Color.parseColor("#666666"), weather())
        assertEquals(color(R.color.menu_btn_text_color_light), menuLabel.currentTextColor)
        // In night mode a colour filter is set on the web button's icon.
        assertTrue(activity.findViewById<android.widget.ImageView>(R.id.web).colorFilter != null)
        // On a page, too.
        tile(activity, "百度").performClick()
        // The tile opens a page, and the menu label has to keep its night colour there.
        repeat(10) { Thread.sleep(20); idle() }
        assertEquals(color(R.color.menu_btn_text_color_light), menuLabel.currentTextColor)
        // By day again the labels are dark.
        activity.mSharkBrowser!!.goHome()
        switchNightMode(activity)
        assertEquals(color(R.color.tabNoTextBgColor), tileLabel())
        assertEquals(color(R.color.weatherTextColor), weather())
        assertEquals(color(R.color.menu_btn_text_color_default), menuLabel.currentTextColor)
    }

    @Test
    fun byDayAgainAfterNightTheWallpaperShowsThroughTheHomePage() {
        quiet()
        val activity = LauncherStart.browser()
        // Swatch 4 with the dark switch off, then swatch 3 with it on. Switching night mode twice
        // brings each case back to day.
        for ((swatch, dark) in listOf(4 to false, 3 to true)) {
            chooseWallpaper(activity, swatch, dark)
            // Night mode is switched on and then off again.
            repeat(2) { switchNightMode(activity) }
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.homeBackground).visibility)
            assertEquals(Color.TRANSPARENT, (activity.findViewById<View>(R.id.homePageLayout).background as ColorDrawable).color)
        }
    }

    @Test
    fun aChosenWallpaperRecoloursTheWeatherAtOnce() {
        BrowserHelper.setHomePageMode(HomePageMode.Default)
        quiet()
        val activity = LauncherStart.browser()
        fun weather() = activity.browserHomePage.findViewById<TextView>(R.id.temperature).currentTextColor
        // On the dark swatch, light text; on a light one with the dark switch, dark text.
        chooseWallpaper(activity, 4)
        // Swatch 4 is a dark wallpaper, so the temperature is drawn in white.
        assertEquals(Color.WHITE, weather())
        chooseWallpaper(activity, 3, dark = true)
        assertEquals(activity.getColor(R.color.weatherTextColor), weather())
    }

    @Test
    fun aTileGoesIntoANewFolderWhoseTileListsIt() {
        server = ReplacementServer.start(0, File("stubs/server/data"))
        System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server.address.port}")
        quiet()
        val activity = LauncherStart.browser()
        tile(activity, "微博").performLongClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.homeBkFolder).performClick()
        idle()
        activity.findViewById<View>(R.id.home_folder_save).performClick()
        // Saving with an empty name shows this toast and saves no folder.
        assertEquals("请输入文件夹名称", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.editFolderName).setText("读物")
        activity.findViewById<View>(R.id.home_folder_save).performClick()
        idle()
        tile(activity, "读物").performClick()
        idle()
        // Clicking the folder's tile opens a popup that lists the tiles inside it.
        val folder = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.folder_list)
        assertEquals(listOf("微博"), (folder.adapter as HomeBookmarkAdapter).datas.map { it.serverName })
        // The tests of this class share one database: its tiles would take ids that another test inserts.
        DBManager.daoSession!!.homeBookmarkBeanDao.deleteAll()
    }

    @Test
    fun theSecondScreenSwitchTakesThePageAwayAndBackAndKeepsTheToolbar() {
        quiet()
        val activity = LauncherStart.browser()
        // The home page's pager is found by an id equal to the home page's hashCode.
        val pager = activity.browserHomePage.findViewById<ViewPager>(activity.browserHomePage.hashCode())
        // Two pages: the home page and the second screen.
        assertEquals(2, pager.adapter!!.count)
        val settings = Robolectric.buildActivity(HomePageSettingActivity::class.java, Intent(activity, HomePageSettingActivity::class.java)).setup().get()
        switchOf(settings, R.id.showSecondScreen).performClick()
        idle()
        // With the second screen off, the pager keeps only one page, and the bottom bar stays
        // visible.
        assertEquals(1, pager.adapter!!.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomBar).visibility)
        switchOf(settings, R.id.showSecondScreen).performClick()
        idle()
        // Moving to the second page must put its HomeScreenFragment on screen.
        pager.currentItem = 1
        idle()
        assertEquals(2, pager.adapter!!.count)
        assertTrue(activity.supportFragmentManager.fragments.any { it is com.zendarel.sharkbrowser.fragment.HomeScreenFragment && it.view?.parent != null })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomBar).visibility)
    }

    @Test
    fun addedShortcutAndNovelTilesAreOnTheGridAfterARestart() {
        val activity = startWithServer()
        val settings = homeSettings(activity)
        // Each switch is clicked twice, and afterwards the bookmarks and file manager tiles are
        // expected on the grid.
        repeat(2) { switchOf(settings, R.id.showBMBox).performClick(); switchOf(settings, R.id.showFileManagerBox).performClick() }
        idle()
        // 添加: a new bookmark saved to 主页书签.
        tile(activity, "添加").performClick()
        val edit = Robolectric.buildActivity(BookMarkEditActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        edit.findViewById<EditText>(R.id.bmName).setText("Gitee")
        edit.findViewById<EditText>(R.id.bmUrl).setText("https://gitee.com")
        // The folder list has to be laid out before clickLabel can find the 主页书签 row.
        clickLabel(edit.findViewById<RecyclerView>(R.id.folderList).also { LauncherStart.layout(it) }, "主页书签")
        edit.findViewById<View>(R.id.saveCurrentData).performClick()
        // A book's bookmark, added again, keeps its one tile.
        DBManager.daoSession!!.novelBookMarkBeanDao.insert(NovelBookMarkBean(null, "b2", "River Tales", "https://n.example/5", "It flowed", 5, 1L, ""))
        // The same bookmark is synced twice, and the book must still have only one tile.
        repeat(2) { BookmarkSync().syncBookmark(false, ChapterData("b2", "https://n.example/5", null, null, "Chapter 5", "text"), "River Tales"); idle() }
        val names = listOf(settings.getString(R.string.homesetting_bookmark), settings.getString(R.string.homesetting_filemanager), "Gitee", "River Tales")
        names.forEach { tile(activity, it) }

        quiet()
        // A new browser start reads the tiles back from the database.
        val again = LauncherStart.browser()
        names.forEach { tile(again, it) }
        val grid = again.browserHomePage.findViewById<RecyclerView>(R.id.homeBookmarkList)
        // Exactly one tile carries the book's id after the restart.
        assertEquals(1, (grid.adapter as HomeBookmarkAdapter).datas.count { it.bookId == "b2" })
        DBManager.daoSession!!.homeBookmarkBeanDao.deleteAll()
    }

    @Test
    fun aFeatureTilesEditOpensHomeSettingsAsAShortcutTilesDoes() {
        val activity = startWithServer()
        tile(activity, "网址导航").performLongClick()
        // Unlike a plain tile's menu, a feature tile's offers no folder.
        assertEquals(View.GONE, shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.homeBkFolder).visibility)
        val settings = homeSettings(activity)
        // Two clicks on the novel switch, after which its tile is expected on the grid.
        repeat(2) { switchOf(settings, R.id.showNovelBox).performClick() }
        idle()
        editTile(activity, settings.getString(R.string.homesetting_novel))
        // Editing the novel tile also opens the home settings screen.
        assertEquals(HomePageSettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        DBManager.daoSession!!.homeBookmarkBeanDao.deleteAll()
    }

    @Test
    fun theWebNavigationSwitchOffHoldsAcrossASyncAndARestartAndOnBringsTheTileBack() {
        val activity = startWithServer()
        val settings = homeSettings(activity)
        fun shown(a: BrowserActivity) = (a.browserHomePage.findViewById<RecyclerView>(R.id.homeBookmarkList).adapter as HomeBookmarkAdapter).datas.any { it.serverName == "网址导航" }
        // The query for the navigation tile's row, whose update time shows when the server's tiles
        // were last written.
        val row = DBManager.daoSession!!.homeBookmarkBeanDao.queryBuilder().where(HomeBookmarkBeanDao.Properties.ServerName.eq("网址导航"))
        /** [sync], then the looper until the server's tiles have been written again. */
        fun synced(sync: () -> BrowserActivity): BrowserActivity { val before = row.unique().updateTime; return sync().also { await<String> { row.unique().updateTime.takeIf { it != before } } } }
        // Off: the tile leaves the grid at once, and stays off across the second screen's sync and a restart.
        switchOf(settings, R.id.showWebNavigationBox).performClick()
        idle()
        assertFalse(shown(activity))
        // Turning on the second screen triggers a sync with the server.
        synced { switchOf(settings, R.id.showSecondScreen).performClick(); activity }
        assertFalse(shown(activity))
        quiet()
        // The restart syncs too; the switch must still keep the tile hidden.
        val again = synced { LauncherStart.browser() }
        assertFalse(shown(again))
        val settingsAgain = Robolectric.buildActivity(HomePageSettingActivity::class.java).setup().get()
        // The switch is clicked on a fresh settings screen to turn the tile back on.
        switchOf(settingsAgain, R.id.showWebNavigationBox).performClick()
        idle()
        tile(again, "网址导航")
        DBManager.daoSession!!.homeBookmarkBeanDao.deleteAll()
    }

    @Test
    fun eachNewsListTakesItsAnswerAndStopsItsSpinnerAndAnEmptyNextPageKeepsItsRows() {
        val errors = mutableListOf<Throwable>()
        // Errors are collected instead of crashing the run, and the last assertion checks that
        // there were none.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        server = ReplacementServer.start(0, File("stubs/server/data"))
        System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server.address.port}")
        val news = Robolectric.buildActivity(NewsActivity::class.java).setup().get()
        val lists = await {
            // Waits for all three category lists to have views and for none of them to be
            // refreshing.
            news.supportFragmentManager.fragments.filterIsInstance<NewsFragment>().filter { it.view != null }.takeIf { all ->
                all.size == 3 && all.none { it.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing } }
        }
        fun rows(fragment: NewsFragment) = fragment.requireView().findViewById<RecyclerView>(R.id.commonList).adapter!!.itemCount
        // The server's answers give three rows for recommend, two for tech and one for sports.
        assertEquals(mapOf("recommend" to 3, "tech" to 2, "sports" to 1), lists.associate { it.categoryName to rows(it) })
        // Dragged up at its end, the list asks for the next page: that answer, empty, is cached and the rows stay.
        val list = lists.first { it.categoryName == "recommend" }.requireView().findViewById<RecyclerView>(R.id.commonList)
        LauncherStart.layout(list)
        // A drag from y 900 up to 300 at x 500, with events 500 ms apart, pulls the list past its
        // end.
        listOf(MotionEvent.ACTION_DOWN to 900f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)
            .forEachIndexed { i, (action, y) -> list.dispatchTouchEvent(MotionEvent.obtain(0, i * 500L, action, 500f, y, 0)) }
        // Twenty-five rounds give the next-page request time to be answered.
        repeat(25) { Thread.sleep(20); idle() }
        // The empty next page is what gets cached for the category.
        assertEquals(0, SettingsManager.getNewsCache("recommend")!!.newsList.size)
        // The three rows already shown are kept.
        assertEquals(3, rows(lists.first { it.categoryName == "recommend" }))
        assertEquals(emptyList<Throwable>(), errors)
    }

    /** The navigation's expandable list: groups of categories, each child a row of sites. */
    private fun websiteAdapter(activity: Activity): WebsiteExpandAdapter {
        fun site(name: String) = WebsiteBean().apply { webName = name }
        fun category(name: String, vararg rows: List<WebsiteBean>) = ExpandData(WebsiteCategoryBean().apply { categoryName = name }, rows.toList())
        // 新闻 has two child rows, [新浪, 网易] and [搜狐], and 小说 has none.
        return WebsiteExpandAdapter(activity, listOf(category("新闻", listOf(site("新浪"), site("网易")), listOf(site("搜狐"))), category("小说")))
    }

    @Test
    fun aRecycledSiteRowShowsTheSitesOfItsNewChild() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = websiteAdapter(activity)
        val list = ExpandableListView(activity)
        // The first child row holds two site views and is then passed back as the view to reuse.
        val row = adapter.getChildView(0, 0, false, null, list)
        val recycled = adapter.getChildView(0, 1, true, row, list) as LinearLayout
        // Reused for the second child, the row holds only 搜狐, with no view left over from the
        // first row.
        assertEquals(listOf("搜狐"), (0 until recycled.childCount).map { (recycled.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun aRecycledCategoryHeaderShowsItsNewCategory() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = websiteAdapter(activity)
        val list = ExpandableListView(activity)
        val header = adapter.getGroupView(0, false, null, list)
        // The header reused for group 1 shows that group's name.
        assertEquals("小说", adapter.getGroupView(1, false, header, list)!!.findViewById<TextView>(R.id.webSiteGroupName).text.toString())
    }
}
