/*
 * Exercises the password pad of PrivateSecurityVerification: setting a password takes two matching
 * entries, and the app-lock mode survives activity recreation and goes away only on the right
 * password. Digits are typed by clicking children of the password_nums container, then letting the
 * main looper run 200 ms so each entry is handled before the next check. The saved password is
 * compared in the list-style string form held by BrowserHelper's lock setting.
 */
package com.zendarel.sharkbrowser.fragment

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.PrivacyLockSetting
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrivateSecurityVerificationTest {

    @Test
    fun aPasswordIsSavedOnlyWhenEnteredTwiceAlike() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Collects every boolean the fragment reports through the callback, in order.
        val answers = mutableListOf<Boolean>()
        PrivateSecurityVerification.show2(activity.supportFragmentManager, PrivateSecurityVerification.VerifHandle.SET) {
            answers += it
            true
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The fragment is reached through getInstance; the !! fails the test if nothing is shown.
        val view = PrivateSecurityVerification.getInstance()!!.requireView()
        val keys = view.findViewById<ViewGroup>(R.id.password_nums)
        val title = view.findViewById<TextView>(R.id.passwordVerifyTitle)
        fun type(vararg digits: Int) {
            // Maps a digit to a key index: 1 to 9 sit at children 0 to 8 and 0 at child 10, so
            // child 9 is never pressed. For example, type(1, 2, 3, 4) clicks children 0, 1, 2 and
            // 3.
            digits.forEach { keys.getChildAt(if (it == 0) 10 else it - 1).performClick() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }

        type(1, 2, 3, 4)
        assertEquals("再次输入密码", title.text)
        // A different second entry only changes the prompt; nothing is saved and no callback fires
        // yet.
        type(1, 2, 3, 5)
        assertEquals("请输入相同的密码", title.text)
        type(1, 2, 3, 4)
        // The callback fired exactly once, with true, and only after the matching entry.
        assertEquals(listOf(true), answers)
        // The digits are stored as the list's string form, so 1, 2, 3, 4 becomes "[1, 2, 3, 4]".
        assertEquals("[1, 2, 3, 4]", BrowserHelper.getLockSetting().password)
    }

    @Test
    fun theAppLockStillAsksForThePasswordWhenItsScreenIsRecreated() {
        // Seeds a saved, enabled lock so APPVERIFY mode has a password to check against.
        BrowserHelper.saveLockSetting(PrivacyLockSetting(password = "[1, 2, 3, 4]", passwordEnable = true))
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        PrivateSecurityVerification.show2(controller.get().supportFragmentManager, PrivateSecurityVerification.VerifHandle.APPVERIFY) { true }
        shadowOf(Looper.getMainLooper()).idle()
        // recreate rebuilds the activity and its fragments are restored, so later lookups must go
        // through controller.get() and not the old activity.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // Re-reads the fragments on every call, so it sees the lock's removal after a correct
        // entry.
        fun lock() = controller.get().supportFragmentManager.fragments.filterIsInstance<PrivateSecurityVerification>()
        val view = lock().single().requireView()
        // Still the app lock: no close button, only the password.
        assertEquals(View.GONE, view.findViewById<TextView>(R.id.securityVerificationCose).visibility)
        val keys = view.findViewById<ViewGroup>(R.id.password_nums)
        fun type(vararg digits: Int) {
            // Here a digit maps straight to child digit − 1; only 1 to 5 are typed, so no zero
            // case is needed.
            digits.forEach { keys.getChildAt(it - 1).performClick() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        type(1, 2, 3, 5)
        // A wrong password leaves the lock in place.
        assertEquals(1, lock().size)
        type(1, 2, 3, 4)
        assertTrue(lock().isEmpty())
    }
}
