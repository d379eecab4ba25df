/*
 * Drives the search screen from a freshly started BrowserActivity. Each case taps the home page,
 * reads the intent the browser started for a result and builds SearchActivity from it. It then
 * types into the box and reads back the address that Go puts in the result intent's url extra.
 * Settings, permissions and database rows are set before the browser is built, so they are in
 * place when it starts.
 */
package com.zendarel.sharkbrowser.activity

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.adapter.SearchKeywordAndHistoryAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

/** The search screen's jobs, each from the launcher start and the home page's search box. */
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

    @After
    fun dropCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    /**
     * idleFor also advances the looper clock by [seconds], so tasks posted with a delay up to then
     * run as well.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun start(intent: Intent? = null): BrowserActivity {
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        // Permissions are granted before the activity exists; RECORD_AUDIO is among them for the
        // speech test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO)
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        idle(5)
        return browser
    }

    /** The search screen that the browser asked for, after a tap on the home page's search box. */
    private fun openSearch(browser: BrowserActivity, tap: Boolean = true): SearchActivity {
        // tap = false is for callers that already made the browser ask for the screen, as the
        // speech test does.
        if (tap) browser.browserHomePage.findViewById<View>(R.id.searchInputBgBox).performClick()
        val intent = shadowOf(browser).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
    }

    /** Typed at the cursor, as the keyboard does. */
    private fun SearchActivity.type(text: String) {
        // Editing the Editable, not calling setText, adds to what is already there; idle then runs
        // the work the change posted.
        findViewById<EditText>(R.id.searchInput).text!!.append(text)
        idle()
    }

    /** A history row of [title] and [url], then the search screen with [typed] in its box. */
    private fun searchAfterAVisit(title: String, url: String, typed: String): SearchActivity {
        DBManager.daoSession!!.webHistoryBeanDao.insert(WebHistoryBean().apply {
            this.title = title; this.url = url; browseDate = "2024-01-01"; browseNum = 3
        })
        return openSearch(start()).apply { type(typed) }
    }

    /** Go on the keyboard; the address that the screen hands back to the browser. */
    private fun SearchActivity.go(): String? {
        findViewById<EditText>(R.id.searchInput).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // Null when Go set no result or no url extra, as for a blank box.
        return shadowOf(this).resultIntent?.getStringExtra("url")
    }

    @Test
    fun keywordSearchOnAFreshInstallUsesTheDefaultEngineAndEncodesTheWords() {
        val browser = start()
        val search = openSearch(browser)
        search.type("tom & jerry #1")
        // The words are form-encoded: each space becomes +, & becomes %26 and # becomes %23, so
        // "tom & jerry #1" is sent as tom+%26+jerry+%231.
        assertEquals("https://m.baidu.com/s?from=&word=tom+%26+jerry+%231", search.go())
        // A blank box is no search: Go only closes the screen.
        val again = openSearch(browser)
        again.type("  ")
        assertEquals(null, again.go())
        assertTrue(again.isFinishing)
    }

    @Test
    fun goAfterAnAddressWasCompletedFromHistoryOpensThatAddress() {
        val search = searchAfterAVisit("Gitee码云", "https://www.gitee.com/", "g")
        assertEquals("gitee.com-Gitee码云", search.findViewById<EditText>(R.id.searchInput).text.toString())
        // Go opens the row's full address, not the completed text in the box.
        assertEquals("https://www.gitee.com/", search.go())
    }

    @Test
    fun theArrowOfAHistoryRowWhoseAddressHasALonePercentPutsTheAddressInTheBox() {
        // The address ends in a % with no two hex digits after it, and the arrow must still put it
        // in the box unchanged.
        val search = searchAfterAVisit("Pct", "https://www.pct.example/?off=50%", "pct")
        val list = search.findViewById<RecyclerView>(R.id.hotSearchList)
        com.zendarel.sharkbrowser.LauncherStart.rows(list).first().findViewById<View>(R.id.iv_gotoBtn).performClick()
        idle()
        assertEquals("https://www.pct.example/?off=50%", search.findViewById<EditText>(R.id.searchInput).text.toString())
    }

    @Test
    fun cuttingASelectedWordKeepsTheRestOfTheBox() {
        val search = openSearch(start())
        search.type("tom and jerry")
        val input = search.findViewById<com.zendarel.sharkbrowser.widget.SearchEditText>(R.id.searchInput)
        // Indexes 4 to 8 select "and " in "tom and jerry".
        input.setSelection(4, 8)
        // The floating action mode uses the view's own selection callback, so the cut item goes
        // through the widget's handler.
        val mode = input.startActionMode(input.customSelectionActionModeCallback, android.view.ActionMode.TYPE_FLOATING)!!
        mode.menu.performIdentifierAction(R.id.action_cut, 0)
        idle()
        // Cutting "and " leaves "tom " joined to "jerry".
        assertEquals("tom jerry", input.text.toString())
        val clipboard = search.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("and ", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aCopiedLinkIsOfferedOnTopOfTheSearchHistoryOnce() {
        val browser = start()
        val clipboard = browser.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://copied.example/page"))
        val search = openSearch(browser)
        val list = search.findViewById<RecyclerView>(R.id.historySearchList)
        // The list fills asynchronously; this polls up to 50 times, 20 ms apart, and stops
        // sleeping once data has arrived.
        repeat(50) { if ((list.adapter as SearchKeywordAndHistoryAdapter).datas.isEmpty()) { Thread.sleep(20); idle() } }
        // The list is measured and laid out at 1080 by 1920 by hand so a view holder exists for
        // position 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals("https://copied.example/page",
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.cp_titleView).text.toString())
    }

    @Test
    fun spokenWordsAreSearchedWhenGoIsPressed() {
        val browser = start()
        // The speech button itself leads to the search screen, so openSearch is later called with
        // tap = false.
        browser.browserHomePage.findViewById<View>(R.id.homeSpeechSearch).performClick()
        idle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("天气"))
        })
        idle(2)
        val search = openSearch(browser, tap = false)
        assertEquals("天气", search.findViewById<EditText>(R.id.searchInput).text.toString())
        // Each of the two characters is three bytes in UTF-8, so the word becomes six %-escapes.
        assertEquals("https://m.baidu.com/s?from=&word=%E5%A4%A9%E6%B0%94", search.go())
    }

    @Test
    fun textSentFromAnotherAppIsSearchedInATabAndTheBrowserStays() {
        // The intent carries text as another app hands it over through ACTION_PROCESS_TEXT; the
        // browser must search it in a tab rather than finish.
        val browser = start(Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "weather"))
        idle(2)
        assertFalse(browser.isFinishing)
        assertEquals("https://m.baidu.com/s?from=&word=weather",
            shadowOf(browser.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView).lastLoadedUrl)
    }

    @Test
    fun longPressOnTheHomeEngineIconSwitchesTheEngine() {
        val browser = start()
        browser.browserHomePage.findViewById<View>(R.id.homeSearch).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.seSougou).performClick()
        // Idle, sleep, then idle again lets work done off the main thread post back and run.
        idle(); Thread.sleep(200); idle()
        // {keyword} is replaced by the words and {key} by nothing, so "cat" gives keyword=cat&bid=
        // below.
        assertEquals("https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}", SettingsManager.searchEngineUrl)
        // createdFromResId tells which drawable resource the icon was last set from.
        assertEquals(R.drawable.icon_se_sougou,
            shadowOf(browser.browserHomePage.findViewById<ImageView>(R.id.homeSearch).drawable).createdFromResId)
        val search = openSearch(browser)
        search.type("cat")
        assertEquals("https://wap.sogou.com/web/sl?keyword=cat&bid=", search.go())
    }

    @Test
    fun matchingBookmarksAreSuggestedOnlyWhileTheSettingIsOn() {
        DBManager.daoSession!!.bookmarkBeanDao.insert(BookmarkBean().apply {
            title = "gitbook"; url = "https://www.gitbook.example/"; saveDate = "1"; isFolder = false
        })
        val browser = start()
        val search = openSearch(browser)
        search.type("gitb")
        // "gitb" matches the inserted bookmark's title, so the suggestion box shows.
        assertEquals(View.VISIBLE, search.findViewById<LinearLayout>(R.id.bookmarkAndHistoryBox).visibility)

        // The switch writes SettingsManager at once, so the search screen opened next sees the
        // setting off.
        val settings = Robolectric.buildActivity(PreviousSettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.bookmarkAndHistoryRelevanceBox).findViewById<SwitchButton>(R.id.switchBtn).performClick()
        assertFalse(SettingsManager.isBookmarkRelevanceEnabled())
        val off = openSearch(browser)
        off.type("gitb")
        assertEquals(View.GONE, off.findViewById<LinearLayout>(R.id.bookmarkAndHistoryBox).visibility)
    }
}
