/*
 * Runs account, push and network scenarios against a replacement HTTP server that each test starts
 * on a free port and stops afterwards. The sharkbrowser.server property points the app's API calls
 * at that server: start sets it after the launcher start, and tests that build their screens
 * directly call serve alone. Sign-in goes through LoginActivity's buttons, and the tests then wait
 * on SettingsManager.userData, so later checks see the stored user, its sync keys and the novel
 * shelf the server keeps per user.
 */
package com.zendarel.sharkbrowser.activity

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.CheckBox
import com.sun.net.httpserver.HttpServer
import com.umeng.message.PushAgent
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.content.TextContent
import cn.jpush.im.android.api.model.Message
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.activity.thirdparty_push.ThirdpartyPushActivity
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.data.UserData
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.WebNovelBean
import com.zendarel.sharkbrowser.manager.SettingKeys
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.player.PlayerManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.util.DataSource
import server.ReplacementServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port; serve reads the real one back from
        // server.address.
        server = ReplacementServer.start(0, File("stubs/server/data"))
    }

    /** The launcher start, then the app's servers answer from the replacement server. */
    private fun start() = launch().also { serve() }

    private fun serve() = System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server.address.port}")

    @After
    fun stopServer() {
        // A default uncaught-exception handler is process-wide, so one set during this test would
        // otherwise stay for the next test in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null)
        System.clearProperty("sharkbrowser.server")
        server.stop(0)
    }

    /** Signs in with QQ on the login screen. */
    private fun signIn(): UserData {
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().findViewById<View>(R.id.loginQQ).performClick()
        // The returned user is the one SettingsManager holds after the sign-in started by loginQQ
        // completes.
        return await { SettingsManager.userData }
    }

    @Test
    fun signingInFromTheMenuKeepsTheUserAndItsSyncKeys() {
        val activity = start().get()
        // The lambda picks which view of the menu to tap; with nobody signed in, loginHeader leads
        // to LoginActivity.
        menu(activity) { it.findViewById(R.id.loginHeader) }
        val login = next(activity, LoginActivity::class.java)
        login.findViewById<View>(R.id.loginWeChat).performClick()
        assertEquals("微信用户", await { SettingsManager.userData }.nickName)
        assertTrue(SettingsManager.getJGuid().startsWith("jg"))
        assertTrue(SettingsManager.getSyncKey().isNotEmpty())
        assertTrue(login.isFinishing)
        // Signed in, the menu's header opens the profile.
        menu(activity) { it.findViewById(R.id.loginHeader) }
        assertEquals(UserInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun cancellingTheAccountNeedsTheAgreementAndClosesTheProfile() {
        serve()
        signIn()
        val profile = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        profile.findViewById<View>(R.id.logOutAccount).performClick()
        idle()
        profile.findViewById<View>(R.id.logOutAccount_nextStep).performClick()
        idle()
        // The first next-step press, with the box unchecked, only shows the agreement tip; once
        // the box is checked, the second press reaches the confirm button.
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.user_agreement_tip).visibility)
        profile.findViewById<CheckBox>(R.id.agreeCheckBox).isChecked = true
        profile.findViewById<View>(R.id.logOutAccount_nextStep).performClick()
        idle()
        profile.findViewById<View>(R.id.logOutAccount_confirm).performClick()
        // The block gives null while a user is still stored, so the wait ends only after the
        // account has been removed.
        await { if (SettingsManager.userData == null) true else null }
        assertTrue(profile.isFinishing)
    }

    @Test
    fun anUpdatePushForAKnownBookmarkReplacesItAndTheRestIsApplied() {
        start()
        val dao = await { DBManager.daoSession }.bookmarkBeanDao
        dao.insert(BookmarkBean().apply { userWebID = "w1"; title = "Old"; url = "https://a.example"; folderID = "0" })
        val content = TextContent()
        // The bklist extra holds an edit for w1, which is already stored, and an add for w2; the
        // checks want two rows with w1 retitled, not a third row.
        content.setStringExtra("bklist", """[{"userWebID":"w1","title":"New","url":"https://a.example","folderID":"0","action":"edit"},""" +
            """{"userWebID":"w2","title":"Second","url":"https://b.example","folderID":"0","action":"add"}]""")
        // The DAO is read straight after sendMessage, so the bookmarks must be applied by the time
        // it returns.
        JMessageClient.sendMessage(Message(content))
        val rows = dao.loadAll().associateBy { it.userWebID }
        assertEquals("New", rows["w1"]!!.title)
        assertEquals("Second", rows["w2"]!!.title)
        assertEquals(2, rows.size)
    }

    @Test
    fun theNovelShelfGoesUpAtSignInAndComesBackPerUser() {
        start()
        // The novel is stored locally before signing in, so only the sign-in can carry it to the
        // cloud shelf.
        await { DBManager.daoSession }.webNovelBeanDao.insert(WebNovelBean().apply {
            bookId = "b1"; bookName = "Sea Tales"; chapterUrl = "https://novels.example/1"; updateTime = 5; state = "edit"
        })
        val user = signIn()
        // The block yields the cloud data only once it contains nslist, since the upload started
        // by the sign-in may finish later.
        val shelf = await {
            runBlocking { AppApi.getCloudNovelData("t", "1", user.unionId) }.data.takeIf { it.contains("nslist") }
        }
        val book = JSONObject(shelf).getJSONArray("nslist").getJSONObject(0)
        assertEquals("b1", book.getString("bookID"))
        assertEquals("Sea Tales", book.getString("title"))
        // Another unionId gets empty data, so the shelf is kept per user.
        assertTrue(runBlocking { AppApi.getCloudNovelData("t", "1", "somebody-else") }.data.isEmpty())
    }

    @Test
    fun aPushedUrlOpensInTheBrowser() {
        start()
        val app = RuntimeEnvironment.getApplication()
        // The as? cast yields null while the push agent has no UmengNotificationClickHandler set.
        val handler = await { PushAgent.getInstance(app).notificationClickHandler as? UmengNotificationClickHandler }
        val message = UMessage(JSONObject("""{"msg_id":"m1","display_type":"notification","body":{"after_open":"go_url","url":"https://example.org/pushed"}}"""))
        handler.openUrl(app, message)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        assertEquals("https://example.org/pushed", started.getStringExtra("URL"))
        // The start comes from the application context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for a start made outside an activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // A phone maker's channel opens the push screen, which hands the URL on and closes.
        assertTrue(app.packageManager.queryIntentActivities(Intent(app, ThirdpartyPushActivity::class.java), 0).isNotEmpty())
    }

    @Test
    fun losingWifiPausesThePlayingVideo() {
        val activity = start().get()
        SettingsManager.put(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, false)
        // The registered media info gives Robolectric's media player a 60-second clip at that path
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/clip.mp4"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        PlayerManager.play(activity, null, "/sdcard/clip.mp4", "Clip", true, false, null)
        await { if (PlayerManager.isPlaying()) true else null }
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The first broadcast reports a Wi-Fi connection, under which playback must go on; the
        // second reports a mobile one, which must pause it.
        activity.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        idle()
        assertTrue(PlayerManager.isPlaying())
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        activity.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        idle()
        assertFalse(PlayerManager.isPlaying())
        PlayerManager.stop()
    }
}
