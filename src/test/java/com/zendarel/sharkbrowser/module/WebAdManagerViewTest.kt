/*
 * Checks that WebAdManagerView shows stored WebAdBean records grouped by domain, one row per
 * domain. Deleting a row removes every record of that domain from both the database and the list.
 * The view is measured and laid out by hand at an exact 1000 × 2000 size, so its rows exist as
 * children without waiting for a layout pass.
 */
package com.zendarel.sharkbrowser.module

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.WebAdBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebAdManagerViewTest {

    private fun ad(domain: String, src: String) = WebAdBean().apply { this.domain = domain; this.src = src }

    @Test
    fun blockedSitesShowOnceAndDeletingOneDropsAllItsRecords() {
        // Uses the shared DAO session; deleteAll removes records left by other tests.
        val dao = DBManager.daoSession!!.webAdBeanDao
        dao.deleteAll()
        listOf(ad("a.example", "a1"), ad("a.example", "a2"), ad("b.example", "b1")).forEach { dao.insert(it) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = WebAdManagerView(activity)
        activity.setContentView(view, FrameLayout.LayoutParams(1000, 2000))
        // An explicit measure and layout create the row views that getChildAt reads below.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1000, 2000)
        // Three records across two domains give two rows.
        assertEquals(2, view.adapter!!.itemCount)
        val first = view.getChildAt(0)
        assertEquals("a.example", first.findViewById<TextView>(R.id.domain).text.toString())
        first.findViewById<View>(R.id.delete).performClick()
        // Both a.example records are gone, leaving only the one for b.example.
        assertEquals(listOf("b.example"), dao.loadAll().map { it.domain })
        assertEquals(1, view.adapter!!.itemCount)
    }
}
