/*
 * A ViewPager that ignores swipes while its scroll flag is off; the flag is read on every touch
 * event, so a change applies at once.
 */
package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** ViewPager whose swiping can be turned off with [setScroll]. */
class FatherNoScrollViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var scroll = true

    val isScroll: Boolean
        get() = scroll

    fun setScroll(scroll: Boolean) {
        this.scroll = scroll
    }

    /**
     * Short-circuit: with scroll false, ViewPager never sees the event.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scroll && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = scroll && super.onTouchEvent(ev)
}
