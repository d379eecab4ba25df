/*
 * Checks the activity extensions that stack fragments: addFragment puts pages into one container,
 * and popFragment and popBackStackImmediate take them off again. Each step idles the main looper
 * so queued fragment transactions are applied before the fragment list is read.
 */
package com.zendarel.sharkbrowser.ext

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class PageA : Fragment()
class PageB : Fragment()

@RunWith(RobolectricTestRunner::class)
class ActivityFragmentExtKtTest {

    /**
     * Two pages share the content container, with PageB added above PageA.
     */
    private fun activityWithTwoPages(): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.addFragment(android.R.id.content, PageA())
        activity.addFragment(android.R.id.content, PageB())
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun backClosesAddedPagesOneByOneThenLeavesBackToTheActivity() {
        val activity = activityWithTwoPages()
        val manager = activity.supportFragmentManager

        // popFragment returns false while it has removed a page, and true once no page is left to
        // remove.
        assertFalse(activity.popFragment())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(manager.fragments.single() is PageA)

        assertFalse(activity.popFragment())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(manager.fragments.isEmpty())
        assertTrue(activity.popFragment())
    }

    @Test
    fun closingByPageNameRemovesThatPageAndEveryPageAboveIt() {
        val activity = activityWithTwoPages()
        val manager = activity.supportFragmentManager

        // Passing PageA's simple name removes PageA together with PageB above it, which leaves no
        // back-stack entry.
        manager.fragments.last().popBackStackImmediate(PageA::class.java.simpleName)

        assertEquals(0, manager.backStackEntryCount)
        assertTrue(manager.fragments.isEmpty())
    }
}
