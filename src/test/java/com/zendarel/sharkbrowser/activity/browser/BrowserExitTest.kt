package com.zendarel.sharkbrowser.activity.browser

import android.os.Looper
import android.view.View
import com.zendarel.sharkbrowser.LauncherStart
import com.zendarel.sharkbrowser.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.time.Duration

/**
 * Leaving the browser from the launcher start: back twice on the home page, and the menu's exit.
 * Both end in System.exit, which a security manager refuses here (JDK 17 still lets a test set one).
 */
@RunWith(RobolectricTestRunner::class)
class BrowserExitTest {
    private class ExitRefused(val status: Int) : SecurityException()

    @Before
    fun refuseExit() = System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) = throw ExitRefused(status)
    })

    @After
    fun allowExit() {
        System.setSecurityManager(null)
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    @Test
    fun backTwiceOnTheHomePageEndsTheProcess() {
        val activity = LauncherStart.browser()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.doubleClickToQuit), ShadowToast.getTextOfLatestToast())
        // A second press after 1.5 s only shows the hint again; a quick one ends the process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        ShadowToast.reset()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.doubleClickToQuit), ShadowToast.getTextOfLatestToast())
        assertEquals(0, assertThrows(ExitRefused::class.java) { activity.onBackPressed() }.status)
    }

    @Test
    fun exitInTheMenuFinishesAndEndsTheProcess() {
        val activity = LauncherStart.browser()
        activity.findViewById<View>(R.id.menuBox).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val exit = ShadowDialog.getLatestDialog().findViewById<View>(R.id.exitImage)
        assertEquals(0, assertThrows(ExitRefused::class.java) { exit.performClick() }.status)
        assertTrue(activity.isFinishing)
    }
}
