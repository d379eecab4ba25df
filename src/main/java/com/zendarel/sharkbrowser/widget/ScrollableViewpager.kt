/*
 * ViewPager that stops reacting to swipes while its flag is false, checked on each touch; pages
 * can still be changed from code.
 */
package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** ViewPager whose swiping can be turned off with [setScrollAble]. */
class ScrollableViewpager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var scrollAble = true

    fun setScrollAble(scrollAble: Boolean) {
        this.scrollAble = scrollAble
    }

    /**
     * With the flag off, touches pass through to the page views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scrollAble && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = scrollAble && super.onTouchEvent(ev)
}
