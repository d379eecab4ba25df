/*
 * Checks one download's whole life without the browser screen. A loopback server serves a single
 * 300,000-byte PDF, and DownloadService is started directly with url, name and suffix extras. The
 * saved file is then listed by FileMangerAdapter, deleted into the recycle bin, and restored from
 * FileManagerTrashFragment. setUp gives the test its own database file, a temporary download
 * folder and storage permissions before the service runs, and tearDown detaches and closes that
 * database. In PAUSED looper mode, main-thread work only runs when idleUntil idles the looper.
 */
package com.zendarel.sharkbrowser.module.download

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.FileMangerAdapter
import com.liulishuo.okdownload.OkDownload
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.fragment.FileManagerTrashFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.KingDbOpenHelper
import com.zendarel.sharkbrowser.db.dao.DaoMaster
import com.zendarel.sharkbrowser.manager.FileManager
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
import org.robolectric.annotation.LooperMode
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class DownloadTaskTest {
    /**
     * Byte values cycle modulo 251, so any misplaced chunk changes the content.
     */
    private val body = ByteArray(300_000) { (it % 251).toByte() }
    private lateinit var server: HttpServer
    private lateinit var helper: KingDbOpenHelper
    private val app get() = SharkApp.instance

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/files/report.pdf") { ex ->
                ex.responseHeaders.add("Content-Type", "application/pdf")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        shadowOf(app).grantPermissions(*BaseActivity.STORAGE_PERMISSIONS)
        // A database file of its own keeps other test classes' records out.
        helper = KingDbOpenHelper(app, "download-test.db")
        DBManager.setDaoSession(DaoMaster(helper.writableDb).newSession())
        // A new temporary folder for each test means no earlier file can collide with report.pdf.
        FileManager.setDownloadFilePath(Files.createTempDirectory("dl").toString())
        // One OkDownload per sandbox: a second setSingletonInstance throws.
        runCatching { OkDownload.setSingletonInstance(OkDownload.Builder(app).build()) }
    }

    @After
    fun tearDown() {
        server.stop(0)
        DBManager.setDaoSession(null)
        helper.close()
    }

    /**
     * Polls for up to 20 s, idling the main looper every 20 ms. At the deadline it returns
     * silently, leaving the assertions that follow to report the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun downloadedFileIsMarkedFinishedListedBinnedAndRestored() {
        val url = "http://127.0.0.1:${server.address.port}/files/report.pdf"
        SettingsManager.put("key_mobile_download", true)
        val start = Intent().putExtra("url", url).putExtra("name", "report.pdf").putExtra("suffix", ".pdf")
        Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1)
        idleUntil { FileManager.findDownloadFileBeanByUrl(url)?.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal }
        val record = FileManager.findDownloadFileBeanByUrl(url)!!
        assertEquals(DownloadFileBeanState.DOWNLOADSUCCESS.ordinal, record.state)
        val saved = File(record.localPath)
        assertTrue(body.contentEquals(saved.readBytes()))

        val docs = File(FileManager.getGroupPath(FileGroup.DOCUMENT))
        val adapter = FileMangerAdapter(app, FileManager.getChildFiles(docs))
        val list = RecyclerView(app).apply {
            layoutManager = LinearLayoutManager(app)
            this.adapter = adapter
            // Measuring and laying out at 1000×2000 px creates row views, without which
            // findViewHolderForAdapterPosition(0) would return null.
            measure(exactly(1000), exactly(2000))
            layout(0, 0, 1000, 2000)
        }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("report.pdf", row.findViewById<TextView>(R.id.fileName).text)

        // The adapter removes the row at once, but the trash record is written asynchronously,
        // hence the wait that follows.
        adapter.deleteChecked(adapter.mDatas.single(), true)
        assertEquals(0, adapter.itemCount)
        val trashRecords = DBManager.daoSession!!.deleteFileBeanDao
        idleUntil { trashRecords.count() > 0L }
        assertFalse(saved.exists())
        assertTrue(File(FileManager.getGroupPath(FileGroup.TRASH), "report.pdf").exists())
        // Deleting the file also removes its download record.
        assertEquals(null, FileManager.findDownloadFileBeanByUrl(url))

        // The recycle bin lists it; checking all and restoring puts it back where it was.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val trash = FileManagerTrashFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, trash).commitNow()
        // The recycle-bin list loads asynchronously, so the test waits until it holds the one
        // file.
        idleUntil { trash.view?.findViewById<RecyclerView>(R.id.commonList)?.adapter?.itemCount == 1 }
        trash.requireView().findViewById<TextView>(R.id.trash_checkAll).performClick()
        trash.requireView().findViewById<TextView>(R.id.restoreFile).performClick()
        assertTrue(saved.exists())
        assertEquals(0L, trashRecords.count())
    }

    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
}
