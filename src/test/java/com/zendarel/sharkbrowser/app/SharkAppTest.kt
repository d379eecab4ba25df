/*
 * Checks that SharkApp.instance is the Robolectric application and that currentActivity follows
 * the most recently resumed of two BaseActivity instances, returning null once both are destroyed.
 */
package com.zendarel.sharkbrowser.app

import com.zendarel.sharkbrowser.activity.base.BaseActivity
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharkAppTest {

    @Test
    fun startTracksTheTopActivity() {
        assertSame(RuntimeEnvironment.getApplication(), SharkApp.instance)
        val first = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val second = Robolectric.buildActivity(BaseActivity::class.java).setup()
        assertSame(second.get(), SharkApp.currentActivity())
        second.pause().stop().destroy()
        // Once the second activity is destroyed, resuming the first makes it current again.
        first.resume()
        assertSame(first.get(), SharkApp.currentActivity())
        first.pause().stop().destroy()
        assertNull(SharkApp.currentActivity())
    }
}
