/*
 * Checks the player settings screen: each row's SwitchButton starts from the stored value and
 * writes its changes to SettingsManager. On a build reporting a MIUI version name, the
 * float-window row sends the user to the system's permission editor. It then checks the permission
 * again when that screen returns.
 */
package com.zendarel.sharkbrowser.activity

import android.app.Activity
import android.app.AppOpsManager
import com.kyleduo.switchbutton.SwitchButton
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingKeys
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PlayerSetActivityTest {

    /**
     * Each row reuses one layout, so its switch is found inside the row by the shared switchBtn
     * id.
     */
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
        // With a default of true these only pass if false was actually written.
        assertFalse(SettingsManager.getBoolean("key_isplayonbackground", true))
        assertFalse(SettingsManager.getBoolean(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, true))
    }

    @Test
    fun onMiuiTheFloatWindowPermissionGivenInItsSettingsTurnsPictureInPictureOn() {
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12")
        // Picture-in-picture starts off, so the last asserts show the return from the editor
        // turned it on.
        SettingsManager.put(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, false)
        val activity = Robolectric.buildActivity(PlayerSetActivity::class.java).setup().get()
        // The system's answer to MIUI's float-window check: not allowed, until the user allows it.
        var mode = AppOpsManager.MODE_IGNORED
        // The internal IAppOpsService interface is loaded by name and implemented by a Proxy. The
        // Proxy answers checkOperationForDevice with the current mode and returns null for every
        // other call. It replaces the private mService of this activity's AppOpsManager.
        val service = Class.forName("com.android.internal.app.IAppOpsService")
        AppOpsManager::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(activity.getSystemService(AppOpsManager::class.java),
            Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, _ -> if (method.name == "checkOperationForDevice") mode else null })
        activity.switch(R.id.floatWindowPermissions).isChecked = false
        // MIUI's own permission editor opens; the user allows the float window there and comes back.
        val editor = shadowOf(activity).nextStartedActivityForResult
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.intent.action)
        // The proxy's lambda reads mode each time, so this changes what the next check returns.
        mode = AppOpsManager.MODE_ALLOWED
        // Even a cancelled result makes the activity check again and find the permission allowed.
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.switch(R.id.floatWindowPermissions).isChecked)
        assertTrue(activity.switch(R.id.playOnSystemWindow).isChecked)
        assertTrue(SettingsManager.getBoolean(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW))
    }
}
