/*
 * Checks, under Robolectric with BaseAppliaction, that SpUtils reads an untouched flag as true
 * until resetBoolean turns it false, and that values stored with putValue come back under their
 * keys.
 */
package com.calsavik.base.util

import com.calsavik.base.BaseAppliaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseAppliaction::class)
class SpUtilsTest {

    @Test
    fun flagReadsTrueUntilResetAndValuesComeBackByType() {
        assertTrue(SpUtils.getBoolean("first_run"))
        SpUtils.resetBoolean("first_run")
        assertFalse(SpUtils.getBoolean("first_run"))

        SpUtils.putValue("home_url", "https://example.org/")
        SpUtils.putValue("tab_count", 3)
        assertEquals("https://example.org/", SpUtils.getValue("home_url", ""))
        // The Int default and the declared Int type make getValue return an Int, so the stored 3
        // must read back as 3.
        val count: Int = SpUtils.getValue("tab_count", 0)
        assertEquals(3, count)
    }
}
