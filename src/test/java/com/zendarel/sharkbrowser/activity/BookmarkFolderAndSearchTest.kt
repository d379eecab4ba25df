/*
 * Tests the bookmark folder editor, the two search engine screens, the history search fragment and
 * the search suggestion adapter. Before each test, a greenDAO session on search-test.db, opened
 * through KingDbOpenHelper, is installed in DBManager. After each test the session is cleared and
 * the helper closed, so the screens built in a test read and write that database. Rows are seeded
 * with DaoHelper, screens are built with Robolectric and driven by clicks and text changes, and
 * the outcome is read from the DAO, the views and the activity result.
 */
package com.zendarel.sharkbrowser.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.SearchKeywordAndHistoryAdapter
import com.zendarel.sharkbrowser.data.SearchEngine
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.DaoHelper
import com.zendarel.sharkbrowser.db.KingDbOpenHelper
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.SearchBean
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.DaoMaster
import com.zendarel.sharkbrowser.fragment.WebHistorySearchFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookmarkFolderAndSearchTest {
    private lateinit var helper: KingDbOpenHelper

    @Before
    fun openDatabase() {
        helper = KingDbOpenHelper(RuntimeEnvironment.getApplication(), "search-test.db")
        DBManager.setDaoSession(DaoMaster(helper.writableDb).newSession())
    }

    @After
    fun closeDatabase() {
        // The session is dropped before the helper closes, so DBManager never hands out a DAO over
        // a closed database.
        DBManager.setDaoSession(null)
        helper.close()
    }

    private fun folder(title: String) = BookmarkBean().apply {
        this.title = title; url = ""; isFolder = true; userWebID = title; saveDate = "1"
    }

    /**
     * The extras block fills the launch intent: type 0 with an empty id is used for a new folder,
     * and type 1 with a row id for a rename.
     */
    private fun folderActivity(extras: Intent.() -> Unit) = Robolectric.buildActivity(
        NewAndEditFolderActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), NewAndEditFolderActivity::class.java).apply(extras)
    ).setup().get()

    @Test
    fun newFolderTakesTheNextNumberAmongSameNamedFoldersOfItsLevel() {
        val dao = DBManager.daoSession!!.bookmarkBeanDao
        DaoHelper.save(dao, folder("新建文件夹"))
        DaoHelper.save(dao, folder("新建文件夹(2)"))

        // With 新建文件夹 and 新建文件夹(2) already stored at the same level, saving the default name must
        // give 新建文件夹(3).
        val activity = folderActivity { putExtra("type", 0); putExtra("id", "") }
        activity.findViewById<View>(R.id.saveCurrentFolder).performClick()

        // single fails unless exactly one row has that title, so a second save under the same name
        // would show here too.
        val created = DaoHelper.queryByColumn(dao, BookmarkBeanDao.Properties.Title.columnName, "新建文件夹(3)").single()
        assertEquals(true, created.isFolder)
        assertEquals("add", created.action)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // A created folder reports type 1 in the result, while a rename reports 0, as the next
        // test checks.
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra("type", -1))
    }

    @Test
    fun renamedFolderIsMarkedEditedAndReportedAsAnEdit() {
        val dao = DBManager.daoSession!!.bookmarkBeanDao
        val old = folder("旧名称").also { DaoHelper.save(dao, it) }

        val activity = folderActivity { putExtra("type", 1); putExtra("id", old.id) }
        assertEquals("旧名称", activity.findViewById<EditText>(R.id.editFolderName).text.toString())
        activity.findViewById<EditText>(R.id.editFolderName).setText("工作")
        activity.findViewById<View>(R.id.saveCurrentFolder).performClick()

        // Clearing the session empties greenDAO's entity cache, so load reads the saved row from
        // the database instead of returning a cached object.
        DBManager.daoSession!!.clear()
        with(dao.load(old.id)) {
            assertEquals("工作", title)
            assertEquals("edit", action)
        }
        assertEquals(0, shadowOf(activity).resultIntent.getIntExtra("type", -1))
    }

    @Test
    fun chosenSearchEngineIsStoredAndHighlighted() {
        val activity = Robolectric.buildActivity(SeCheckActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.se_sougouBox).performClick()

        assertEquals("https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}", SettingsManager.searchEngineUrl)
        assertEquals(ContextCompat.getColor(activity, R.color.mainColor),
            activity.findViewById<TextView>(R.id.se_sougouText).currentTextColor)
        assertEquals(ContextCompat.getColor(activity, R.color.tabNoTextBgColor),
            activity.findViewById<TextView>(R.id.se_baiduText).currentTextColor)
    }

    @Test
    fun switchingOffTheEngineInUseFallsBackToBaidu() {
        // A user-added, enabled engine is saved and made the one in use before the screen opens,
        // so switching it off has to choose another engine.
        val mine = SearchEngine("1", "https://search.example/?q=%@", "Mine", "", true)
        SettingsManager.saveSearchEngine(mine)
        SettingsManager.searchEngineUrl = mine.url

        val activity = Robolectric.buildActivity(ElasticSearchActivity::class.java).setup().get()
        val engines = activity.findViewById<LinearLayout>(R.id.defaultSeList)
        // The lists are filled off the main thread, then posted back to it.
        repeat(50) {
            // Up to 50 rounds of a 20 ms sleep and a main-looper idle, about a second in all, stop
            // once the list has a row.
            if (engines.childCount == 0) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        }
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.userAddSeList).childCount)
        // The only row of defaultSeList belongs to the saved engine; unchecking it must put the
        // built-in default URL in use, mark the engine disabled and drop its row from
        // userAddSeList.
        engines.getChildAt(0).findViewById<SwitchButton>(R.id.switchBtn).isChecked = false

        assertEquals("https://m.baidu.com/s?from={key}&word={keyword}", SettingsManager.searchEngineUrl)
        assertEquals(false, SettingsManager.getSearchEngines().single().enable)
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.userAddSeList).childCount)

        // The engine now switched off has no row to pick; deleting it still removes it.
        engines.getChildAt(0).findViewById<View>(R.id.sliding_menu_delete).performClick()
        assertEquals(0, engines.childCount)
        assertTrue(SettingsManager.getSearchEngines().isEmpty())
    }

    @Test
    fun historySearchListsTitlesHoldingTheKeyword() {
        val dao = DBManager.daoSession!!.webHistoryBeanDao
        // The two titles are stored with different dates, and only one of them holds the keyword.
        DaoHelper.insert(dao, WebHistoryBean().apply { title = "天气预报"; url = "https://a.example/"; browseDate = "2024-01-02" })
        DaoHelper.insert(dao, WebHistoryBean().apply { title = "新闻"; url = "https://b.example/"; browseDate = "2024-01-01" })
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its views exist when the next line looks
        // them up.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, WebHistorySearchFragment()).commitNow()

        activity.findViewById<EditText>(R.id.searchInput).setText("天气")
        assertEquals("搜索结果(1)", activity.findViewById<TextView>(R.id.searchResult).text.toString())
        // A keyword of two spaces must count zero rather than match every title.
        activity.findViewById<EditText>(R.id.searchInput).setText("  ")
        assertTrue(activity.findViewById<TextView>(R.id.searchResult).text.endsWith("(0)"))
    }

    @Test
    fun searchRowsAreKeywordClipboardLinkOrSiteAndTheArrowFillsTheBox() {
        val context = RuntimeEnvironment.getApplication()
        val rows = mutableListOf(
            SearchBean().apply { keyword = "%E5%A4%A9%E6%B0%94"; url = "" },
            SearchBean().apply { keyword = context.getString(R.string.copyLinkPromptMessage); url = "https://copied.example/" },
            SearchBean().apply { keyword = "Site"; url = "https://site.example/a%20b" })
        // The three rows are a keyword with no url, a row whose keyword is the copy-link prompt,
        // and a titled site; each is read through the view ids of a different row layout.
        val adapter = SearchKeywordAndHistoryAdapter(context, rows, -1002)
        val filled = mutableListOf<String>()
        adapter.setOnClickCallback(object : SearchKeywordAndHistoryAdapter.OnClickCallback {
            override fun onClick2(value: String) { filled.add(value) }
        })
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // findViewHolderForAdapterPosition returns null until the list has been measured and laid
        // out, which is why that is done first.
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView

        assertEquals("天气", row(0).findViewById<TextView>(R.id.keyword).text.toString())
        assertEquals("https://copied.example/", row(1).findViewById<TextView>(R.id.cp_titleView).text.toString())
        assertEquals("https://site.example/a%20b", row(2).findViewById<TextView>(R.id.iv_urlView).text.toString())
        row(0).findViewById<View>(R.id.gotoBtn).performClick()
        row(2).findViewById<View>(R.id.iv_gotoBtn).performClick()
        // The keyword arrow hands back the keyword as stored, still percent-encoded, while the
        // site arrow hands back the URL with %20 turned into a space.
        assertEquals(listOf("%E5%A4%A9%E6%B0%94", "https://site.example/a b"), filled)
    }
}
