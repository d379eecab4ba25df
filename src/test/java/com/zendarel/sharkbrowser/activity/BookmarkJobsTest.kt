/*
 * Drives bookmark features end to end under Robolectric. Each test starts BrowserActivity with the
 * agreement settings and permissions in place, reaches the bookmarks screen or another tool
 * through the main menu dialog, and checks the outcome in bookmarkBeanDao, in the views or in the
 * starts Robolectric records. Rows are seeded straight into the DAO with save, where an empty url
 * makes a folder and folderID holds the parent's userWebID. List rows are found by laying a
 * RecyclerView out at 1080 by 1920 and searching the text of every TextView under each child.
 * Dialogs come from ShadowDialog, and idle advances the main looper's clock so that posted and
 * delayed work runs.
 */
package com.zendarel.sharkbrowser.activity

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.fragment.BookmarkFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The bookmark jobs, each from the launcher start and the main menu. */
@RunWith(RobolectricTestRunner::class)
class BookmarkJobsTest {

    /**
     * The default uncaught-exception handler is process-wide, so clearing it keeps one set during
     * a test from carrying into the next test in the same JVM.
     */
    @After
    fun dropCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    /**
     * This is a getter, so each use asks DBManager for its current session instead of keeping one
     * from before the test ran.
     */
    private val dao get() = DBManager.daoSession!!.bookmarkBeanDao

    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun start(intent: Intent? = null): ActivityController<BrowserActivity> {
        // These are the same settings and permissions as LauncherStart.browser, without the
        // mobile-download flag and the download folder.
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        // The intent is null for a plain start, or an ACTION_VIEW intent on a bookmarks file in
        // the import tests.
        val controller = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup()
        idle(5)
        return controller
    }

    private fun save(title: String, url: String = "", folder: String = "") = BookmarkBean().apply {
        // The title doubles as userWebID, so a child names its parent folder by the parent's
        // title.
        this.title = title; this.url = url; folderID = folder; userWebID = title; isFolder = url.isEmpty()
        saveDate = "1"; action = "add"
    }.also { dao.insert(it) }

    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /**
     * Collects the text of every TextView under a view, depth-first, so a row matches whichever of
     * its labels shows the text.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The row of a list that shows [text]. */
    private fun RecyclerView.row(text: String): View {
        // Laying the list out first makes the adapter create its visible rows; first throws if
        // none of them shows the text.
        layout(this)
        return (0 until childCount).map { getChildAt(it) }.first { text in texts(it) }
    }

    /** Taps the main menu's item [label]. */
    private fun menu(browser: BrowserActivity, label: Int) {
        browser.findViewById<View>(R.id.menuBox).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.menuList).row(browser.getString(label)).performClick()
        idle()
    }

    private fun openBookmarks(browser: BrowserActivity): BookmarkAndWebHistoryActivity {
        menu(browser, R.string.collectAndHistory)
        // Robolectric records a start for a result instead of launching it, so the screen is built
        // from that recorded intent.
        val asked = shadowOf(browser).nextStartedActivityForResult
        assertEquals(BookmarkAndWebHistoryActivity::class.java.name, asked.intent.component!!.className)
        return Robolectric.buildActivity(BookmarkAndWebHistoryActivity::class.java, asked.intent).setup().get()
    }

    /**
     * single requires the screen to hold exactly one BookmarkFragment, and requireView fails if
     * that fragment's view has not been created.
     */
    private fun BookmarkAndWebHistoryActivity.list() = supportFragmentManager.fragments
        .filterIsInstance<BookmarkFragment>().single().requireView().findViewById<RecyclerView>(R.id.commonList)

    /**
     * Hands a back key-down straight to onKeyDown, so the screen's own back handling runs without
     * a full key dispatch.
     */
    private fun BookmarkAndWebHistoryActivity.back() =
        onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun backFromANestedFolderStepsUpToItsParentAndThenToTheTabs() {
        // Work holds Docs, which holds the Spec link.
        save("Work"); save("Docs", folder = "Work"); save("Spec", "https://spec.example/", "Docs")
        val screen = openBookmarks(start().get())
        screen.list().row("Work").findViewById<View>(R.id.itemBox).performClick()
        screen.list().row("Docs").findViewById<View>(R.id.itemBox).performClick()
        val folderName = screen.findViewById<TextView>(R.id.FolderName)
        assertEquals("Docs", folderName.text.toString())

        // Each back first climbs one folder level; at the top the tabs and the sync bar come back,
        // and only the next back finishes the screen.
        screen.back()
        assertEquals("Work", folderName.text.toString())
        assertEquals(View.GONE, screen.findViewById<TabLayout>(R.id.tabLayout).visibility)
        screen.back()
        assertEquals(View.GONE, folderName.visibility)
        assertEquals(View.VISIBLE, screen.findViewById<TabLayout>(R.id.tabLayout).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.syncBox).visibility)
        assertFalse(screen.isFinishing)
        screen.back()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun addingTheSamePageTwiceAsksBeforeOverwritingAndAHomeTileShowsAtOnce() {
        val browser = start().get()
        browser.mSharkBrowser!!.openNewTab("https://example.org/a")
        idle(2)
        val page = browser.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView
        fun add(target: Int) {
            menu(browser, R.string.addCollection)
            ShadowDialog.getLatestDialog().findViewById<View>(target).performClick()
            // The add evaluates JavaScript in the page, and Robolectric's WebView never answers
            // it, so the test delivers null to the callback itself.
            shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue("null")
            idle()
        }
        add(R.id.bookMarkList)
        assertEquals(1, dao.loadAll().count { it.url == "https://example.org/a" })
        add(R.id.bookMarkList)
        // A second add of the same URL must not insert another row; a CommonNoTitleDialog opens
        // instead.
        assertEquals(1, dao.loadAll().count { it.url == "https://example.org/a" })
        assertTrue(ShadowDialog.getLatestDialog() is com.zendarel.sharkbrowser.widget.CommonNoTitleDialog)

        add(R.id.homeList)
        // The home tile list is read right after the add, with no reload, so the tile must appear
        // at once.
        assertTrue(browser.browserHomePage.findViewById<RecyclerView>(R.id.homeBookmarkList).let {
            layout(it); "https://example.org/a" in texts(it) })
    }

    @Test
    fun saveToListsOnlyFoldersAndMovesTheBookmarkIntoTheChosenOne() {
        val folder = save("Reading")
        save("Plain", "https://plain.example/")
        val moved = save("Moved", "https://moved.example/")
        val screen = openBookmarks(start().get())
        // The edit action in the row's sliding menu starts BookMarkEditActivity for a result.
        screen.list().row("Moved").findViewById<View>(R.id.sliding_menu_edit).performClick()
        val asked = shadowOf(screen).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(BookMarkEditActivity::class.java, asked.intent).setup().get()
        val folders = edit.findViewById<RecyclerView>(R.id.folderList)
        layout(folders)
        assertTrue("Reading" in texts(folders))
        assertFalse("Plain" in texts(folders))

        folders.row("Reading").performClick()
        edit.findViewById<View>(R.id.saveCurrentData).performClick()
        idle()
        // Clearing the session makes load read the row from the database, not the cached entity
        // saved before the edit.
        DBManager.daoSession!!.clear()
        assertEquals(folder.userWebID, dao.load(moved.id).folderID)
    }

    @Test
    fun importingAnHtmlFileKeepsItsFoldersAndSkipsLinksAlreadyThere() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "bookmarks.html").apply {
            // The file nests Work in Bar and Docs in Work, with one link at each level, giving
            // three folders and three links.
            writeText("""<!DOCTYPE NETSCAPE-Bookmark-file-1>
<DL><p>
<DT><H3>Bar</H3>
<DL><p>
<DT><H3>Work</H3>
<DL><p>
<DT><H3>Docs</H3>
<DL><p>
<DT><A HREF="https://docs.example/">Docs site</A>
</DL><p>
<DT><A HREF="https://work.example/">Work site</A>
</DL><p>
<DT><A HREF="https://root.example/">Root site</A>
</DL><p>
</DL><p>
""")
        }
        val view = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
        val controller = start(view)
        confirmImport()
        val rows = dao.loadAll()
        val bar = rows.single { it.title == "Bar" }
        val work = rows.single { it.title == "Work" }
        val docs = rows.single { it.title == "Docs" }
        // Bar sits at the top, so its folderID is empty; each deeper folder and link points to its
        // parent's userWebID.
        assertEquals("", bar.folderID)
        assertEquals(bar.userWebID, work.folderID)
        assertEquals(work.userWebID, docs.folderID)
        assertEquals(docs.userWebID, rows.single { it.url == "https://docs.example/" }.folderID)
        assertEquals(work.userWebID, rows.single { it.url == "https://work.example/" }.folderID)
        assertEquals(bar.userWebID, rows.single { it.url == "https://root.example/" }.folderID)
        assertEquals(6, rows.size)

        // Resetting the dialogs makes confirmImport wait for the panel the second intent opens
        // instead of finding the old one.
        ShadowDialog.reset()
        // Delivering the same file again through newIntent must add nothing, so the count stays at
        // six.
        controller.newIntent(view)
        confirmImport()
        assertEquals(6, dao.loadAll().size)
    }

    /** Confirms the import panel that a bookmarks file opened with the browser shows, and waits for the import. */
    private fun confirmImport() {
        // Waits up to about a second, in steps of a 20 ms sleep and an idle, for the panel holding
        // importBookmarkConfirm to appear.
        repeat(50) { if (ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.importBookmarkConfirm) == null) { Thread.sleep(20); idle() } }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.importBookmarkConfirm).performClick()
        // A fixed 50 rounds of sleep and idle give the import about a second, since nothing here
        // signals when it ends.
        repeat(50) { Thread.sleep(20); idle() }
    }

    @Test
    fun aFileThatStartsWithALinkImportsWholeAndSkipsALinkWithNoAddress() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "links.html").apply {
            writeText("""<!DOCTYPE NETSCAPE-Bookmark-file-1>
<DL><p>
<DT><A HREF="https://first.example/">First</A>
<DT><H3>Travel</H3>
<DL><p>
<DT><A HREF="https://read.example/">Read</A>
<DT><A HREF="">Blank</A>
</DL><p>
<DT><A HREF="https://last.example/">Last</A>
</DL><p>
""")
        }
        // The table is emptied first so that only this file's rows are counted.
        dao.deleteAll()
        start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        confirmImport()
        val rows = dao.loadAll()
        val travel = rows.single { it.title == "Travel" }
        assertEquals("", travel.folderID)
        // First and Last stay at the top with an empty folderID and Read goes into Travel, while
        // Blank, having no address, makes no row at all.
        assertEquals(mapOf("https://first.example/" to "", "https://read.example/" to travel.userWebID, "https://last.example/" to ""),
            rows.filter { it.isFolder != true }.associate { it.url to it.folderID })
        dao.deleteAll()
    }

    @Test
    fun theMoreSheetsEditChecksSeveralBookmarksToMoveOrDelete() {
        dao.deleteAll()
        val browser = start().get()
        fun edit(screen: BookmarkAndWebHistoryActivity) {
            screen.findViewById<View>(R.id.bmMore).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.editBM).performClick()
            idle()
        }
        fun BookmarkAndWebHistoryActivity.check(vararg titles: String) = titles.forEach { list().row(it).findViewById<View>(R.id.itemBox).performClick() }
        fun BookmarkAndWebHistoryActivity.operate(id: Int) = supportFragmentManager.fragments
            .filterIsInstance<BookmarkFragment>().single().requireView().findViewById<View>(id).performClick()
        // With no bookmarks 编辑 changes nothing.
        openBookmarks(browser).let { edit(it); assertEquals(View.VISIBLE, it.findViewById<View>(R.id.bottomBox).visibility); it.finish() }

        save("Box"); save("One", "https://one.example/"); save("Two", "https://two.example/"); save("Three", "https://three.example/")
        val screen = openBookmarks(browser)
        edit(screen)
        // In edit mode each row shows a checkImage, and a tap on itemBox checks the row instead of
        // opening it.
        assertEquals(View.VISIBLE, screen.list().row("One").findViewById<View>(R.id.checkImage).visibility)
        screen.check("One", "Two")
        screen.operate(R.id.moveBookmark)
        // The picker lists folders as TextViews; tapping Box moves both checked bookmarks into it.
        val folders = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.folderSelectList)
        (0 until folders.childCount).map { folders.getChildAt(it) }.first { it is TextView && it.text.toString() == "Box" }.performClick()
        idle()
        DBManager.daoSession!!.clear()
        // Each moved bookmark's folderID is Box's userWebID, which save set to its title.
        assertEquals(listOf("Box", "Box"), listOf("One", "Two").map { t -> dao.loadAll().single { it.title == t }.folderID })

        edit(screen)
        screen.check("Three")
        screen.operate(R.id.delete)
        idle()
        // Deleting marks the row with action del instead of removing it, so it stays in the table.
        assertEquals("del", dao.loadAll().single { it.title == "Three" }.action)
        dao.deleteAll()
    }

    @Test
    fun privateBookmarksAskForTheDeviceCredentialBeforeOpening() {
        val keyguard = RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Marking the keyguard and the device as secure lets privacy mode ask for the device
        // credential.
        shadowOf(keyguard).setIsKeyguardSecure(true)
        shadowOf(keyguard).setIsDeviceSecure(true)
        val browser = start().get()
        val screen = openBookmarks(browser)
        screen.findViewById<View>(R.id.bmMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.openPrivacyMode).performClick()
        val confirm = shadowOf(screen).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.action)
        // receiveResult delivers RESULT_OK to the screen's onActivityResult, which must switch
        // privacy mode on.
        shadowOf(screen).receiveResult(confirm.intent, Activity.RESULT_OK, null)
        assertTrue(SettingsManager.isPrivacyMode())
        screen.finish()

        // Cancelling the credential opens nothing; confirming it opens the bookmarks.
        menu(browser, R.string.collectAndHistory)
        val asked = shadowOf(browser).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.action)
        shadowOf(browser).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, shadowOf(browser).nextStartedActivityForResult)
        shadowOf(browser).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals(BookmarkAndWebHistoryActivity::class.java.name,
            shadowOf(browser).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun aRowsMenuOpensThePageInABackgroundTabAndTheSyncBarAsksToSignIn() {
        save("Later", "https://later.example/")
        val browser = start().get()
        browser.mSharkBrowser!!.openNewTab("https://example.org/a")
        idle(2)
        val current = browser.mTabManager.getActiveTab()
        val screen = openBookmarks(browser)
        screen.list().row("Later").findViewById<View>(R.id.itemBox).performLongClick()
        // The long press opens a popup window whose openInBack item loads the bookmark in a new
        // tab while the current tab stays active.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.openInBack).performClick()
        idle()
        assertFalse(screen.isFinishing)
        assertSame(current, browser.mTabManager.getActiveTab())
        val behind = browser.mTabManager.tabController.browserTabs.single { it !== current }
        // The new tab is the only tab other than the current one, and its WebView's last loaded
        // URL must be the bookmark's.
        assertEquals("https://later.example/", shadowOf(behind.getKingWeb()!!.curWebView).lastLoadedUrl)

        // With no user signed in, the sync bar starts LoginActivity.
        screen.findViewById<View>(R.id.syncBox).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
