package com.zendarel.sharkbrowser.module.player

import android.app.Activity
import android.os.Looper
import com.calsavik.base.BaseAppliaction
import net.telsario.videosdk.player.PlayerHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseAppliaction::class)
class PlayerManagerTest {

    @Test
    fun playingAUrlShowsThePlayerAndRecordsItsHistory() {
        val url = "https://example.org/clip.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        PlayerManager.play(activity, url, url, "Clip", false, true, null)
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }

        assertTrue(PlayerManager.isShowing())
        assertEquals("Clip", PlayerManager.playerHolder()!!.getIjkPlayer().curTitle)
        assertTrue(PlayerManager.isPlaying())
        var history = PlayerHelper.getLookHistory()
        for (i in 0 until 50) {
            if (history.isNotEmpty()) break
            Thread.sleep(20)
            history = PlayerHelper.getLookHistory()
        }
        assertEquals(url, history.single().url)
        assertEquals("Clip", history.single().title)

        PlayerManager.stop()
        assertFalse(PlayerManager.isShowing())
    }
}
