/*
 * Robolectric tests that start the whole BrowserActivity and drive the video player from a web
 * page: a page's script reports a video, the tab's video button is clicked, and PlayerManager
 * plays it in the app. A local HTTP server serves a five-byte clip and answers any /m4s/ request
 * with a 206 partial response whose Content-Range gives a total of 4096 bytes. playPageVideo calls
 * launch and then openPage; openPage needs an activity that launch has set up. Tab views, playback
 * and dialogs arrive asynchronously, so the helpers drain the main looper and poll with
 * LauncherStart.idleUntil. After each test the player is stopped, both uncaught-exception handlers
 * are reset and the server is stopped.
 */
package com.zendarel.sharkbrowser.module.player

import android.Manifest
import android.media.MediaPlayer
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.LauncherStart
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.manager.SettingKeys
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import com.zendarel.sharkbrowser.module.webwidget.M4SVideoParser
import com.zendarel.sharkbrowser.pluginmanagement.PluginData
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.zendarel.sharkbrowser.widget.VideoTimingCloseDialog
import net.telsario.videosdk.player.ExoVideoView
import net.telsario.videosdk.player.IjkVideoView
import net.telsario.videosdk.player.PlayerExhibitionView
import net.telsario.videosdk.player.PlayerHelper
import net.telsario.videosdk.player.PlayerStateListener
import net.telsario.videosdk.bean.PlayHistory
import com.zendarel.sharkbrowser.crash.CrashHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.net.InetSocketAddress
import java.time.Duration

/** The video player's jobs from the launcher start: a page's video played in the app's player. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerJobsTest {
    private lateinit var server: HttpServer
    /**
     * Only prints the trace; launch installs it as both the test thread's handler and the default
     * handler.
     */
    private val report = Thread.UncaughtExceptionHandler { _, e -> e.printStackTrace() }
    private lateinit var base: String
    /**
     * Kept so tests can pause and resume the activity after launch returns.
     */
    private lateinit var controller: ActivityController<BrowserActivity>

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/clip.mp4") {
            // The declared length, 5, matches the five bytes of the body.
            it.sendResponseHeaders(200, 5)
            it.responseBody.use { out -> out.write("video".toByteArray()) }
        }
        // bilibili's pieces answer a ranged request with their total length.
        server.createContext("/m4s/") {
            // Only the first 1024 bytes are sent; the total of 4096 is what the pieces' Range is
            // expected to widen to, bytes=0-4095.
            it.responseHeaders.add("Content-Range", "bytes 0-1023/4096")
            it.sendResponseHeaders(206, 1024)
            it.responseBody.use { out -> out.write(ByteArray(1024)) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() {
        PlayerManager.stop()
        // launch replaced both the default handler and the test thread's own handler, so both are
        // cleared here.
        Thread.setDefaultUncaughtExceptionHandler(null)
        Thread.currentThread().uncaughtExceptionHandler = null
        server.stop(0)
    }

    private fun launch(): BrowserActivity {
        SettingsManager.put("key_privacypolicy", true)
        SettingsManager.put("key_splash_animation_guide", false)
        // Storage and phone-state permissions are granted ahead, so setup finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
        )
        // A crash reaches the test's log instead of ending the JVM (CrashHandler exits).
        Thread.currentThread().uncaughtExceptionHandler = report
        controller = Robolectric.buildActivity(BrowserActivity::class.java).setup()
        // Five seconds of main-looper time for the start-up work that setup leaves queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Waits until start-up has installed CrashHandler as the default; replacing it any earlier
        // would let CrashHandler overwrite report afterwards.
        LauncherStart.idleUntil { Thread.getDefaultUncaughtExceptionHandler() is CrashHandler }
        Thread.setDefaultUncaughtExceptionHandler(report)
        return controller.get()
    }

    private fun openPage(activity: BrowserActivity, url: String): KingWeb {
        // Two seconds of looper time let the new tab and its KingWeb exist before getActiveTab
        // reads them.
        activity.mSharkBrowser!!.openNewTab(url)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val web = activity.mTabManager.getActiveTab()!!.getKingWeb()!!
        // No real page loads under Robolectric, so the client's start and finish callbacks are
        // called by hand, in that order.
        shadowOf(web.curWebView).webViewClient.onPageStarted(web.curWebView, url, null)
        shadowOf(web.curWebView).webViewClient.onPageFinished(web.curWebView, url)
        shadowOf(Looper.getMainLooper()).idle()
        return web
    }

    /** A page whose script reports a <video>; its 播放 button is clicked. */
    private fun playPageVideo(millis: Int = 60_000): BrowserActivity {
        // In-app playback, not the floating window.
        SettingsManager.put(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, false)
        // millis becomes the shadow clip's duration, 60 s unless a caller passes another.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("$base/clip.mp4"), ShadowMediaPlayer.MediaInfo(millis, 0))
        val activity = launch()
        val web = openPage(activity, "https://example.org/watch")
        // The tab's floating buttons are inflated off the main thread.
        repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        (shadowOf(web.curWebView).getJavascriptInterface("kingWeb") as KingWeb.VideoTagFinder)
            .toPlay("""{"videoSrc":"$base/clip.mp4","title":"Clip","poster":"","duration":"60"}""")
        // The click target is the parent of tvMode_video, which must be visible first.
        LauncherStart.idleUntil { (web.findViewById<View>(R.id.tvMode_video)?.parent as? View)?.visibility == View.VISIBLE }
        (web.findViewById<View>(R.id.tvMode_video).parent as View).performClick()
        LauncherStart.idleUntil { PlayerManager.isPlaying() }
        return activity
    }

    private fun click(id: Int) {
        // Ids are looked up in the current player holder, so the player must be showing.
        PlayerManager.playerHolder()!!.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPageVideoPlaysInTheAppsPlayerWhenWebPlayIsOff() {
        playPageVideo()
        assertTrue(PlayerManager.isPlaying())
        assertEquals("Clip", PlayerManager.playerHolder()!!.getIjkPlayer().curTitle)
    }

    /** The page's ranged requests for bilibili's pieces, [first] answered before [second]; the pair plays in the app. */
    private fun playBilibiliPieces(activity: BrowserActivity, first: String, second: String): KingWeb {
        // Both pieces get a 600 s MediaInfo so the shadow player can prepare either one.
        for (piece in listOf("$base/m4s/v-30032.m4s", "$base/m4s/a-30280.m4s")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(piece), ShadowMediaPlayer.MediaInfo(600_000, 0))
        }
        val web = openPage(activity, "https://www.bilibili.com/video/BV1")
        // Hands the client a request as the page would make it: a ranged GET for bytes 0 to 1023,
        // not for the main frame. The returned response is not used.
        fun load(url: String) = shadowOf(web.curWebView).webViewClient.shouldInterceptRequest(web.curWebView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Range" to "bytes=0-1023")
        })
        load("$base/m4s/$first")
        // About half a second of looper and real time separates the pieces, so the first answer is
        // handled before the second request arrives.
        repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        load("$base/m4s/$second")
        LauncherStart.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // First use asks about the floating window; declined, the pair plays in the app.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_cancel).performClick()
        LauncherStart.idleUntil { PlayerManager.isPlaying() }
        return web
    }

    @Test
    fun bilibiliPiecesPlayAsOneVideoWithTheirWholeRangeAndANewPageForgetsThem() {
        val activity = launch()
        playBilibiliPieces(activity, "v-30032.m4s", "a-30280.m4s")
        assertTrue(PlayerManager.isPlaying())
        // The parser's shared state after both pieces: each source's Range spans the whole 4096
        // bytes given in the 206 answer.
        val pair = M4SVideoParser.m4sVideoData!!.multiSource!!
        assertEquals("bytes=0-4095", pair.audioSource!!.headers["Range"])
        assertEquals("bytes=0-4095", pair.videoSource!!.headers["Range"])

        // Opening another page is expected to drop the parsed pair.
        openPage(activity, "https://example.org/other")
        assertNull(M4SVideoParser.m4sVideoData)
    }

    @Test
    fun bilibiliPiecesPlayedAfterAClipReplayAndShareTheirVideoNotTheClip() {
        val activity = playPageVideo()
        // The pair is asked about like a first use of the player.
        SettingsManager.put(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, true)
        SettingsManager.put(SettingKeys.KEY_FIRST_USE_VIDEO_PLAYER, true)
        playBilibiliPieces(activity, "v-30032.m4s", "a-30280.m4s")
        // The player's current url is the video piece's, so the earlier clip's url does not
        // linger.
        assertEquals("$base/m4s/v-30032.m4s", PlayerManager.playerHolder()!!.getIjkPlayer().curUrl)
    }

    @Test
    fun bilibiliSoundAnsweredFirstWaitsForTheVideoAndPlaysAndPausesWithIt() {
        // Every MediaPlayer the shadow creates is collected, so the sound piece's player can be
        // found by its data source.
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // The pieces are answered in the other order here: sound first, then video.
        playBilibiliPieces(launch(), "a-30280.m4s", "v-30032.m4s")
        assertTrue(PlayerManager.isPlaying())
        // Evaluated on each call, so it always picks the newest player on the sound piece's data
        // source.
        val sound = { players.last { shadowOf(it).dataSource == DataSource.toDataSource("$base/m4s/a-30280.m4s") } }
        LauncherStart.idleUntil { sound().isPlaying }
        assertTrue(sound().isPlaying)
        // The same button is expected to pause the video and the separate sound player together,
        // and a second click resumes both.
        click(R.id.video_ctl_play_pause_n)
        assertFalse(PlayerManager.isPlaying())
        assertFalse(sound().isPlaying)
        click(R.id.video_ctl_play_pause_n)
        assertTrue(sound().isPlaying)
    }

    @Test
    fun theFullScreenButtonEntersAndTheBackButtonLeavesFullScreen() {
        playPageVideo()
        assertFalse(PlayerManager.isFullScreenIn())
        click(R.id.video_fullscreen_n)
        assertTrue(PlayerManager.isFullScreenIn())
        // video_finish is expected to leave full screen while keeping the player showing.
        click(R.id.video_finish)
        assertFalse(PlayerManager.isFullScreenIn())
        assertTrue(PlayerManager.isShowing())
    }

    @Test
    fun thePlayerPlaysOnInTheBackgroundOnlyWithBackgroundPlayOn() {
        playPageVideo()
        // With key_isplayonbackground not yet stored, pausing the activity leaves the video
        // playing.
        controller.pause()
        assertTrue(PlayerManager.isPlaying())

        controller.resume()
        // With the setting turned off, the next pause is expected to close the player, not just
        // pause it.
        SettingsManager.put("key_isplayonbackground", false)
        controller.pause()
        assertFalse(PlayerManager.isShowing())
    }

    /** The player's timer set to 播放完 on a page's video; the clip plays to its end and the timer asks whether to go on. */
    private fun sleepTimerAsks(): KingWeb {
        val web = playPageVideo().mTabManager.getActiveTab()!!.getKingWeb()!!
        // The seek guide of the first full screen (it pauses the video) was seen before.
        PlayerHelper.setNotFirstOperation("key_isFirst_full_screen")
        click(R.id.video_fullscreen_n)
        // Opens the timer menu and picks the option that waits for the clip to end.
        click(R.id.playerTiming_f)
        click(R.id.timingClose_PlayOver)
        // 61 s of looper time carries the 60 s clip past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        LauncherStart.idleUntil { ShadowDialog.getLatestDialog() is VideoTimingCloseDialog }
        return web
    }

    @Test
    fun theSleepTimersQuitPausesThePagesVideo() {
        val web = sleepTimerAsks()
        // quitPlay is expected to pause the page's own video by evaluating pauseVideo(); in its
        // WebView.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.quitPlay).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("pauseVideo();", shadowOf(web.curWebView).lastEvaluatedJavascript)
    }

    @Test
    fun theSleepTimersCountdownEndPausesThePagesVideo() {
        val web = sleepTimerAsks()
        // The dialog counts down 11 s on its own timer.
        LauncherStart.idleUntil { shadowOf(web.curWebView).lastEvaluatedJavascript == "pauseVideo();" }
        assertEquals("pauseVideo();", shadowOf(web.curWebView).lastEvaluatedJavascript)
        // PlayerManager.timingPause is expected to be set once the countdown has ended.
        assertTrue(PlayerManager.timingPause)
    }

    @Test
    fun decoder2SwitchesInOnlyOnceItsPluginIsInstalled() {
        playPageVideo()
        // KEY_FIRST_SWITCH_ENGINE is marked done before the click, whereas the full-screen tip
        // test below removes it.
        PlayerHelper.setNotFirstOperation(PlayerHelper.KEY_FIRST_SWITCH_ENGINE)
        click(R.id.video_decode_n)
        // Without the plugin, the click leaves the engine on something other than
        // IjkVideoView.index.
        assertNotEquals(IjkVideoView.index, PlayerHelper.getLastVideoEngine())

        // Marks the plugin installed; the same click then switches to IjkVideoView.index.
        PluginHelp.updateInstallPlugin(true, PluginData("IJK播放器", "", PluginEnum.IJKPLAYER.model))
        click(R.id.video_decode_n)
        assertEquals(IjkVideoView.index, PlayerHelper.getLastVideoEngine())
    }

    @Test
    fun aClipThatDecoder1CannotDecodeOffersDecoder2WhichInstallsAndPlaysIt() {
        // The plugin list and the engine choice live in preferences that outlast a test in this JVM.
        PluginHelp.updateInstallPlugin(false, PluginData("IJK播放器", "", PluginEnum.IJKPLAYER.model))
        // The test starts on ExoVideoView's engine, so the failure below happens on decoder 1.
        PlayerHelper.setLastVideoEngine(ExoVideoView.index)
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        playPageVideo()
        // An unsupported-media error raised on the newest player stands for decoder 1 failing on
        // the clip.
        shadowOf(players.last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
        shadowOf(Looper.getMainLooper()).idle()
        // Decoder 1 fails on the clip: the player offers Decoder 2.
        assertEquals(View.VISIBLE, PlayerManager.playerHolder()!!.findViewById<View>(R.id.installPlayer2).visibility)
        click(R.id.installPlayer2)
        // Waits until the newest player is an IjkMediaPlayer and PlayerManager reports playing.
        LauncherStart.idleUntil { players.last() is IjkMediaPlayer && PlayerManager.isPlaying() }
        assertTrue(PluginHelp.pluginIsInstalled(PluginEnum.IJKPLAYER))
        assertTrue(players.last() is IjkMediaPlayer && PlayerManager.isPlaying())
        val engine = PlayerManager.playerHolder()!!.findViewById<TextView>(R.id.video_decode_n).text
        // The engine button then shows decoder 2's label from the app's strings.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.video_decode_engine_2), engine)
    }

    @Test
    fun inFullScreenOneTapOnTheFirstSwitchsTipPlaysDecoder2AndTakesTheTipAway() {
        PluginHelp.updateInstallPlugin(false, PluginData("IJK播放器", "", PluginEnum.IJKPLAYER.model))
        PlayerHelper.setLastVideoEngine(ExoVideoView.index)
        // The first switch's tip not yet seen (the preferences outlast a test in this JVM), the seek guide seen.
        (PlayerHelper::class.java.getDeclaredField("sVideoSP").apply { isAccessible = true }.get(null) as android.content.SharedPreferences)
            .edit().remove(PlayerHelper.KEY_FIRST_SWITCH_ENGINE).putBoolean("key_isFirst_full_screen", false).commit()
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        playPageVideo()
        // The error is raised in full screen, where the switch tip is expected to appear after
        // installPlayer2 is clicked.
        click(R.id.video_fullscreen_n)
        shadowOf(players.last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
        shadowOf(Looper.getMainLooper()).idle()
        click(R.id.installPlayer2)
        LauncherStart.idleUntil { PlayerManager.playerHolder()!!.findViewById<View>(R.id.switch_engine_iKnow) != null }
        click(R.id.switch_engine_iKnow)
        LauncherStart.idleUntil { players.last() is IjkMediaPlayer && PlayerManager.isPlaying() }
        assertTrue(players.last() is IjkMediaPlayer && PlayerManager.isPlaying())
        // After the one tap, the tip's view is gone from the holder.
        assertNull(PlayerManager.playerHolder()!!.findViewById<View>(R.id.switch_engine_iKnow))
    }

    @Test
    fun losingWifiPausesThePlayingVideoAndItsToastSaysSo() {
        val app = RuntimeEnvironment.getApplication()
        // Each context has its own ConnectivityManager: the app's and the browser's both change.
        fun network(type: Int, vararg contexts: android.content.Context) {
            for (context in contexts) shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Wi-Fi is set before launch, so the app starts out on Wi-Fi.
        network(ConnectivityManager.TYPE_WIFI, app)
        // A clip of 70 s or more (a shorter one counts as an ad, which pause leaves playing).
        val browser = playPageVideo(120_000)
        // A network change that keeps Wi-Fi leaves the video playing.
        network(ConnectivityManager.TYPE_WIFI, app, browser)
        assertTrue(PlayerManager.isPlaying())
        // Mobile data on both contexts pauses the video, and the latest toast's text contains 暂停.
        network(ConnectivityManager.TYPE_MOBILE, app, browser)
        assertFalse(PlayerManager.isPlaying())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("暂停"))
    }

    @Test
    fun autoChosenAfterAQualityTakesTheMarkAndTheRateAndKeepsTheQualityRow() {
        playPageVideo()
        val player = PlayerManager.playerHolder()!!.getIjkPlayer()
        // The app's listener, offering two qualities of the clip.
        player.setPlayerStateListener(object : PlayerStateListener by player.playerStateCallback {
            override fun getRateSources() = linkedMapOf("1080" to "$base/clip.mp4", "480" to "$base/clip.mp4?low")
        })
        click(R.id.more_setting_pixel)
        // Only the first three rows of the selector are taken, as 1080, the second row and the
        // automatic choice; the second goes unused.
        val (high, _, auto) = PlayerManager.playerHolder()!!.findViewById<ViewGroup>(R.id.rate_slecter_layout).children.toList()
        high.performClick()
        // Picking the high quality and then auto: the high row stays visible but loses its
        // selected mark, and the player's view shows 自动 as the rate.
        auto.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, high.visibility)
        assertEquals(View.GONE, high.findViewById<View>(R.id.rate_selecte).visibility)
        assertEquals("自动", player.children.filterIsInstance<PlayerExhibitionView>().single().curRate)
    }

    @Test
    fun aRowCheckedForDeletionStaysTheOnlyOneSelectedAfterTheListScrolls() {
        playPageVideo()
        (1..30).forEach { PlayerHelper.saveLookHistory(PlayHistory("Clip $it", "$base/clip$it.mp4", "")) }
        click(R.id.play_history_button)
        click(R.id.play_history_delete)
        val holder = PlayerManager.playerHolder()!!
        val list = holder.findViewById<RecyclerView>(R.id.play_history_list)
        // A list four rows high, so rows scrolled away are reused for later entries.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 200)
        // Only the first row's checkbox is ticked.
        list.getChildAt(0).findViewById<CheckBox>(R.id.video_history_checkbutton).performClick()
        // Twenty scrolls of 60 px, 1200 px in all, move reused rows onto later entries, yet the
        // delete label must still count exactly one.
        repeat(20) { list.scrollBy(0, 60) }
        assertEquals("删除（1）", holder.findViewById<TextView>(R.id.play_history_delete2).text.toString())
    }
}
