/*
 * Detects taps inside its own bounds without consuming them, and reports each tap to a
 * TouchListener as a single or a double tap. On each press it records where the press began and
 * asks the listener's onTouch for a flag. While the finger moves, it marks the gesture as a move
 * once it passes the touch slop. On release it times the tap against the previous one, and the
 * handler then delivers the result. The listener must be set before the first touch, because a
 * press dereferences it without a check.
 */
package com.zendarel.sharkbrowser.widget.novelreader

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.RelativeLayout

/**
 * Layout for the novel reader that tells single taps from double taps on its area.
 */

class NovelRelativeLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private var reDrawWhenSizeChanged: Boolean = false
    private var mViewWidth: Int = 0
    private var mViewHeight: Int = 0
    private var mCenterRect: RectF? = null
    private var mCurTime: Long = 0
    private var mLastTime: Long = 0
    private var canTouch: Boolean = false
    private var mTouchListener: TouchListener? = null
    private val mStartPoint = PointF()
    private var isMove: Boolean = false

    init {
        canTouch = true
        reDrawWhenSizeChanged = true
    }

    /**
     * Message 1 is the delayed single tap, which is cancelled when a second tap arrives in time;
     * message 2 reports a double tap at once.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                // delayed single tap
                1 -> {
                    // canTouch holds the listener's answer from the last press, so a single tap is
                    // reported only when onTouch returned false.
                    if (!canTouch) {
                        mTouchListener!!.center(false)
                    }
                }
                // double tap
                2 -> mTouchListener!!.center(true)
                else -> {
                }
            }
        }
    }

    fun setIfReDrawWhenSizeChanged(reDrawWhenSizeChanged: Boolean) {
        this.reDrawWhenSizeChanged = reDrawWhenSizeChanged
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // When this flag is off, the stored size keeps its earlier values, which are zero before
        // any change.
        if (reDrawWhenSizeChanged) {
            mViewWidth = w
            mViewHeight = h
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mStartPoint.x = x
                mStartPoint.y = y
                isMove = false
                // This throws if setTouchListener was never called.
                canTouch = mTouchListener!!.onTouch()
            }
            MotionEvent.ACTION_UP -> if (!isMove) {
                // The tap area is built once, from the size stored at that moment, and kept
                // afterwards; later size changes do not resize it.
                if (mCenterRect == null) {
                    mCenterRect = RectF(0f, 0f, mViewWidth.toFloat(), mViewHeight.toFloat())
                }
                if (mCenterRect!!.contains(x, y)) {
                    if (mTouchListener != null) {
                        mLastTime = mCurTime
                        mCurTime = System.currentTimeMillis()
                        // Example: taps at 1000 ms and 1200 ms differ by 200, so the pending
                        // single tap is removed and a double tap is sent. A first tap compares
                        // against zero, so it always waits. Resetting both times stops a third
                        // quick tap from counting as another double tap.
                        if (mCurTime - mLastTime < 300) {
                            mCurTime = 0
                            mLastTime = 0
                            handler.removeMessages(1)
                            handler.sendEmptyMessage(2)
                        } else {
                            // The delay is 10 ms longer than the 300 ms double-tap window, so a
                            // second tap inside the window can still cancel it.
                            handler.sendEmptyMessageDelayed(1, 310)

                        }
                        // Returning false lets the release still reach the child views.
                        return false
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val viewConfiguration = ViewConfiguration.get(context)
                val touchSlop = viewConfiguration.scaledTouchSlop

                // Once the finger passes the scaled touch slop, the gesture stays a move until the
                // next press, and its release is not treated as a tap.
                if (!isMove) {
                    isMove = Math.abs(mStartPoint.x - event.x) > touchSlop || Math.abs(mStartPoint.y - event.y) > touchSlop
                }
            }
        }
        return super.onInterceptTouchEvent(event)

    }

    fun setTouchListener(mTouchListener: TouchListener) {
        this.mTouchListener = mTouchListener
    }

    interface TouchListener {
        fun cancel()
        fun onTouch(): Boolean
        fun center(doubleClick: Boolean)
    }
}
