package com.zendarel.sharkbrowser.module.download

import android.os.Looper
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
import com.zendarel.sharkbrowser.data.MultProgressData
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.KingDbOpenHelper
import com.zendarel.sharkbrowser.db.dao.DaoMaster
import com.zendarel.sharkbrowser.manager.FileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class DownloadTaskTest {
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
        helper = KingDbOpenHelper(app, "download-test.db")
        DBManager.setDaoSession(DaoMaster(helper.writableDb).newSession())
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

    @Test
    fun downloadedFileIsListedMovedToTheRecycleBinAndOutOfTheRecords() {
        val url = "http://127.0.0.1:${server.address.port}/files/report.pdf"
        val bean = FileManager.generateDownloadFileBean(url, null, null, "pdf", false)
        var saved: File? = null
        OkDownloadTask(1).download(bean, object : DownloadCallback {
            override fun onStart(total: Long) {}
            override fun onProgress(progress: Long, total: Long, speed: Long) {}
            override fun onProgressData(total: Long, progress: Long, datat: MultProgressData) {}
            override fun onSuccess(file: File) { saved = file }
            override fun onFailure(msg: String) {}
            override fun onTaskReady(start: Boolean, task: IDownloadTask) {}
            override fun onCancel() {}
        })
        val deadline = System.currentTimeMillis() + 20_000
        while (saved == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(bean.localPath, saved!!.path)
        assertTrue(body.contentEquals(saved!!.readBytes()))

        val docs = File(FileManager.getGroupPath(FileGroup.DOCUMENT))
        val adapter = FileMangerAdapter(app, FileManager.getChildFiles(docs))
        val list = RecyclerView(app).apply {
            layoutManager = LinearLayoutManager(app)
            this.adapter = adapter
            measure(exactly(1000), exactly(2000))
            layout(0, 0, 1000, 2000)
        }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("report.pdf", row.findViewById<TextView>(R.id.fileName).text)
        assertNotNull(FileManager.findDownloadFileBeanByUrl(url))

        adapter.deleteChecked(adapter.mDatas.single(), true)
        assertEquals(0, adapter.itemCount)
        val trashRecords = DBManager.daoSession!!.deleteFileBeanDao
        val trashDeadline = System.currentTimeMillis() + 5_000
        while (trashRecords.count() == 0L && System.currentTimeMillis() < trashDeadline) Thread.sleep(20)
        assertFalse(saved!!.exists())
        assertTrue(File(FileManager.getGroupPath(FileGroup.TRASH), "report.pdf").exists())
        assertEquals(null, FileManager.findDownloadFileBeanByUrl(url))
        assertEquals(docs.path, DBManager.daoSession!!.deleteFileBeanDao.loadAll().single().originalPath)
    }

    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
}
