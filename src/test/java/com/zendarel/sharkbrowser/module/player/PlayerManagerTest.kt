/*
 * Robolectric tests of PlayerManager, the shared player object, driven against a local HTTP
 * server. Each test starts the server on a free port with a small clip, two m3u8 playlists (one
 * ending with #EXT-X-ENDLIST, one without) and a 302 redirect, and ends by stopping the player and
 * then the server. Media is registered with ShadowMediaPlayer before play is called so that the
 * shadow player can prepare the source. Playback and history arrive asynchronously, so tests drain
 * the main looper and poll instead of asserting at once. Most tests first set
 * KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW to false, which keeps the player in the app window rather than
 * the floating window.
 */
package com.zendarel.sharkbrowser.module.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import com.zendarel.sharkbrowser.dialog.ForScreenDialog
import com.calsavik.base.BaseAppliaction
import com.sun.net.httpserver.HttpServer
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingKeys
import com.zendarel.sharkbrowser.manager.SettingsManager
import net.telsario.videosdk.player.PlayerHelper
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseAppliaction::class)
class PlayerManagerTest {

    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each context answers any request with status 200 and a fixed body, sending the body's
        // byte count as its length.
        fun serve(path: String, body: String) = server.createContext(path) {
            val bytes = body.toByteArray()
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.use { out -> out.write(bytes) }
        }
        serve("/clip.mp4", "video")
        // No #EXT-X-ENDLIST line, so under the HLS format this playlist may still grow and reads
        // as live; vod.m3u8 ends with that line.
        serve("/live.m3u8", "#EXTM3U\n#EXTINF:10,\na.ts\n")
        serve("/vod.m3u8", "#EXTM3U\n#EXTINF:10,\na.ts\n#EXT-X-ENDLIST\n")
        // Redirects to vod.m3u8 with no body (length -1); $base is read when a request arrives,
        // after startServer has set it.
        server.createContext("/moved.m3u8") {
            it.responseHeaders.add("Location", "$base/vod.m3u8")
            it.sendResponseHeaders(302, -1)
            it.close()
        }
        server.start()
        // The port is known only once the server is bound, so base can only be built here.
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() {
        // PlayerManager is a shared object, so it is stopped before the server goes away and no
        // player is left showing for the next test.
        PlayerManager.stop()
        server.stop(0)
    }

    /**
     * Drains the main looper up to 100 times with 20 ms sleeps, about 2 s in all, and returns as
     * soon as done() holds; it never fails on its own, and the caller's assertions do that.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun playingAUrlShowsThePlayerAndRecordsItsHistory() {
        SettingsManager.put(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, false)
        val url = "$base/clip.mp4"
        // A 60 000 ms clip registered for this url so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        PlayerManager.play(activity, url, url, "Clip", false, true, null)
        idleUntil { PlayerManager.isPlaying() }

        assertTrue(PlayerManager.isShowing())
        assertEquals("Clip", PlayerManager.playerHolder()!!.getIjkPlayer().curTitle)
        assertTrue(PlayerManager.isPlaying())
        var history = PlayerHelper.getLookHistory()
        // The history entry may lag playback, so the test polls up to 50 times, 20 ms apart,
        // before asserting.
        for (i in 0 until 50) {
            if (history.any { it.url == url }) break
            Thread.sleep(20)
            history = PlayerHelper.getLookHistory()
        }
        assertEquals("Clip", history.single { it.url == url }.title)

        // stop hides the player with no looper drain, so isShowing is already false right after.
        PlayerManager.stop()
        assertFalse(PlayerManager.isShowing())
    }

    @Test
    fun theVideoHistoryListsTheLastPlayedVideoFirst() {
        SettingsManager.put(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The urls differ only in their query, so each is a separate history entry, and its title
        // is the query, e.g. first.
        val urls = listOf("$base/clip.mp4?first", "$base/clip.mp4?second", "$base/clip.mp4?third")
        for (url in urls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
            PlayerManager.play(activity, url, url, url.substringAfter('?'), false, true, null)
            // Each play waits for its own history entry, so the entries are saved in the order
            // first, second, third.
            idleUntil { PlayerHelper.getLookHistory().any { it.url == url } }
        }

        // Entries left by other plays are filtered out, and the rest must come newest first:
        // third, second, first.
        val order = PlayerHelper.getLookHistory().map { it.url }.filter { it in urls }
        assertEquals(urls.reversed(), order)
    }

    @Test
    fun theCastButtonOpensTheDeviceList() {
        // A device path rather than an http url, so the server plays no part in this test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/cast.mp4"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        SettingsManager.put(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayerManager.play(activity, null, "/sdcard/cast.mp4", "Cast", true, false, null)
        shadowOf(Looper.getMainLooper()).idle()

        // The cast button lives in the player's view; the looper is drained after the click so any
        // posted work has run before the dialog is checked.
        PlayerManager.playerHolder()!!.findViewById<View>(R.id.video_forscreen).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is ForScreenDialog)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun firstUseAsksForTheFloatingWindowAndDecliningPlaysInTheApp() {
        // Unlike the other tests, this one never sets KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, so play
        // asks about the floating window and shows no player yet.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/clip.mp4"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        PlayerManager.play(activity, null, "/sdcard/clip.mp4", "Clip", true, false, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(PlayerManager.isShowing())

        // Cancelling is expected to show the in-app player, store false for the floating-window
        // setting and clear the first-use flag.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(PlayerManager.isShowing())
        // Both keys are read with a default of true, so false here means a value was actually
        // written.
        assertFalse(SettingsManager.getBoolean(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, true))
        assertFalse(SettingsManager.getBoolean(SettingKeys.KEY_FIRST_USE_VIDEO_PLAYER, true))
    }

    @Test
    fun resolvingFollowsRedirectsAndKeepsLiveStreamsAsGiven() {
        // Wraps the callback form of resolveVideoUri: the latch waits up to 5 s for the callback,
        // and the assertion fails if it never comes.
        fun resolve(url: String): Pair<String, Boolean> {
            val latch = CountDownLatch(1)
            // Starts as an empty uri and false, and is replaced by the callback's values.
            var result = "" to false
            PlayerManager.resolveVideoUri(url) { uri, isLive ->
                result = uri to isLive
                latch.countDown()
            }
            assertTrue(latch.await(5, TimeUnit.SECONDS))
            return result
        }

        // The 302 resolves to its target, and that playlist, having an end marker, is not live.
        assertEquals("$base/vod.m3u8" to false, resolve("$base/moved.m3u8"))
        // With no end marker the url comes back unchanged and flagged as live.
        assertEquals("$base/live.m3u8" to true, resolve("$base/live.m3u8"))
        // No context serves this path, so the server answers 404; the url still comes back as
        // given and not live.
        assertEquals("$base/gone.mp4" to false, resolve("$base/gone.mp4"))
    }

    @Test
    fun closingTheFullScreenPlayerTurnsTheScreenBackToPortrait() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/full.mp4"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        SettingsManager.put(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayerManager.play(activity, null, "/sdcard/full.mp4", "Full", true, false, null)
        shadowOf(Looper.getMainLooper()).idle()

        // Enters full screen, the state from which stop is expected to restore portrait
        // orientation.
        PlayerManager.playerHolder()!!.findViewById<View>(R.id.video_fullscreen_n).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PlayerManager.isFullScreenIn())

        PlayerManager.stop()
        // stop runs with no looper drain after it, so the orientation is set back at once.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun sharingTheVideoPassesItsTitleAsTheNameAndItsAddress() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/share.mp4"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        SettingsManager.put(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var shared: List<String?> = emptyList()
        // The callback records only the path, name and url it is given; the text argument is
        // ignored.
        PlayerManager.play(activity, null, "/sdcard/share.mp4", "Holiday", true, false, object : PlayerManager.PlayerClickCallback {
            override fun onShareClick(videoPath: String, videoName: String, url: String?, text: String) {
                shared = listOf(videoPath, videoName, url)
            }
        })
        shadowOf(Looper.getMainLooper()).idle()

        PlayerManager.playerHolder()!!.findViewById<View>(R.id.video_share_f).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The local path serves as both the video path and the url, and the title Holiday becomes
        // the name.
        assertEquals(listOf("/sdcard/share.mp4", "Holiday", "/sdcard/share.mp4"), shared)
    }

    @Test
    fun playingInTheFloatingWindowStopsThePlayerOfTheAppWindow() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/first.mp4"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/second.mp4"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        SettingsManager.put(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayerManager.play(activity, null, "/sdcard/first.mp4", "First", true, false, null)
        idleUntil { PlayerManager.isPlaying() }
        // Kept so the test can check afterwards that this in-app player itself stopped, not only
        // PlayerManager.
        val first = PlayerManager.playerHolder()!!.getIjkPlayer()
        assertTrue(first.isPlaying())

        // Overlay permission is granted and the setting turned on, so the second play goes to the
        // floating window.
        ShadowSettings.setCanDrawOverlays(true)
        SettingsManager.put(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, true)
        PlayerManager.play(activity, null, "/sdcard/second.mp4", "Second", true, false, null)
        idleUntil { PlayerManager.isPlaying() }

        assertTrue(PlayerManager.isSystemWindow())
        assertEquals("Second", PlayerManager.playerHolder()!!.getIjkPlayer().curTitle)
        // The first player reports not playing once the floating one has started.
        assertFalse(first.isPlaying())
    }
}
