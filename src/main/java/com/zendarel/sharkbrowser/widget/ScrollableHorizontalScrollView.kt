/*
 * Horizontal scroll view that refuses touch input while scrolling is disabled; both touch hooks
 * check the flag, while scrollTo and smoothScrollTo from code are unaffected.
 */
package com.zendarel.sharkbrowser.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/**
 * A HorizontalScrollView whose dragging can be turned off; scrolling from code still works.
 */
class ScrollableHorizontalScrollView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

    private var enableScrolling = true

    fun setEnableScrolling(enable: Boolean) {
        enableScrolling = enable
    }

    /**
     * Returning false here also lets children receive the touches instead.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = enableScrolling && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = enableScrolling && super.onTouchEvent(ev)
}
