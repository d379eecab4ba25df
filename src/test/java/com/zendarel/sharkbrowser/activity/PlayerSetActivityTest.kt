package com.zendarel.sharkbrowser.activity

import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingKeys
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerSetActivityTest {

    private fun PlayerSetActivity.switch(row: Int) =
        findViewById<android.view.View>(row).findViewById<SwitchButton>(R.id.switchBtn)

    @Test
    fun switchesShowAndStoreThePlayerSettings() {
        val activity = Robolectric.buildActivity(PlayerSetActivity::class.java).setup().get()
        // Background play and picture-in-picture start on, playing in the page off.
        assertTrue(activity.switch(R.id.playOnBackground).isChecked)
        assertTrue(activity.switch(R.id.playOnSystemWindow).isChecked)
        assertFalse(activity.switch(R.id.playOnWebBox).isChecked)

        activity.switch(R.id.playOnWebBox).isChecked = true
        activity.switch(R.id.playOnBackground).isChecked = false
        activity.switch(R.id.playOnSystemWindow).isChecked = false

        assertTrue(SettingsManager.getBoolean("key_isplayonweb"))
        assertFalse(SettingsManager.getBoolean("key_isplayonbackground", true))
        assertFalse(SettingsManager.getBoolean(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, true))
    }
}
