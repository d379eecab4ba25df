/*
 * Extends FrameLayout with two optional hooks that are kept in fields and called from the
 * framework overrides. Each setter replaces any hook set earlier. With neither hook set, the
 * layout behaves like a plain FrameLayout.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Root layout of the browser screen: reports size changes and lets the split screen watch every
 * touch before the children get it.
 */
class SharkFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var onSizeChanged: ((Int, Int, Int, Int) -> Unit)? = null
    private var interceptListener: OnInterceptTouchListener? = null

    interface OnInterceptTouchListener {
        fun onInterceptTouchEvent(ev: MotionEvent)
    }

    fun setOnSizeChanged(listener: (w: Int, h: Int, oldw: Int, oldh: Int) -> Unit) {
        onSizeChanged = listener
    }

    fun setOnInterceptTouchEvent(listener: OnInterceptTouchListener) {
        interceptListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        onSizeChanged?.invoke(w, h, oldw, oldh)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The listener only observes the event. Its result is not used, and the normal FrameLayout
        // decision is returned, so children keep getting touches.
        interceptListener?.onInterceptTouchEvent(ev)
        return super.onInterceptTouchEvent(ev)
    }
}
