/*
 * Checks the screen that picks how many downloads run at once: a tap on the two-download row must
 * store "2" in SettingsManager.downloadNum, show that row's check mark and hide the three-download
 * one.
 */
package com.zendarel.sharkbrowser.activity

import android.view.View
import android.widget.ImageView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadSettingsTest {

    @Test
    fun chosenConcurrentDownloadCountIsSavedAndMarked() {
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist before the tap.
        val activity = Robolectric.buildActivity(CheckDownloadNumActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.two_box).performClick()
        assertEquals("2", SettingsManager.downloadNum)
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.two_Checked).visibility)
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.three_Checked).visibility)
    }
}
