/*
 * Checks requestPermission both ways: a denied request answers its callback with false and shows
 * its tip as a toast, while a permission already held answers true at once.
 */
package com.zendarel.sharkbrowser.activity.base

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun aDeniedRequestAnswersFalseWithItsTipAndAHeldOneAnswersAtOnce() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val answers = mutableListOf<Boolean>()
        activity.requestPermission(BaseActivity.MICROPHONE_PERMISSIONS, "需要麦克风权限") { answers += it }
        val asked = shadowOf(activity).lastRequestedPermission
        // The denial is fed back with the request code and permissions that the shadow recorded,
        // as the system would answer.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(false), answers)
        assertEquals("需要麦克风权限", ShadowToast.getTextOfLatestToast())

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.requestPermission(BaseActivity.MICROPHONE_PERMISSIONS) { answers += it }
        // The second answer arrives with no result sent back, so a held permission is answered
        // without a request.
        assertEquals(listOf(false, true), answers)
    }
}
