/*
 * Adds a "previous" and a "next" arrow to a RelativeLayout and lets the user pull either one in
 * from its screen edge with a horizontal drag helper. onFinishInflate creates the arrows, and
 * onLayout parks each one just outside its edge and records that rest point. Touch events go
 * through the helper, which asks GestureDragCallback how far an arrow may move. A drag starts only
 * from an edge, and only after the GestureListener approves it. The listener hears when an arrow
 * is fully shown and when it is let go, after which the arrow slides back to its rest point
 * through computeScroll.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.customview.widget.ViewDragHelper
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.screenWidth
import com.zendarel.sharkbrowser.widget.HorizontalViewDragHelper
import kotlin.math.max
import kotlin.math.min

/**
 * RootView，添加"前进"和"返回"的图标，支持拖动
 *
 */
class BrowserRootLayout(context: Context, var attrs: AttributeSet) : RelativeLayout(context, attrs) {

    /**
     * Created in onFinishInflate. onLayout and the callbacks dereference these with !!, so they
     * must exist before the first layout.
     */
    private var toPreviousView: ImageView? = null
    private var toNextView: ImageView? = null
    /**
     * While this is null, no edge drag starts and releases are neither reported nor settled back.
     */
    private var mGestureListener: GestureListener? = null
    private var previousDrawableId = -1
    private var nextDrawableId = -1
    /**
     * Last touch x in this layout's coordinates, set before the helper processes the event, so the
     * clamp sees the current finger position.
     */
    private var mMotionX: Int = 0
    /**
     * Rest positions recorded in onLayout. A release settles back to them, and vertical clamping
     * pins each arrow to their y.
     */
    private var mPreviousPosition = Point()
    private var mNextPosition = Point()
    private lateinit var mViewDragHelper: HorizontalViewDragHelper

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BrowserRootLayout)
        // Style indices 1 and 0 give the previous and next drawables, and the bundled button
        // drawables are used when those attributes are unset.
        previousDrawableId = typedArray.getResourceId(1, R.drawable.btn_previous)
        nextDrawableId = typedArray.getResourceId(0, R.drawable.btn_next)
        typedArray.recycle()
        mViewDragHelper = HorizontalViewDragHelper.create(this@BrowserRootLayout,1.0f, GestureDragCallback())
        // Tracking both edges is what makes onEdgeDragStarted fire for left and right edge swipes.
        mViewDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT or ViewDragHelper.EDGE_RIGHT)
    }
    private inner class GestureDragCallback : ViewDragHelper.Callback() {

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            // Returning false means touching a child never captures it directly; only
            // captureChildView in startEdgeDrag begins a drag.
            return false
        }

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            var minX = 0
            var maxX: Int
            // Integer ratio of screen width to arrow width. For example, 1080 / 120 gives 9, so
            // child.width * radio is 1080.
            val radio = screenWidth(context) / child.width
            when (child) {
                toPreviousView -> {
                    // Once the finger is right of child.width * radio, a leftward move leaves the
                    // arrow where it is instead of pulling it back.
                    if (mMotionX > child.width * radio && dx < 0) {
                        return child.left
                    }
                    maxX = 0
                    // The allowed range is -width to 0, from fully hidden to fully shown. With
                    // width 120, a left of 30 becomes 0 and a left of -50 stays -50.
                    minX = -child.width
                }
                toNextView -> {
                    // Mirror of the left case: while the finger is left of width minus child.width
                    // * radio, a rightward move is ignored.
                    if (mMotionX < this@BrowserRootLayout.width - child.width *radio && dx > 0) {
                        return child.left
                    }
                    maxX = this@BrowserRootLayout.width
                    // With a layout width of 1080 and a child width of 120, left stays within
                    // 960..1080.
                    minX = this@BrowserRootLayout.width - child.width
                }
                else -> maxX = 0
            }
            return min(max(left, minX), maxX)
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            return when (child) {
                // Arrows keep the y they got in onLayout, so dragging is horizontal only.
                toPreviousView -> mPreviousPosition.y
                toNextView -> mNextPosition.y
                else -> 0.coerceAtLeast(top).coerceAtMost(0)
            }
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            if (mGestureListener != null) {
                // 当View到达最大值时回调
                if (changedView == toPreviousView && toPreviousView!!.left == 0) {
                    // left == 0 is the previous arrow's clamp limit, so this fires on a move that
                    // leaves it fully shown.
                    mGestureListener!!.onViewMaxPositionArrive(ViewDragHelper.EDGE_LEFT, toPreviousView!!)
                } else if (changedView == toNextView && toNextView!!.right == this@BrowserRootLayout.width) {
                    mGestureListener!!.onViewMaxPositionArrive(ViewDragHelper.EDGE_RIGHT, toNextView!!)
                }
            }
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            if (mGestureListener != null) {
                if (releasedChild == toPreviousView) {
                    // The release is reported only if the arrow is fully shown at that moment;
                    // either way the arrow then settles back to its rest point.
                    if (toPreviousView!!.left == 0) {
                        mGestureListener!!.onViewMaxPositionReleased(ViewDragHelper.EDGE_LEFT, toPreviousView!!)
                    }
                    mViewDragHelper.settleCapturedViewAt(mPreviousPosition.x, mPreviousPosition.y)
                    // invalidate leads to computeScroll, which keeps stepping the settle
                    // animation.
                    invalidate()
                } else if (releasedChild == toNextView) {
                    if (toNextView!!.right == this@BrowserRootLayout.width) {
                        mGestureListener!!.onViewMaxPositionReleased(ViewDragHelper.EDGE_RIGHT, toNextView!!)
                    }
                    mViewDragHelper.settleCapturedViewAt(mNextPosition.x, mNextPosition.y)
                    invalidate()
                }
            }
        }

        override fun onEdgeDragStarted(edgeFlags: Int, pointerId: Int) {
            startEdgeDrag(edgeFlags, pointerId)
        }
    }

    /**
     * Maps the edge to its arrow and captures that arrow only when all three listener checks pass.
     */
    private fun startEdgeDrag(edgeFlags: Int, pointerId: Int) {
        if (mGestureListener != null) {
            var edgeView: ImageView? = null
            when (edgeFlags) {
                ViewDragHelper.EDGE_LEFT -> edgeView = toPreviousView
                ViewDragHelper.EDGE_RIGHT -> edgeView = toNextView
                else -> {
                }
            }
            if (edgeView != null) {
                /*
                                 * 先调dragStartedEnable，确定是否开始拖动当前edgeView
                                 * 再调dragDeltaXEnable和dragCustomEnable
                                 * 都满足时调captureChildView，开始拖拽
                                 * */
                val dragEnable = mGestureListener!!.dragStartedEnable(edgeFlags, edgeView)
                // dragDeltaXEnable receives the result of the earlier dragStartedEnable call.
                if (mGestureListener!!.dragStartedEnable(edgeFlags, edgeView) && mGestureListener!!.dragDeltaXEnable(edgeFlags, dragEnable) && mGestureListener!!.dragCustomEnable()) {
                    mViewDragHelper.captureChildView(edgeView, pointerId)
                }
            }
        }
    }

    override fun computeScroll() {
        // continueSettling(true) moves the settling view one step, and another frame is requested
        // while it returns true, so the slide back runs to its end.
        if (mViewDragHelper.continueSettling(true)) {
            invalidate()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The null checks keep a repeated call from adding duplicate arrows.
        if (toPreviousView == null) {
            toPreviousView = ImageView(context)
            val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            // Both arrows are centred vertically; their horizontal placement is replaced in
            // onLayout.
            layoutParams.addRule(CENTER_VERTICAL)
            addView(toPreviousView, layoutParams)
            toPreviousView!!.setBackgroundResource(previousDrawableId)
        }
        if (toNextView == null) {
            toNextView = ImageView(context)
            val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(CENTER_VERTICAL)
            addView(toNextView, layoutParams)
            toNextView!!.setBackgroundResource(nextDrawableId)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return mViewDragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        //设置位置
        toPreviousView!!.layout(-toPreviousView!!.width, toPreviousView!!.top, 0, toPreviousView!!.bottom)
        // Point index assignment calls set(x, y), which stores the rest position.
        mPreviousPosition[toPreviousView!!.left] = toPreviousView!!.top

        // The next arrow starts just past the right edge, with its left at this layout's width.
        toNextView!!.layout(this.width, toNextView!!.top, this.width + toNextView!!.width, toNextView!!.bottom)
        mNextPosition[toNextView!!.left] = toNextView!!.top
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Stored before processTouchEvent, because the helper calls clampViewPositionHorizontal
        // during processing.
        mMotionX = event.x.toInt()
        mViewDragHelper.processTouchEvent(event)
        // Returning true keeps the rest of the gesture coming here, so the helper sees the moves
        // and the final up event.
        return true
    }

    fun setGestureListener(gestureListener: GestureListener) {
        mGestureListener = gestureListener
    }

    /**
     * Supplies the three drag gates and receives full-show and release events, with the edge given
     * as ViewDragHelper.EDGE_LEFT or EDGE_RIGHT.
     */
    interface GestureListener {
        fun dragStartedEnable(edgeFlags: Int, view: ImageView): Boolean

        fun dragDeltaXEnable(edgeFlags: Int, dragStartedEnable: Boolean): Boolean

        fun dragCustomEnable(): Boolean

        fun onViewMaxPositionArrive(edgeFlags: Int, view: ImageView)

        fun onViewMaxPositionReleased(edgeFlags: Int, view: ImageView)
    }
}
