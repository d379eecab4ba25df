/*
 * Opens the auto-read speed dialog on a bare activity with a listener that records each callback
 * as a string, then checks the stored speed, the speed label and the order of callbacks.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.module.novelreader.NovelHelp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Auto-read: the speed sheet shown while the reader scrolls by itself. */
@RunWith(RobolectricTestRunner::class)
class NovelAutoReadSettingDialogTest {

    @Test
    fun aPickedSpeedIsShownKeptAndPassedOnAndTheStopButtonEndsAutoRead() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val calls = mutableListOf<String>()
        val dialog = NovelAutoReadSettingDialog(activity, object : AutoReadSettingListener {
            override fun onStart() { calls += "start" }
            override fun onStop() { calls += "stop" }
            override fun onVolume(volume: Int) { calls += "volume $volume" }
        })
        dialog.show()

        // Picking 3 stores 3, but the label then reads 4, one above the stored value.
        dialog.onTouchResponse(3)
        assertEquals(3, NovelHelp.getAutoModeSpeed())
        assertEquals("当前速度 4", dialog.findViewById<TextView>(R.id.curVelocity).text.toString())

        dialog.findViewById<View>(R.id.stopAutomode).performClick()
        // The stop callback is checked only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("volume 3", "start", "stop"), calls)
    }
}
