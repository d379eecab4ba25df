/*
 * Checks the rename screen: it fills its field from the fileName extra and stays open when saved
 * with an empty name. For a non-empty name it posts the name over RxBus as an EventMessage with
 * code 9527 and then finishes.
 */
package com.zendarel.sharkbrowser.activity

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.calsavik.base.util.RxBus
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.event.EventMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileNameEditActivityTest {

    @Test
    fun aNonEmptyNameIsPostedAndClosesTheScreenAnEmptyOneIsRefused() {
        val intent = Intent(SharkApp.instance, FileNameEditActivity::class.java).putExtra("fileName", "report")
        val activity = Robolectric.buildActivity(FileNameEditActivity::class.java, intent).setup().get()
        val names = mutableListOf<String>()
        // Subscribed before any tap so every save is seen; messages with other codes are dropped.
        val subscription = RxBus.observe(EventMessage::class.java).subscribe { if (it.code == 9527) names += it.message }
        val field = activity.findViewById<EditText>(R.id.rName)
        assertEquals("report", field.text.toString())

        field.setText("")
        activity.findViewById<TextView>(R.id.saveCurrentData).performClick()
        assertFalse(activity.isFinishing)
        field.setText("report-2021")
        activity.findViewById<TextView>(R.id.saveCurrentData).performClick()
        subscription.dispose()
        // Only the second save reached the bus, so the empty name posted nothing.
        assertEquals(listOf("report-2021"), names)
        assertTrue(activity.isFinishing)
    }
}
