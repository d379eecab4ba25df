/*
 * Puts BounceBackViewPager and WeightFlowLayout on the screen of a Robolectric Activity. The pager
 * test drags past the last page and checks that the pager scrolls beyond its resting offset and
 * then returns to it after release. The flow test checks where a taller item that starts a new
 * line is placed and how tall the layout becomes.
 */
package com.zendarel.sharkbrowser.widget.customview

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The custom views of the picture viewer and the flow layouts, on a screen. */
@RunWith(RobolectricTestRunner::class)
class CustomViewsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * This advances the main looper's clock by ms and runs whatever falls due, 100 ms by default.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aPagePulledPastTheLastOneSpringsBackOnRelease() {
        val pager = BounceBackViewPager(activity, null)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 2
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int) = View(activity).also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        activity.setContentView(pager)
        // This opens the last of the two pages, so any further leftward drag overshoots.
        pager.currentItem = 1
        idle()
        // The scroll offset at rest on the last page is the value the bounce must return to.
        val rest = pager.scrollX
        // Each step moves x left by 30 px and time by 50 ms. Step 0 is at 250 and step 3 at 160.
        fun touch(action: Int, step: Int) = pager.dispatchTouchEvent(MotionEvent.obtain(0, step * 50L, action, 250f - step * 30, 100f, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..3).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        // Dragging past the end must scroll beyond the resting offset instead of stopping there.
        assertTrue(pager.scrollX > rest)
        touch(MotionEvent.ACTION_UP, 3)
        // Sixty rounds of computeScroll plus 16 ms of clock, about a second, let the spring-back
        // finish.
        repeat(60) { pager.computeScroll(); idle(16) }
        assertEquals(rest, pager.scrollX)
    }

    @Test
    fun aTallerItemStartingALineSitsRightBelowTheLineBefore() {
        val flow = WeightFlowLayout(activity)
        // The children are zero wide and 10, 10, 10 and 50 tall.
        listOf(10, 10, 10, 50).forEach { flow.addView(View(activity), ViewGroup.LayoutParams(0, it)) }
        activity.setContentView(flow, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        idle()
        // The fourth child, which starts a new line, must sit right under the first line, at its
        // height of 10. The layout is then 10 + 50 = 60 tall.
        assertEquals(10, flow.getChildAt(3).top)
        assertEquals(60, flow.height)
    }
}
