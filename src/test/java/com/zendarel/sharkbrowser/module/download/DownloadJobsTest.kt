/*
 * Runs end-to-end download scenarios under Robolectric, from a page's download event through
 * DownloadService to a file on disk, against a loopback HttpServer that serves fixed byte arrays.
 * A fake WebView download event opens the app's dialog, and the Intents the app starts are handed
 * by hand to one ServiceController<DownloadService>. Results are read back through the download
 * record found by URL and through the saved file's bytes. The server handler uses the gate latch
 * and sleeps so that some bodies wait or arrive slowly, which lets pause, the queue limit and
 * simultaneous endings be seen. tearDown destroys the service, stops the server and empties the
 * download table, because every test in the class uses the same database.
 */
package com.zendarel.sharkbrowser.module.download

import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.LauncherStart
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.fragment.FileManagerBaseFragment
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.zendarel.sharkbrowser.widget.UpdateDialog
import server.ReplacementServer
import android.view.View
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Downloads started from a page's download dialog, run by DownloadService against files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    /**
     * Keys are the last path segment the server matches. Most bodies come from index-modulo
     * patterns, so a truncated or shifted file fails contentEquals. For example, byte 14 of
     * small.pdf is 14 % 13 = 1. The playlists name their segments relatively, and these names
     * resolve to /f/seg0.ts and /f/seg1.ts on this same server.
     */
    private val files = mapOf(
        "small.pdf" to ByteArray(6_000) { (it % 13).toByte() },
        "big.zip" to ByteArray(1_200_000) { (it % 251).toByte() },
        "next.zip" to ByteArray(20_000) { (it % 7).toByte() },
        "held1.zip" to ByteArray(10_000) { 3 },
        "held2.zip" to ByteArray(10_000) { 4 },
        "slow.zip" to ByteArray(30_000) { 5 },
        "book.txt" to "第一章\n从前有座山。\n".repeat(50).toByteArray(),
        "seg0.ts" to ByteArray(9_000) { 1 },
        "seg1.ts" to ByteArray(7_000) { 2 },
        "list.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nseg1.ts\n#EXT-X-ENDLIST\n".toByteArray(),
        "other.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg1.ts\n#EXT-X-ENDLIST\n".toByteArray(),
    )
    /**
     * Each handled request appends "METHOD name startOffset". A plain GET of small.pdf, for
     * example, records "GET small.pdf 0". The list is synchronized because handlers write to it on
     * the server's pool threads while the test reads it on its own thread.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    // The held files' bodies wait for this.
    private val gate = CountDownLatch(1)
    private lateinit var server: HttpServer
    /**
     * Stays null until deliverServiceCommands builds the service for the first delivered Intent. A
     * test that simulates a stop sets it back to null, so the next Intent creates a fresh service.
     */
    private var service: ServiceController<DownloadService>? = null
    /**
     * Each delivered command gets a new, increasing start id, as Android gives a started service.
     */
    private var startId = 0
    private val app get() = SharkApp.instance

    @Before
    fun serve() {
        // Port 0 lets the OS pick a free port; url() reads the chosen port back from
        // server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/f/") { ex ->
                val name = ex.requestURI.path.substringAfterLast('/')
                val body = files[name]
                if (body == null) {
                    // An unknown name gets a 404 with no body, since a length of -1 means none.
                    ex.sendResponseHeaders(404, -1); ex.close(); return@createContext
                }
                // "bytes=1000-" splits into ["1000", ""], which gives from = 1000 while the end
                // falls back to the last byte. Without a Range header, range is null and from is
                // 0.
                val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
                val from = range?.get(0)?.toIntOrNull() ?: 0
                requests += "${ex.requestMethod} $name $from"
                // The delay comes before the headers, so the client gets no reply at all for 3 s.
                if (name.startsWith("slow")) Thread.sleep(3_000)
                // The end is clamped to the last byte. For example, "bytes=0-99999" on the
                // 6,000-byte small.pdf gives to = 5999.
                val to = range?.getOrNull(1)?.toIntOrNull()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
                ex.responseHeaders.add("Accept-Ranges", "bytes")
                if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
                // Ranged requests get 206 and full ones get 200. HEAD passes -1 for no body. GET
                // declares the exact slice length; for 1000-5999 that is 5000.
                ex.sendResponseHeaders(if (range != null) 206 else 200, if (ex.requestMethod == "HEAD") -1 else (to - from + 1).toLong())
                // If a write fails because the client hung up, as happens when a download is
                // paused, runCatching swallows the error so ex.close() still runs.
                if (ex.requestMethod != "HEAD") runCatching {
                    // A held body stops after its headers are sent, until the test counts the gate
                    // down or 30 s pass.
                    if (name.startsWith("held")) gate.await(30, TimeUnit.SECONDS)
                    ex.responseBody.use { out ->
                        for (start in from..to step 8192) {
                            out.write(body, start, minOf(8192, to - start + 1))
                            // The big file comes slowly, so that it can be paused on the way.
                            if (name == "big.zip") Thread.sleep(25)
                        }
                    }
                }
                ex.close()
            }
            // Without a pool, handlers run on the server's single dispatch thread, so one held or
            // slow body would stall every other request.
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    @After
    fun tearDown() {
        // The service is destroyed only when a test actually created one.
        service?.destroy()
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0)
        // The class's tests share one database: each starts with no downloads.
        DBManager.daoSession?.downloadFileBeanDao?.deleteAll()
        // Clears any default uncaught-exception handler installed while the app started, so it
        // does not carry over into the next test.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    /**
     * The download URL also serves as the lookup key in bean().
     */
    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/f/$name"

    /** The page's download event opens the dialog; its button (or "下载并加入书架") starts the download. */
    private fun downloadFromPage(browser: BrowserActivity, name: String, mime: String, button: Int = R.id.download) {
        // The page address only opens a tab; the download's own URL arrives through
        // onDownloadStart.
        browser.mSharkBrowser!!.openNewTab("https://example.org/$name.html")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val web = browser.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView
        // Calls the WebView's DownloadListener the way a page would. The user agent and content
        // disposition are empty, and the content length is the true body size.
        shadowOf(web).downloadListener.onDownloadStart(url(name), "", "", mime, files[name]!!.size.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<TextView>(button).performClick()
        // The button's click only queues Intents; they reach the service here.
        deliverServiceCommands()
    }

    /** What the app sent to DownloadService reaches the one running service. */
    private fun deliverServiceCommands() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(DownloadService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun bean(name: String) = FileManager.findDownloadFileBeanByUrl(url(name))

    /**
     * Delivers the commands queued since the last poll first, so polling loops keep the service
     * fed. Records store their state as an enum ordinal.
     */
    private fun finished(name: String): Boolean {
        deliverServiceCommands()
        return bean(name)?.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
    }

    /**
     * Waits for success, then compares the saved file byte for byte with the served array.
     */
    private fun assertServed(name: String) {
        LauncherStart.idleUntil { finished(name) }
        assertEquals(DownloadFileBeanState.DOWNLOADSUCCESS.ordinal, bean(name)!!.state)
        assertTrue(files[name]!!.contentEquals(File(bean(name)!!.localPath).readBytes()))
    }

    @Test
    fun downloadsEndWithTheServedBytesAlsoAfterPauseAndResumeFromTheList() {
        val browser = LauncherStart.browser()
        // Thread setting 0: OkDownload chooses the connections by length, one for a small file.
        SettingsManager.put("key_download_thread_count", 0)
        downloadFromPage(browser, "small.pdf", "application/pdf")
        // The notification of a running download opens the progress page, that of a finished one the files.
        fun tapOpens() = shadowOf(shadowOf(service!!.get()).lastForegroundNotification.contentIntent).savedIntent
            .getIntExtra(FileManagerActivity.KEY_PAGE_SELECT, -1)
        assertEquals(FileManagerActivity.PAGE_DOWNLOADING, tapOpens())
        assertServed("small.pdf")
        assertEquals(FileManagerActivity.PAGE_FILE_MANAGER, tapOpens())
        // No ranged connection begins inside the file.
        assertTrue(requests.none { it.startsWith("GET small.pdf") && !it.endsWith(" 0") })

        SettingsManager.put("key_download_thread_count", 20)
        downloadFromPage(browser, "big.zip", "application/zip")
        // The wait requires bytes to have arrived, so the pause below lands in the middle of the
        // file.
        LauncherStart.idleUntil { bean("big.zip")?.state == DownloadFileBeanState.DOWNLOADING.ordinal && bean("big.zip")!!.currentSize > 0 }

        val manager = LauncherStart.fileManager(browser)
        // The file manager opens on page 0, the progress list.
        assertEquals(0, manager.findViewById<ViewPager>(R.id.viewPager).currentItem)
        fun row() = LauncherStart.rows(manager.supportFragmentManager.fragments.first { it is com.zendarel.sharkbrowser.fragment.FileDownloadFragment }
            .requireView().findViewById<RecyclerView>(R.id.commonList)).single()
        // The first tap on the only row, a running download, pauses it. The click only queues a
        // command, which is then delivered.
        row().performClick()
        deliverServiceCommands()
        // Pausing cancels OkDownload's file thread; the process lives on.
        LauncherStart.idleUntil { bean("big.zip")!!.state == DownloadFileBeanState.PAUSEDOWNLOAD.ordinal }
        assertEquals(DownloadFileBeanState.PAUSEDOWNLOAD.ordinal, bean("big.zip")!!.state)
        assertEquals(app.getString(R.string.paused), row().findViewById<TextView>(R.id.stateText).text)
        // Half a second passes, then the main looper is idled so the pause's updates are handled
        // before the second tap resumes the download.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        row().performClick()
        // The resumed download must give exactly the served bytes, so the continued ranges have to
        // line up with what was already written.
        assertServed("big.zip")
    }

    // A limit of one download: big.zip runs, next.zip waits its turn.
    private fun twoDownloadsAtTheLimit(): BrowserActivity {
        val browser = LauncherStart.browser()
        // The limit is stored as a String setting.
        SettingsManager.downloadNum = "1"
        downloadFromPage(browser, "big.zip", "application/zip")
        // big.zip must be DOWNLOADING before next.zip is added, so that next.zip is the one that
        // gets queued.
        LauncherStart.idleUntil { bean("big.zip")?.state == DownloadFileBeanState.DOWNLOADING.ordinal }
        downloadFromPage(browser, "next.zip", "application/zip")
        LauncherStart.idleUntil { bean("next.zip")?.state == DownloadFileBeanState.WAITTODOWNLOAD.ordinal }
        return browser
    }

    @Test
    fun atTheLimitANewDownloadWaitsThenRuns() {
        twoDownloadsAtTheLimit()
        // Checks that next.zip is still waiting at a moment when big.zip is really receiving
        // bytes.
        LauncherStart.idleUntil { bean("big.zip")!!.currentSize > 0 }
        assertEquals(DownloadFileBeanState.WAITTODOWNLOAD.ordinal, bean("next.zip")!!.state)
        assertEquals(DownloadFileBeanState.DOWNLOADING.ordinal, bean("big.zip")!!.state)
        assertServed("big.zip")
        assertServed("next.zip")
    }

    @Test
    fun atTheLimitTheWaitingDownloadRunsWhileTheListIsOnScreen() {
        val browser = twoDownloadsAtTheLimit()
        val manager = LauncherStart.fileManager(browser)
        val list = manager.supportFragmentManager.fragments.first { it is com.zendarel.sharkbrowser.fragment.FileDownloadFragment }
            .requireView().findViewById<RecyclerView>(R.id.commonList)
        // A tap on the waiting row changes nothing: it keeps its turn.
        LauncherStart.rows(list).single { it.findViewById<TextView>(R.id.stateText).text == app.getString(R.string.waiting) }.performClick()
        deliverServiceCommands()
        assertEquals(DownloadFileBeanState.WAITTODOWNLOAD.ordinal, bean("next.zip")!!.state)
        // A stop the list asks for ends the service, as Android does.
        LauncherStart.idleUntil {
            // If the app asked the service to stop, its controller is destroyed and cleared.
            // finished() then delivers the next queued Intent to a newly built service.
            if (shadowOf(app).nextStoppedService != null) service?.destroy().also { service = null }
            finished("big.zip") && finished("next.zip")
        }
        assertServed("big.zip")
        assertServed("next.zip")
    }

    @Test
    fun anM3u8sSegmentsGoIntoTheVideosOwnFolder() {
        val browser = LauncherStart.browser()
        downloadFromPage(browser, "list.m3u8", "application/vnd.apple.mpegurl")
        LauncherStart.idleUntil { finished("list.m3u8") }
        downloadFromPage(browser, "other.m3u8", "application/vnd.apple.mpegurl")
        LauncherStart.idleUntil { finished("other.m3u8") }
        // The same playlist again is refused: no more segments.
        downloadFromPage(browser, "list.m3u8", "application/vnd.apple.mpegurl")
        // Each non-comment playlist line is a segment path. All of them must lie in one folder
        // beside the playlist, named after it without its extension, and that folder must hold 2
        // files for list.m3u8 and 1 for other.m3u8. So the refused repeat added nothing.
        for ((name, count) in listOf("list.m3u8" to 2, "other.m3u8" to 1)) {
            val playlist = File(bean(name)!!.localPath)
            val folders = playlist.readLines().filter { !it.startsWith("#") }.map { File(it).parentFile }.toSet()
            assertEquals(setOf(File(playlist.parentFile, playlist.nameWithoutExtension)), folders)
            assertEquals(count, folders.single().list()!!.size)
        }
        // No .ts file is left loose in the media group's folder.
        assertTrue(File(FileManager.getGroupPath(com.zendarel.sharkbrowser.data.emus.FileGroup.MEDIA)).listFiles()!!.none { it.name.endsWith(".ts") })
    }

    // A limit of two, taken by two downloads whose bodies wait for the gate.
    private fun twoHeldDownloadsAtTheLimit(): BrowserActivity {
        val browser = LauncherStart.browser()
        SettingsManager.downloadNum = "2"
        for (name in listOf("held1.zip", "held2.zip")) {
            downloadFromPage(browser, name, "application/zip")
            // Each held download must be running before the next is added, so both slots are
            // filled.
            LauncherStart.idleUntil { bean(name)?.state == DownloadFileBeanState.DOWNLOADING.ordinal }
        }
        return browser
    }

    @Test
    fun twoDownloadsEndingTogetherStartTheWaitingOneOnce() {
        val browser = twoHeldDownloadsAtTheLimit()
        downloadFromPage(browser, "big.zip", "application/zip")
        // big.zip is the third download, so at a limit of two it waits.
        LauncherStart.idleUntil { bean("big.zip")?.state == DownloadFileBeanState.WAITTODOWNLOAD.ordinal }
        // The list is on screen; both end before the main thread, where OkDownload reports, hears of either.
        LauncherStart.fileManager(browser)
        // Both held bodies are released at once.
        gate.countDown()
        // Builds an OkDownload task with the same URL, folder and file name, and asks StatusUtil
        // whether an equal task is pending or running.
        fun running(name: String) = File(bean(name)!!.localPath).let {
            StatusUtil.isSameTaskPendingOrRunning(DownloadTask.Builder(url(name), it.parentFile!!).setFilename(it.name).build())
        }
        // Polls for up to 1500 × 20 ms = 30 s, sleeping only while either download still runs, and
        // without idling the main looper. As a result, both completions reach the main thread
        // together.
        repeat(1500) { if (running("held1.zip") || running("held2.zip")) Thread.sleep(20) }
        LauncherStart.idleUntil { bean("big.zip")!!.currentSize > 0 }
        // The service must not have stopped itself while big.zip was still to run.
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
        assertServed("big.zip")
    }

    @Test
    fun aDownloadAddedAgainOrLetInBeforeItsServerAnswersRunsOnce() {
        val browser = twoHeldDownloadsAtTheLimit()
        // slow.zip's server answers after 3 s; meanwhile the two running ones end and it is added again.
        downloadFromPage(browser, "slow.zip", "application/zip")
        gate.countDown()
        // The held downloads end while slow.zip still waits for its headers.
        LauncherStart.idleUntil { finished("held1.zip") && finished("held2.zip") }
        downloadFromPage(browser, "slow.zip", "application/zip")
        // The second add is refused with the "already added" toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.alreadyAddToDownload)))
        assertServed("slow.zip")
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun aBlankNameIsRefusedSoAPlaylistsSegmentsGetTheirOwnFolder() {
        val browser = LauncherStart.browser()
        browser.mSharkBrowser!!.openNewTab("https://example.org/list.html")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(browser.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView).downloadListener
            .onDownloadStart(url("list.m3u8"), "", "", "application/vnd.apple.mpegurl", 100)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.fileNameEdit).performClick()
        // The edit screen is built from the Intent that the click on the name field started.
        val edit = Robolectric.buildActivity(com.zendarel.sharkbrowser.activity.FileNameEditActivity::class.java, shadowOf(browser).nextStartedActivity).setup().get()
        // A blank name must keep the edit screen open, and "show" must close it. The assertion
        // compares isFinishing with name.isNotBlank() on each pass.
        for (name in listOf("   ", "show")) {
            edit.findViewById<TextView>(R.id.rName).text = name
            edit.findViewById<View>(R.id.saveCurrentData).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(name.isNotBlank(), edit.isFinishing)
        }
        // The latest toast is the prompt the blank name caused.
        assertEquals("请输入名称!", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<TextView>(R.id.download).performClick()
        deliverServiceCommands()
        LauncherStart.idleUntil { finished("list.m3u8") }
        val media = File(FileManager.getGroupPath(FileGroup.MEDIA))
        // The renamed playlist is saved as show.m3u8 in the media folder, and its two segments go
        // into a folder named show.
        assertEquals(File(media, "show.m3u8").path, File(bean("list.m3u8")!!.localPath).path)
        assertEquals(2, File(media, "show").list()!!.size)
    }

    @Test
    fun deletingAnM3u8InTheFileManagerRemovesItsSegmentsAndNothingElse() {
        val browser = LauncherStart.browser()
        for (name in listOf("list.m3u8", "other.m3u8")) {
            downloadFromPage(browser, name, "application/vnd.apple.mpegurl")
            LauncherStart.idleUntil { finished(name) }
        }
        val playlist = File(bean("list.m3u8")!!.localPath)
        // walk() includes the segment folder itself, so the expected loss covers the folder, its
        // segments and the playlist.
        val gone = File(playlist.parentFile, playlist.nameWithoutExtension).walk().toSet() + playlist
        // Snapshots every file under external storage and the app's external files folder.
        fun files() = listOf(Environment.getExternalStorageDirectory(), app.getExternalFilesDir(null)!!).flatMap { it.walk() }.toSet()
        val before = files()
        val manager = LauncherStart.fileManager(browser)
        manager.findViewById<ViewPager>(R.id.viewPager).currentItem = FileManagerActivity.PAGE_FILE_MANAGER
        val tiles = manager.findViewById<ViewGroup>(R.id.fileGroupLayout)
        // The group tiles appear asynchronously, so the test waits for them.
        LauncherStart.idleUntil { tiles.childCount > 0 }
        tiles.children.first { it.getTag(R.id.file_group_tag) == FileGroup.MEDIA }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The last FileManagerBaseFragment is the media page that was just opened.
        val page = manager.supportFragmentManager.fragments.last { it is FileManagerBaseFragment }.requireView()
        fun row() = LauncherStart.rows(page.findViewById(R.id.commonList)).firstOrNull { it.findViewById<TextView>(R.id.fileName).text == playlist.name }
        LauncherStart.idleUntil { row() != null }
        row()!!.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        page.findViewById<View>(R.id.delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Deleted for good, not moved to the recycle bin.
        ShadowDialog.getLatestDialog().run {
            findViewById<View>(R.id.delete_file_with_recycle_select_btn).performClick()
            findViewById<View>(R.id.delete_file_with_recycle).performClick()
        }
        LauncherStart.idleUntil { !playlist.exists() }
        // What disappeared must equal exactly the expected set. Every segment and the playlist
        // must go, and nothing else may be removed.
        assertEquals(gone, before - files())
    }

    @Test
    fun anM3u8DownloadFetchesItsSegmentsAndPointsThePlaylistAtThem() {
        val browser = LauncherStart.browser()
        downloadFromPage(browser, "list.m3u8", "application/vnd.apple.mpegurl")
        LauncherStart.idleUntil { finished("list.m3u8") }
        val playlist = File(bean("list.m3u8")!!.localPath)
        val lines = playlist.readLines().filter { !it.startsWith("#") }
        assertEquals(2, lines.size)
        // The segment files' bytes must match the served segments, in playlist order.
        assertEquals(listOf(files["seg0.ts"]!!.toList(), files["seg1.ts"]!!.toList()), lines.map { File(it).readBytes().toList() })
    }

    @Test
    fun downloadAndAddToBookshelfPutsTheBookOnTheShelf() {
        val browser = LauncherStart.browser()
        downloadFromPage(browser, "book.txt", "text/plain", R.id.downloadAndAddBookSelf)
        assertServed("book.txt")
        val shelf = DBManager.daoSession!!.localNovelBeanDao.loadAll()
        // The shelf holds exactly one book, and its path is the downloaded file.
        assertEquals(listOf(bean("book.txt")!!.localPath), shelf.map { it.localPath })
        assertFalse(shelf.single().name.isNullOrEmpty())
    }

    @Test
    fun aHeaderWithoutFilenameKeepsTheNameFromTheAddress() {
        // The reply carries only an extended filename* parameter, with no plain filename= form,
        // and a body of 10486 zero bytes.
        server.createContext("/cd/") { ex ->
            ex.responseHeaders.add("Content-Disposition", "attachment; filename*=UTF-8''%E5%B9%B4%E6%8A%A5.pdf")
            ex.sendResponseHeaders(200, 10486)
            ex.responseBody.use { it.write(ByteArray(10486)) }
        }
        val browser = LauncherStart.browser()
        browser.mSharkBrowser!!.openNewTab("https://example.org/report.html")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(browser.mTabManager.getActiveTab()!!.getKingWeb()!!.curWebView).downloadListener
            .onDownloadStart("http://127.0.0.1:${server.address.port}/cd/get?id=7", "", "", "application/pdf", 4)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        // The size comes from the same reply, just before the name would.
        LauncherStart.idleUntil { dialog.findViewById<TextView>(R.id.fileSize).text.toString() == "0.01MB" }
        val name = dialog.findViewById<TextView>(R.id.file_name_edit).text.toString()
        // The shown name must not contain raw header text.
        assertFalse(name, name.contains("filename"))
    }

    @Test
    fun theUpdateOffersPackageComesFromTheReplacementServerAndIsOfferedForInstall() {
        // The replacement server answers from the stub data folder. The system property points the
        // app's server base at it until the finally block clears it.
        val replacement = ReplacementServer.start(0, File("stubs/server/data"))
        System.setProperty("sharkbrowser.server", "http://127.0.0.1:${replacement.address.port}")
        try {
            val browser = LauncherStart.browser()
            // The start shows exactly one UpdateDialog. Confirming it opens the download dialog,
            // whose download button starts the package download.
            ShadowDialog.getShownDialogs().filterIsInstance<UpdateDialog>().single().findViewById<View>(R.id.btn_confirm).performClick()
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.download).performClick()
            val apk = "https://api.app-update.example/download/sharkbrowser-7.5.0.apk"
            fun bean() = FileManager.findDownloadFileBeanByUrl(apk)
            // No downloadFromPage call is involved here, so each poll delivers the queued service
            // commands itself.
            LauncherStart.idleUntil { deliverServiceCommands(); bean()?.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal }
            assertEquals(DownloadFileBeanState.DOWNLOADSUCCESS.ordinal, bean()!!.state)
            val file = File(bean()!!.localPath)
            assertEquals("apk", file.extension)
            // The test expects the replacement server's package body to be the text "APK "
            // followed by the URL.
            assertEquals("APK $apk", file.readText())
            // After success, the app starts an activity for the package-archive MIME type, which
            // offers the install.
            assertEquals("application/vnd.android.package-archive", shadowOf(browser).nextStartedActivity.type)
            // Offered again at the next start, the package already fetched is not fetched twice.
            LauncherStart.browser()
            ShadowDialog.getShownDialogs().filterIsInstance<UpdateDialog>().last().findViewById<View>(R.id.btn_confirm).performClick()
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.download).performClick()
            deliverServiceCommands()
            assertTrue(ShadowToast.showedToast(app.getString(R.string.alreadyAddToDownload)))
        } finally {
            System.clearProperty("sharkbrowser.server")
            replacement.stop(0)
        }
    }
}
