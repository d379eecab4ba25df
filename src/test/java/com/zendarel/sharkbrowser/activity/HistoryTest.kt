/*
 * Exercises browsing history from a launcher start. Each child screen is reached by reading the
 * intent the browser started for a result, building that activity from it, and handing its result
 * back with receiveResult. No page loads, so each visit ends by calling the WebView's title
 * callback and answering its pending script by hand. Results are read straight from the DAO
 * session in DBManager and from SettingsManager, so tests see each other's effects only through
 * what they write there.
 */
package com.zendarel.sharkbrowser.activity

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.LauncherStart
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Browsing history from the launcher start: visits counted, auto-clear, rows added to bookmarks. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    @After
    fun dropCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): BrowserActivity = LauncherStart.browser()

    /** Types [url] in the search screen opened from the home page, then the page's title arrives. */
    private fun visit(activity: BrowserActivity, url: String, title: String) {
        // The tap does not start SearchActivity under Robolectric; it only records the intent,
        // which is read back here and used to build the screen.
        activity.browserHomePage.findViewById<View>(R.id.searchInputBgBox).performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult
        val search = Robolectric.buildActivity(SearchActivity::class.java, asked.intent).setup().get()
        search.findViewById<EditText>(R.id.searchInput).setText(url)
        idle()
        search.findViewById<EditText>(R.id.searchInput).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The search screen's result code and intent are passed back as if it had finished, so the
        // browser acts on the address it returned.
        shadowOf(activity).receiveResult(asked.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        titleArrives(activity, title)
    }

    /** Opens the newest history row again, from the history page. */
    private fun revisit(activity: BrowserActivity, title: String) {
        activity.findViewById<View>(R.id.previousBox).performLongClick()
        val asked = shadowOf(activity).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(BookmarkAndWebHistoryActivity::class.java, asked.intent).setup().get()
        idle()
        // Clicking the newest row sets the history screen's result, which the next line returns to
        // the browser.
        screen.findViewById<RecyclerView>(R.id.commonList).findViewHolderForLayoutPosition(0)!!.itemView.performClick()
        shadowOf(activity).receiveResult(asked.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        titleArrives(activity, title)
    }

    /** The page's title arrives (its favicon script answers), then back to the home page. */
    private fun titleArrives(activity: BrowserActivity, title: String) {
        idle()
        val web = activity.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView
        // Robolectric loads no page, so the chrome client's title callback is called here by hand.
        shadowOf(web).webChromeClient.onReceivedTitle(web, title)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        idle()
        activity.onBackPressed()
        idle()
    }

    /**
     * System.nanoTime gives each built row a different id, so two rows made in one test do not
     * clash; historicalID holds the same number as text.
     */
    private fun history(title: String, url: String) = WebHistoryBean().apply {
        id = System.nanoTime(); historicalID = id.toString(); this.title = title; this.url = url; browseNum = 1; action = "add"
        browseDate = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(java.util.Date())
    }

    /** Opens the history page as a long press on the back button does. */
    private fun openHistory(activity: BrowserActivity): BookmarkAndWebHistoryActivity {
        activity.findViewById<View>(R.id.previousBox).performLongClick()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(BookmarkAndWebHistoryActivity::class.java, intent).setup().get()
        idle()
        return screen
    }

    @Test
    fun visitsToOnePageAreCountedOnOneRowAndFillMostVisited() {
        val activity = start()
        visit(activity, "https://gitee.com/", "Gitee")
        revisit(activity, "Gitee")
        val dao = DBManager.daoSession!!.webHistoryBeanDao
        // single fails if the revisit added a second row for the same address instead of counting
        // on the first.
        val row = dao.loadAll().single { it.url == "https://gitee.com/" }
        assertEquals(2, row.browseNum)

        // Seven visits later the tenth one puts the page among the home page's most visited.
        val common = activity.browserHomePage.findViewById<RecyclerView>(R.id.commonHomeBookmarkList)
        assertEquals(0, common.adapter!!.itemCount)
        // The count jumps straight to 9, so one revisit brings it to 10 without seven more
        // revisits.
        dao.update(row.apply { browseNum = 9 })
        revisit(activity, "Gitee")
        // detachAll empties the DAO's cache of loaded rows, so loadAll reads the count the app
        // stored, not the object updated above.
        assertEquals(10, dao.apply { detachAll() }.loadAll().single { it.url == "https://gitee.com/" }.browseNum)
        assertEquals(1, common.adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.browserHomePage.findViewById<View>(R.id.commonHomeBookmarkBox).visibility)
    }

    @Test
    fun autoClearIsSwitchedOnInHoursAndClearsAtALaterStart() {
        DBManager.daoSession!!.webHistoryBeanDao.insert(history("Gitee", "https://gitee.com/"))
        val screen = openHistory(start())
        val button = screen.findViewById<View>(R.id.button_auto_clear)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // This control starts the interval picker while auto-clear is off and stops auto-clear
        // while it is on, as its later uses show; picker keeps the second dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.timingRefreshCloseStopRefresh).performClick()
        val picker = ShadowDialog.getLatestDialog()
        picker.findViewById<View>(R.id.timingTimeStart).performClick()
        assertEquals("请选择时间", ShadowToast.getTextOfLatestToast())
        // Child 0 of the interval list stores 1 under the auto-clear key once Start is tapped.
        picker.findViewById<ViewGroup>(R.id.timingTimes).getChildAt(0).performClick()
        picker.findViewById<View>(R.id.timingTimeStart).performClick()
        assertEquals(1, SettingsManager.getInt("key_history_auto_clear_time"))

        // Stopped, the button stays and switches it on again.
        button.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.timingRefreshCloseStopRefresh).performClick()
        assertEquals(0, SettingsManager.getInt("key_history_auto_clear_time"))
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.timingRefreshCloseStopRefresh).performClick()
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.timingTimes).getChildAt(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.timingTimeStart).performClick()
        assertEquals(1, SettingsManager.getInt("key_history_auto_clear_time"))

        // An hour's interval: half an hour later the history stays, two hours later it is gone.
        fun restartAfter(minutes: Long): Int {
            // Puts the last-clear time [minutes] in the past, so 30 gives now minus 1,800,000 ms,
            // then starts the browser again and counts the rows left.
            SettingsManager.put("key_clear_history_last_time", System.currentTimeMillis() - minutes * 60 * 1000)
            start()
            // The sleep leaves time for clearing work that may run off the main thread before idle
            // runs what it posts back.
            Thread.sleep(500)
            idle()
            return DBManager.daoSession!!.webHistoryBeanDao.loadAll().size
        }
        // The 30-minute start must come first, since the 120-minute one empties the table.
        assertTrue(restartAfter(30) > 0)
        assertEquals(0, restartAfter(120))
    }

    @Test
    fun twoRowsWithOneTitleBecomeTwoBookmarks() {
        // Two rows share one title but differ in address, so each add must make its own bookmark
        // rather than merge them by title.
        val dao = DBManager.daoSession!!.webHistoryBeanDao
        dao.insert(history("Docs", "https://a.example/docs"))
        dao.insert(history("Docs", "https://b.example/docs"))
        val screen = openHistory(start())
        val list = screen.findViewById<RecyclerView>(R.id.commonList)
        // Each row's menu, 操作, then [item].
        fun addEach(item: Int) = (0..1).forEach { position ->
            list.findViewHolderForLayoutPosition(position)!!.itemView.findViewById<View>(R.id.historyMore).performClick()
            // The row menu is a PopupWindow, so it is found through the application shadow; both
            // taps then go to its content view.
            val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            menu.findViewById<View>(R.id.operateHistory).performClick()
            menu.findViewById<View>(item).performClick()
            idle()
        }
        addEach(R.id.add2ListBookmark)
        // The /docs filter ignores other bookmarks in the table, and sorting removes any
        // dependence on the order rows were added.
        val urls = DBManager.daoSession!!.bookmarkBeanDao.loadAll().mapNotNull { it.url }.filter { it.endsWith("/docs") }
        assertEquals(listOf("https://a.example/docs", "https://b.example/docs"), urls.sorted())
        // Added to the home page, too, they become two tiles.
        addEach(R.id.add2HomeBookmark)
        val tiles = DBManager.daoSession!!.homeBookmarkBeanDao.loadAll().mapNotNull { it.serverUrl }.filter { it.endsWith("/docs") }
        assertEquals(listOf("https://a.example/docs", "https://b.example/docs"), tiles.sorted())
    }
}
