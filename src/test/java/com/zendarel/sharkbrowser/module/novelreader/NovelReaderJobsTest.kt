/*
 * Drives the novel features from a real launcher start, against ReplacementServer, which answers
 * the app's backend requests from stub files once the "sharkbrowser.server" property points at it.
 * launch() waits for the app to install CrashHandler, replaces it with a printing handler, and
 * only then redirects the server property. stopServer undoes these changes, clears the signed-in
 * user and empties both shelf tables, because the class's tests share one database. The tests
 * reach the reader through a page's reader button, the home grid, the menu's bookshelf and the
 * shelf rows. A few tests build NovelCategoryFragment or NovelRecyclerview alone to check chapter
 * marking, retry after a timeout, and auto-scroll.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.LauncherStart
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zendarel.sharkbrowser.activity.BookShelfActivity
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.manager.LocalNovelReaderManager
import com.zendarel.sharkbrowser.novelreader.ReaderLauncher
import com.zendarel.sharkbrowser.pluginmanagement.PluginData
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.zendarel.sharkbrowser.crash.CrashHandler
import com.zendarel.sharkbrowser.data.BookShelfData
import com.zendarel.sharkbrowser.data.UserData
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.zendarel.sharkbrowser.module.nove.NovelCategoryFragment
import online.bugfly.novelwebparser.data.CatelogData
import android.graphics.drawable.ColorDrawable
import java.net.HttpURLConnection
import java.net.URL
import com.zendarel.sharkbrowser.presenter.ConfigPresenter
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import net.telsario.novelreader.factory.ChapterData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.ReplacementServer
import java.io.File
import java.time.Duration

/** The novel reader's jobs from the launcher start, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class NovelReaderJobsTest {
    private lateinit var server: HttpServer
    private val report = Thread.UncaughtExceptionHandler { _, e -> e.printStackTrace() }
    private lateinit var base: String

    @Before
    fun startServer() {
        server = ReplacementServer.start(0, File("stubs/server/data"))
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() {
        // Both the default handler and this thread's own handler are cleared.
        Thread.setDefaultUncaughtExceptionHandler(null)
        Thread.currentThread().uncaughtExceptionHandler = null
        System.clearProperty("sharkbrowser.server")
        // Removes the user that the cloud-shelf test signs in.
        SettingsManager.userData = null
        // The class's tests share one database: each starts with an empty shelf.
        DBManager.daoSession?.run { localNovelBeanDao.deleteAll(); webNovelBeanDao.deleteAll() }
        server.stop(0)
    }

    private fun launch(): BrowserActivity {
        // A crash reaches the test's log instead of ending the JVM (CrashHandler exits).
        Thread.currentThread().uncaughtExceptionHandler = report
        val activity = LauncherStart.browser()
        // The app's CrashHandler is replaced only after it appears; replacing it any earlier would
        // let the app overwrite the printing handler.
        LauncherStart.idleUntil { Thread.getDefaultUncaughtExceptionHandler() is CrashHandler }
        Thread.setDefaultUncaughtExceptionHandler(report)
        // The app's servers answer from here on (the home page's own requests stay unanswered).
        System.setProperty("sharkbrowser.server", base)
        return activity
    }

    /** Opens [url] in a new tab and lets the page finish; the reader button, if shown. */
    private fun openPage(activity: BrowserActivity, url: String): Pair<KingWeb, View?> {
        activity.mSharkBrowser!!.openNewTab(url)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val web = activity.mTabManager.getActiveTab()!!.getKingWeb()!!
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand to start the
        // page's reader check.
        shadowOf(web.curWebView).webViewClient.onPageFinished(web.curWebView, url)
        var button: View? = null
        LauncherStart.idleUntil {
            // The reader button is the grandparent of tvMode_read and is polled until it is
            // visible. The pair carries null if it never becomes visible.
            button = web.findViewById<View>(R.id.tvMode_read)?.parent?.parent as? View
            button?.visibility == View.VISIBLE
        }
        return web to button?.takeIf { it.visibility == View.VISIBLE }
    }

    @Test
    fun aChapterPageOffersTheReaderButNotOnAWhitelistedSite() {
        val activity = launch()
        // The splash's start-up step that fetches the reader's rules and whitelist.
        Thread { ConfigPresenter().loadNovelRules() }.start()
        // Waits until the parser rules are stored and the whitelist holds the four entries this
        // test expects.
        LauncherStart.idleUntil { SettingsManager.getString("key_novel_parser_data").isNotEmpty() && NovelReadManager.getNovelWhiteList().size == 4 }

        // The vip page must show no reader button, while the book page must show one.
        val (_, none) = openPage(activity, "$base/novel.example/vip/1/2.html")
        assertNull(none)
        val (web, button) = openPage(activity, "$base/novel.example/book/1/2.html")
        button!!.performClick()
        LauncherStart.idleUntil { web.novelReadManager.getCurrNovelFragment()?.isResumed == true }
        assertTrue(web.novelReadManager.isReadMode())
        assertEquals(View.VISIBLE, activity.findViewById<View>(web.novelReadManager.getCurrNovelFragment()!!.id).visibility)
    }

    @Test
    fun aChapterThatCannotBeLoadedLeavesNoSpinnerInTheReader() {
        val activity = launch()
        Thread { ConfigPresenter().loadNovelRules() }.start()
        LauncherStart.idleUntil { SettingsManager.getString("key_novel_parser_data").isNotEmpty() }
        // The server has no chapter 9.
        val (web, button) = openPage(activity, "$base/novel.example/book/1/9.html")
        button!!.performClick()
        val reader = { web.novelReadManager.getCurrNovelFragment() }
        LauncherStart.idleUntil { reader()?.isResumed == true }
        val spinner = reader()!!.requireView().findViewById<View>(R.id.readerLoading)
        // After the failed chapter load, the spinner must end up gone.
        LauncherStart.idleUntil { spinner.visibility == View.GONE }
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test
    fun aBooksTileOnTheHomeGridOpensTheReaderWithOrWithoutAPageOpen() {
        val activity = launch()
        Thread { ConfigPresenter().loadNovelRules() }.start()
        LauncherStart.idleUntil { SettingsManager.getString("key_novel_parser_data").isNotEmpty() }
        val chapter = "$base/novel.example/book/1/2.html"
        // Inserts a bookmark record, then syncs it through BookmarkSync so that the book appears
        // as a tile on the home grid.
        DBManager.daoSession!!.novelBookMarkBeanDao.insert(NovelBookMarkBean(null, "b1", "Hill Tales", chapter, "Once", 2, 1L, ""))
        BookmarkSync().syncBookmark(false, ChapterData("b1", chapter, null, null, "Chapter 2", "text"), "Hill Tales")
        fun openTile() {
            val grid = activity.browserHomePage.findViewById<RecyclerView>(R.id.homeBookmarkList)
            LauncherStart.idleUntil { LauncherStart.rows(grid).any { it.findViewById<TextView>(R.id.item_homebookmark_text)?.text == "Hill Tales" } }
            LauncherStart.rows(grid).first { it.findViewById<TextView>(R.id.item_homebookmark_text)?.text == "Hill Tales" }.performClick()
            val reader = { activity.mTabManager.getActiveTab()?.getKingWeb()?.novelReadManager?.getCurrNovelFragment() }
            LauncherStart.idleUntil { reader()?.isResumed == true }
            assertEquals(View.VISIBLE, activity.findViewById<View>(reader()!!.id).visibility)
        }
        // No page open yet, then again from the home page after a page.
        openTile()
        // Back leaves the reader. A vip page, which has no reader, is opened next, then goHome
        // returns to the grid for the second tap.
        activity.onBackPressed()
        openPage(activity, "$base/novel.example/vip/1/2.html")
        activity.mSharkBrowser!!.goHome()
        openTile()
    }

    /** The menu's 小说 item, clicked on the real menu sheet; the screen it starts. */
    private fun openBookShelf(activity: BrowserActivity): BookShelfActivity {
        activity.findViewById<View>(R.id.menuBox).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.menuList)
        // The menu list inside the dialog has not been laid out, so it is measured at 1080 px wide
        // and at most 1920 px high before its rows can be found.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        menu.layout(0, 0, 1080, menu.measuredHeight)
        menu.children.first { (it as ViewGroup).children.any { t -> t is TextView && t.text == activity.getString(R.string.homeNovel) } }.performClick()
        // The bookshelf is started for a result; it is then built from that same Intent.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BookShelfActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(BookShelfActivity::class.java, started).setup().get()
    }

    @Test
    fun theBookshelfShowsTheShopAndTheServersBooksAndBackOnTheShelfLeaves() {
        val shelf = openBookShelf(launch())
        val shop = shelf.findViewById<RecyclerView>(R.id.shopList)
        val books = shelf.findViewById<RecyclerView>(R.id.novelList)
        // Waits for two shop groups and two server books; the server's books are also stored in
        // webNovelBeanDao.
        LauncherStart.idleUntil { shop.adapter?.itemCount == 2 && books.adapter?.itemCount == 2 }
        assertEquals(2, shop.adapter!!.itemCount)
        assertEquals(2, books.adapter!!.itemCount)
        assertEquals(2, DBManager.daoSession!!.webNovelBeanDao.loadAll().size)

        // With the shelf tab selected, back must finish the screen.
        shelf.findViewById<TabLayout>(R.id.tabLayout).getTabAt(BookShelfActivity.TAB_BOOK_SHELF)!!.select()
        shelf.onBackPressed()
        assertTrue(shelf.isFinishing)
    }

    /** Lays [list] out (a dialog or pager page may not have been) and clicks its row at [index]. */
    // A launcher start that puts the .txt on the shelf; the reader plugin counts as installed by the
    // app's own check (PluginHelp).
    private fun shelfWithTxt(book: File): Pair<BrowserActivity, BookShelfActivity> {
        // Records the reader plugin as installed, so tapping a .txt opens ReaderLauncher.
        PluginHelp.updateInstallPlugin(true, PluginData("小说阅读器", "", PluginEnum.READER.model))
        val activity = launch()
        LocalNovelReaderManager.addBookSelf(DownloadFileBean().apply { localPath = book.path; downloadName = book.name })
        val shelf = openBookShelf(activity)
        // The shelf lists three books: the server's two plus the .txt.
        LauncherStart.idleUntil { shelf.findViewById<RecyclerView>(R.id.novelList).adapter?.itemCount == 3 }
        return activity to shelf
    }

    /**
     * Lays the list out with the same size limits as the menu and clicks the child at index, which
     * is a laid-out row view and not an adapter position. It then idles so the click's posted work
     * runs.
     */
    private fun clickRow(list: RecyclerView, index: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        list.getChildAt(index).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTxtAddedToTheShelfOpensInTheReaderPluginUntilItsFileIsGone() {
        val book = File(RuntimeEnvironment.getApplication().filesDir, "海边.txt").apply { writeText("第一章 海边\n潮水退了，他沿着沙滩走回家。") }
        val shelf = shelfWithTxt(book).second
        val books = shelf.findViewById<RecyclerView>(R.id.novelList)

        clickRow(books, 0)
        val started = shadowOf(shelf).nextStartedActivity
        assertEquals(ReaderLauncher::class.java.name, started.component!!.className)
        val reader = Robolectric.buildActivity(ReaderLauncher::class.java, started).setup().get()
        assertTrue(reader.findViewById<TextView>(android.R.id.text1).text.contains("潮水退了"))
        // Opening the book records its path as the last one read.
        assertEquals(book.path, SettingsManager.getLastBookPath())
        reader.onBackPressed()
        // Backing out of the reader stores the book's information, including its file name.
        assertTrue(SettingsManager.getString("key_last_novel_info").contains("海边"))

        book.delete()
        // Once the file is deleted, tapping its row must no longer start the reader.
        clickRow(books, 0)
        assertNotEquals(ReaderLauncher::class.java.name, shadowOf(shelf).nextStartedActivity?.component?.className)
    }

    @Test
    fun theBookShopShowsItsGroupsAndASiteTappedOpensIt() {
        val shelf = openBookShelf(launch())
        val shop = shelf.findViewById<RecyclerView>(R.id.shopList)
        LauncherStart.idleUntil { shop.adapter?.itemCount == 2 }
        val groups = LauncherStart.rows(shop)
        assertEquals(listOf("玄幻", "都市"), groups.map { it.findViewById<TextView>(R.id.bookShopTitle).text.toString() })
        val sites = groups.map { LauncherStart.rows(it.findViewById(R.id.bookShopNames)).map { site -> site.findViewById<TextView>(R.id.name) } }
        assertEquals(listOf(listOf("起点中文网", "纵横中文网"), listOf("17K小说网")), sites.map { g -> g.map { it.text.toString() } })
        // Taps the only site in the second group. The shelf must then finish with RESULT_OK and
        // hand the site's address back in the url extra.
        sites[1][0].performClick()
        assertTrue(shelf.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(shelf).resultCode)
        assertEquals("https://h5.17k.com", shadowOf(shelf).resultIntent.getStringExtra("url"))
    }

    @Test
    fun theCloudShelfCarriesAnotherDevicesRenameAndDeletesOfTheServersBooks() {
        val activity = launch()
        // Signs in a user whose id is also sent below as the unionid header.
        SettingsManager.userData = UserData("u-31", "B")
        // What the other device sent a minute ago: a server book renamed, one deleted, and a book
        // this device never had, deleted there.
        val ago = System.currentTimeMillis() - 60_000
        fun book(id: String, title: String, action: String) =
            """{"bookID":"$id","title":"$title","currentUrl":"$id","editDate":$ago,"action":"$action"}"""
        val sent = """{"nslist":[${book("https://m.qidian.com/book/1010868264", "诡秘之主（新）", "edit")},""" +
            """${book("https://m.qidian.com/book/1000000001", "三体", "del")},${book("https://novel.example/book/9", "旧书", "del")}]}"""
        (URL("$base/api.browser-backend.example/browser/v4/bookmarks/666666666/synch").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; setRequestProperty("unionid", "u-31")
            outputStream.use { it.write(sent.toByteArray()) }
            assertEquals(200, responseCode)
        }
        val books = openBookShelf(activity).findViewById<RecyclerView>(R.id.novelList)
        fun names() = (books.adapter as? com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter<*>)?.mDatas?.map { (it as BookShelfData).name }
        // After the sync, only the renamed book remains on the shelf.
        LauncherStart.idleUntil { names() == listOf("诡秘之主（新）") }
        assertEquals(listOf("诡秘之主（新）"), names())
        // The book this device never had must not be stored as a live record.
        assertTrue(DBManager.daoSession!!.webNovelBeanDao.loadAll().none { it.bookName == "旧书" && it.state != "del" })
    }

    @Test
    fun theTxtReadersNightButtonLeavesTheBrowserInTheSameMode() {
        val book = File(RuntimeEnvironment.getApplication().filesDir, "夜路.txt").apply { writeText("第一章 夜路\n月亮升起来了。") }
        val (activity, shelf) = shelfWithTxt(book)
        val books = shelf.findViewById<RecyclerView>(R.id.novelList)
        clickRow(books, 0)
        val reader = Robolectric.buildActivity(ReaderLauncher::class.java, shadowOf(shelf).nextStartedActivity).setup().get()
        // Finds the one view in the reader's window whose text is 夜间.
        val night = ArrayList<View>().also { reader.window.decorView.findViewsWithText(it, "夜间", View.FIND_VIEWS_WITH_TEXT) }.single()
        // Night on, then off again: the browser's setting and its page colour follow each time.
        for (on in listOf(true, false)) {
            night.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(on, BrowserHelper.isNightMode())
            // The browser's root background must switch to the night or day colour each time.
            assertEquals(activity.getColor(if (on) R.color.mainBaseTopNight else R.color.mainBaseTopDay),
                (activity.findViewById<View>(R.id.mRootLayout).background as ColorDrawable).color)
        }
    }

    @Test
    fun theCatalogMarksAndFollowsOnlyTheChapterBeingRead() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val catalog = NovelCategoryFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, catalog).commitNow()
        // Loads twelve chapters, so both "Chapter 1" and "Chapter 10" exist.
        catalog.parseSuccess((1..12).map { CatelogData("Chapter $it", "https://n.example/$it.html") }.toMutableList(), false)
        // What the reader does when chapter 10 comes on screen; its name starts with chapter 1's.
        catalog.setCurChapterName("Chapter 10")
        catalog.notifyDataSetChanged("Chapter 10")
        // Ten sleeps of 20 ms, each followed by an idle, let the posted list updates run.
        repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        val rows = LauncherStart.rows(catalog.requireView().findViewById(R.id.catalogList))
        val dotted = rows.filter { it.findViewById<View>(R.id.checkDot).visibility == View.VISIBLE }
        assertEquals(listOf("Chapter 10"), dotted.map { it.findViewById<TextView>(R.id.chapter_title).text.toString() })
        // The next chapter must follow the one being read, not chapter 1.
        assertEquals("Chapter 11", catalog.getNextChapter()?.chapterName)
    }

    @Test
    fun retryAfterTheCatalogTimedOutReadsItAgain() {
        // The site leaves the catalog's first request unanswered and answers the next.
        val asked = java.util.concurrent.atomic.AtomicInteger()
        val held = java.util.concurrent.CountDownLatch(1)
        val site = HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/book/") { ex ->
                if (asked.incrementAndGet() == 1) held.await(30, java.util.concurrent.TimeUnit.SECONDS)
                val page = "<html><body><h1>Book</h1><ul>" + (1..5).joinToString("") { "<li><a href=\"$it.html\">Chapter $it</a></li>" } + "</ul></body></html>"
                val bytes = page.toByteArray()
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                // By the time the held request answers, its client may be gone; runCatching
                // swallows that write error so ex.close() still runs.
                runCatching { ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) } }
                ex.close()
            }
            // A pool lets the retry's request be answered while the first one is still held.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        try {
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            val catalog = NovelCategoryFragment.newInstance()
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, catalog).commitNow()
            catalog.parseCatelogByJoup("http://127.0.0.1:${site.address.port}/book/")
            LauncherStart.idleUntil { asked.get() == 1 }
            // Advancing the main looper 8 s lets the catalog's timeout fire, which shows the error
            // box.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
            val view = catalog.requireView()
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.loadingErrorBox).visibility)
            view.findViewById<View>(R.id.retry).performClick()
            LauncherStart.idleUntil { catalog.getChapterlist()?.isNotEmpty() == true }
            // The first request's late answer adds nothing.
            held.countDown()
            repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            assertEquals((1..5).map { "Chapter $it" }, catalog.getChapterlist()?.map { it.chapterName })
            assertEquals(View.GONE, view.findViewById<View>(R.id.loadingBox).visibility)
        } finally {
            // Releases the latch in every case so the held handler ends before the site stops.
            held.countDown()
            site.stop(0)
        }
    }

    /** A reader list on a screen, 50 rows of 100 px. */
    private fun novelList(): NovelRecyclerview {
        // An activity hosts the list so that it is attached and laid out. Each row is 100 px, so
        // the list can scroll.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return NovelRecyclerview(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 50
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(-1, 100) }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            }
            activity.setContentView(this)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    @Test
    fun stoppingAutoScrollEndsOnlyItsOwnStepsAndWorksOffScreen() {
        // Stopping auto-scroll on a list that was never attached or started must not throw.
        NovelRecyclerview(RuntimeEnvironment.getApplication()).stopAutoScroll()
        val list = novelList()
        var otherRan = false
        // An unrelated task posted on the same root view must still run, which shows that stopping
        // removes only the list's own steps.
        list.rootView.post { otherRan = true }
        list.startAutoScroll()
        list.stopAutoScroll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(otherRan)
        // An offset of 0 shows that no scroll step ran after the stop.
        assertEquals(0, list.computeVerticalScrollOffset())
    }

    @Test
    fun theScrollListenerGetsHowFarTheListIsScrolled() {
        val list = novelList()
        val seen = mutableListOf<Int>()
        list.setOnScrollChangeListener(NovelRecyclerview.NovelScrollListener { _, scrollY -> seen += scrollY })
        list.scrollBy(0, 250)
        // After scrolling by 250 px, the last scrollY the listener received must be 250.
        assertEquals(250, seen.last())
    }
}
