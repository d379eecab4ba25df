/*
 * Builds single settings screens on their own, with no browser behind them, and checks that a
 * choice made on each is stored in SettingsManager and shown on the screen; one test also listens
 * on RxBus for the home tile event that a switch sends.
 */
package com.zendarel.sharkbrowser.activity

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.calsavik.base.util.RxBus
import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.event.HomeBookmarkAddEvent
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    @Test
    fun theAdNetworkChoiceIsSavedAndOnlyItIsMarked() {
        val activity = Robolectric.buildActivity(ADNetworkChoseActivity::class.java).setup().get()
        // Tapping the shutdown row stores mode 2; that row's check mark shows while the other
        // row's mark is gone.
        activity.findViewById<View>(R.id.rl_shutdown).performClick()
        assertEquals(2, SettingsManager.getAdNetworkMode())
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.iv_shutdown).visibility)
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.iv_wifiandTraffic).visibility)
    }

    @Test
    fun turningOffMostVisitedRemovesItsHomeTile() {
        val events = mutableListOf<HomeBookmarkAddEvent>()
        // The subscription is made before the screen is built, so an event sent during setup would
        // be caught too; a list holding a single del shows that the switch alone sent it, and
        // disposing right after the switch ends the collection.
        val sub = RxBus.observe(HomeBookmarkAddEvent::class.java).subscribe { events.add(it) }
        val activity = Robolectric.buildActivity(PreviousSettingActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.mostVisitedSwitchBox).findViewById<SwitchButton>(R.id.switchBtn).isChecked = false
        sub.dispose()
        assertFalse(SettingsManager.isShowMostVisited())
        assertEquals(listOf("del"), events.map { it.data!!.action })
    }

    @Test
    fun anEditedDesktopIdentifierIsUsedInDesktopMode() {
        val activity = Robolectric.buildActivity(CheckUaActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.browserIdentifying_pc).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<EditText>(R.id.uaIdentifyEdit).setText("Desk/1.0")
        activity.findViewById<View>(R.id.uaIdentifySave).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The desktop flag is set so that getUserAgent answers for desktop mode, where the edited
        // value must come back.
        SettingsManager.put("curuserAgentPC", true)
        assertEquals("Desk/1.0", SettingsManager.getUserAgent())
        assertEquals("Desk/1.0", activity.findViewById<View>(R.id.browserIdentifying_pc)
            .findViewById<TextView>(R.id.grayNameCode).text.toString())
    }
}
