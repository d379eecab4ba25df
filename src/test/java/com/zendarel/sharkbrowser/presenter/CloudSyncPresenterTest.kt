/*
 * Checks CloudSyncPresenter's bookmark upload against a local HttpServer on the fixed synch path.
 * The handler records the uploaded body and the unionid header, then replies with the code in the
 * code field. Before each test, RetrofitUtil is pointed at the server and a user is signed in
 * through SettingsManager. The tests then check the view result, what was uploaded, and the sync
 * state and hasSynced flag stored in SettingsManager. JUnit builds a new instance per test, so
 * server, code, uploaded and unionId start fresh each time.
 */
package com.zendarel.sharkbrowser.presenter

import android.os.Looper
import com.calsavik.base.download.RetrofitUtil
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.data.UserData
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CloudSyncPresenterTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * This is the code the server puts in every reply. 10000 is the value the success test sees,
     * and aRefusedUpload sets 10002 to get a failure.
     */
    private var code = 10000
    /**
     * This stays empty unless a request reaches the server, which the auto-sync test relies on.
     */
    private var uploaded = ""
    private var unionId: String? = null

    /**
     * result stays null until a fail or success callback runs, so awaitResult can poll it.
     */
    private val view = object : CloudSyncContract.View {
        var result: String? = null
        override fun syncCloudDataStart() {}
        override fun syncCloudDataFail(status: String, msg: String) { result = "error" }
        override fun syncCloudDataSuccess() { result = "success" }
    }

    @Before
    fun startServer() {
        // Only this exact path is served, so a request to any other path gets a 404 from
        // HttpServer instead of being recorded.
        server.createContext("/browser/v4/bookmarks/666666666/synch") { ex ->
            uploaded = ex.requestBody.reader().readText()
            unionId = ex.requestHeaders.getFirst("unionid")
            val body = """{"code":$code,"msg":"","data":""}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // The cached Retrofit is cleared before the call, so this test's port becomes the base
        // URL.
        resetRetrofit()
        RetrofitUtil.getRetrofit("http://127.0.0.1:${server.address.port}/")
        // The first constructor argument is what the success test expects to arrive as the unionid
        // header.
        SettingsManager.userData = UserData("u-1", "Ann")
    }

    @After
    fun stopServer() {
        server.stop(0)
        resetRetrofit()
    }

    // RetrofitUtil keeps the first base URL; each test serves on its own port.
    private fun resetRetrofit() =
        RetrofitUtil::class.java.getDeclaredField("mRetrofit").apply { isAccessible = true }.set(RetrofitUtil, null)

    /**
     * userWebID is set to the title so that each bookmark carries a distinct value. A null action
     * marks a bookmark with no pending change.
     */
    private fun bookmark(title: String, action: String?) = BookmarkBean().apply {
        this.title = title
        this.userWebID = title
        this.action = action
        this.isFolder = false
    }

    /**
     * This polls up to 250 × 20 ms, about 5 s, and drains the main looper between checks.
     */
    private fun awaitResult() = repeat(250) {
        if (view.result == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun onlyChangedBookmarksGoUpAndASuccessRecordsTheSync() {
        // Only "changed" has an action, so the assertions below require "untouched" to be absent
        // from the upload body.
        DBManager.daoSession!!.bookmarkBeanDao.insert(bookmark("changed", "add"))
        DBManager.daoSession!!.bookmarkBeanDao.insert(bookmark("untouched", null))
        CloudSyncPresenter(view).syncData(true)
        awaitResult()
        assertEquals("success", view.result)
        assertEquals("u-1", unionId)
        assertTrue(uploaded.contains("changed"))
        assertFalse(uploaded.contains("untouched"))
        // A success leaves sync state 0 and marks hasSynced, while a refusal leaves state 1 and
        // hasSynced false.
        assertEquals(0, SettingsManager.getSyncState())
        assertTrue(SettingsManager.hasSynced())
    }

    @Test
    fun aRefusedUploadLeavesTheSyncToBeRetried() {
        code = 10002
        // This calls syncBookmarks directly with one edited bookmark, bypassing the database.
        CloudSyncPresenter(view).syncBookmarks(listOf(bookmark("a", "edit")), false)
        awaitResult()
        assertEquals("error", view.result)
        assertEquals(1, SettingsManager.getSyncState())
        assertFalse(SettingsManager.hasSynced())
    }

    @Test
    fun automaticSyncWaitsForTheAutoSyncSwitchAndASignedInUser() {
        // syncData() with no argument is the automatic path. With auto-sync off it must not
        // upload.
        SettingsManager.setAutoSync(false)
        CloudSyncPresenter(view).syncData()
        SettingsManager.setAutoSync(true)
        // Auto-sync is back on, but with no signed-in user syncHomeBookmarks must also not upload.
        SettingsManager.userData = null
        CloudSyncPresenter(view).syncHomeBookmarks(emptyList(), true)
        // There is no callback to wait for, so a fixed 200 ms pause plus one idle gives any stray
        // request time to show up.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, view.result)
        assertEquals("", uploaded)
    }
}
