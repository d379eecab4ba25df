/*
 * A WebView that acts as a nested-scrolling child, so a parent can take vertical drags before and
 * after the page scrolls. Every NestedScrollingChild call is delegated to a
 * NestedScrollingChildHelper. setNeedNestedScroll(false) makes both scroll dispatches return
 * false, so no offsets are applied. onTouchEvent starts nested scrolling on ACTION_DOWN, splits
 * each move between the parent and the page, and stops on up, cancel or a second pointer.
 */
package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.MotionEventCompat
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat
import kotlin.math.max

/**
 * Webview嵌套内容
 */
class NestedWebView(context: Context?) : WebView(context!!), NestedScrollingChild {
    /**
     * The last touch Y, adjusted by however far the view moved in its window, so the next delta is
     * measured against the view's new position.
     */
    private var mLastMotionY = 0
    /**
     * The window offset summed since ACTION_DOWN; it is added to each incoming event so that
     * coordinates stay consistent while the view itself shifts.
     */
    private var mNestedYOffset = 0f
    /**
     * A reused out-parameter filled by the helper; index 1 holds the vertical value.
     */
    private val mScrollOffset = IntArray(2)
    private val mScrollConsumed = IntArray(2)
    private var mChildHelper: NestedScrollingChildHelper? = NestedScrollingChildHelper(this)
    private var mNeedNestedScroll = true

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return mChildHelper!!.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return mChildHelper!!.dispatchNestedPreFling(velocityX, velocityY)
    }

    override fun dispatchNestedPreScroll(dx: Int, dy: Int,
                                         consumed: IntArray?, offsetInWindow: IntArray?): Boolean {
        return if (mNeedNestedScroll) {
            mChildHelper!!.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
        } else false
    }

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int,
                                      dxUnconsumed: Int, dyUnconsumed: Int,
                                      offsetInWindow: IntArray?): Boolean {
        return if (mNeedNestedScroll) {
            mChildHelper!!.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow)
        } else false
    }

    override fun hasNestedScrollingParent(): Boolean {
        return mChildHelper!!.hasNestedScrollingParent()
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return mChildHelper!!.isNestedScrollingEnabled
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // This copy carries the nested offsets and is what reaches WebView's own handling on a
        // move.
        val motionEvent = MotionEvent.obtain(event)
        val action = MotionEventCompat.getActionMasked(event)
        if (action == MotionEvent.ACTION_DOWN) {
            mNestedYOffset = 0f
        }
        val y = event.y.toInt()
        event.offsetLocation(0f, mNestedYOffset)
        when (action) {
            MotionEvent.ACTION_MOVE -> {
                // The delta is positive when the finger moves up: last 500 and now 480 give 20,
                // which scrolls the content down.
                var deltaY = mLastMotionY - y
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    // The parent consumes first; if it took 15 of 20, then 5 is left for the page.
                    deltaY -= mScrollConsumed[1]
                    motionEvent.offsetLocation(0f, mScrollOffset[1].toFloat())
                    mNestedYOffset += mScrollOffset[1].toFloat()
                }
                val oldY = scrollY
                mLastMotionY = y - mScrollOffset[1]
                // The page cannot scroll above 0: with scrollY 3 and deltaY -10, newScrollY is 0,
                // so -3 is consumed and -7 is offered to the parent.
                val newScrollY = (max(0, oldY + deltaY))
                val dyConsumed = newScrollY - oldY
                val dyUnconsumed = deltaY - dyConsumed
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, mScrollOffset)) {
                    mLastMotionY -= mScrollOffset[1]
                    motionEvent.offsetLocation(0f, mScrollOffset[1].toFloat())
                    mNestedYOffset += mScrollOffset[1].toFloat()
                }
                // The move reaches the WebView only when the parent neither consumed any distance
                // nor shifted the view; otherwise the event is reported as unhandled.
                return if (mScrollConsumed[1] == 0 && mScrollOffset[1] == 0) {
                    val handled = super.onTouchEvent(motionEvent)
                    motionEvent.recycle()
                    handled
                } else false
            }
            // Lifting, cancelling or adding a finger ends the nested scroll before normal
            // handling.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                stopNestedScroll()
                return super.onTouchEvent(event)
            }
            MotionEvent.ACTION_DOWN -> {
                mLastMotionY = y
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
                return super.onTouchEvent(event)
            }
        }
        // Any other action falls through unhandled.
        return false
    }

    fun setNeedNestedScroll(needNestedScroll: Boolean) {
        mNeedNestedScroll = needNestedScroll
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        mChildHelper!!.isNestedScrollingEnabled = enabled
    }

    override fun startNestedScroll(axes: Int): Boolean {
        return mChildHelper!!.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        mChildHelper!!.stopNestedScroll()
    }
}
