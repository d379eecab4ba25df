/*
 * A RelativeLayout that splits its height into top, center and bottom tap zones and reports taps
 * on them to a TouchListener, while drags still reach the child views. onSizeChanged builds the
 * three zone rectangles. onInterceptTouchEvent records the down point, lets the listener decide
 * whether to intercept, and latches whether the finger moved past the touch slop. An up with no
 * movement is then sent to handleAreaTouch. A listener must be set before the first touch, because
 * ACTION_DOWN dereferences it with !!.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.RelativeLayout

class NovelRelativeLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    //手势动作监听
    private var mTouchListener: TouchListener? = null

    interface TouchListener {
        fun onTouch(): Boolean
        fun center()
        fun onTopClick()
        fun onBottomClick()
    }

    /**
     * 是否移动了
     */
    private var isMove = false

    /**
     * 是否存在滑动
     */
    private var canTouch = true

    /**
     * 按下时的坐标，用于计算移动距离
     */
    private var mStartPoint = PointF()
    private var mViewWidth = 0
    private var mViewHeight = 0

    // 中间点击缓存
    private var mTopRect: RectF? = null
    private var mCenterRect: RectF? = null
    private var mBottomRect: RectF? = null

    /**
     * Zones are tested top first. RectF.contains excludes the bottom edge, so a tap exactly on a
     * shared border goes to the lower zone. Before the first size change the rects are null, and
     * then no callback fires.
     */
    private fun handleAreaTouch(x: Float, y: Float) {
        if (mTopRect?.contains(x, y) == true) {
            this.mTouchListener?.onTopClick()
        } else if (mCenterRect?.contains(x, y) == true) {
            this.mTouchListener?.center()
        } else if (mBottomRect?.contains(x, y) == true) {
            this.mTouchListener?.onBottomClick()
        }
    }


    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.getAction()) {
            MotionEvent.ACTION_DOWN -> {
                mStartPoint.x = x
                mStartPoint.y = y
                isMove = false
                // When this is true the layout takes the gesture, and Android sends the rest of it
                // to onTouchEvent instead of here. The zone taps below are therefore reached only
                // when onTouch returned false.
                canTouch = mTouchListener!!.onTouch()
                return canTouch
            }
            MotionEvent.ACTION_MOVE -> {

                val configuration = ViewConfiguration.get(context!!)
                val touchSlop = configuration.scaledTouchSlop
                // Once set, isMove stays true even if the finger comes back inside the slop; only
                // the next ACTION_DOWN clears it.
                if (!isMove) {
                    isMove = Math.abs(mStartPoint.x - event.x) > touchSlop || Math.abs(mStartPoint.y - event.y) > touchSlop
                }
            }
            MotionEvent.ACTION_UP -> if (!isMove) {
                handleAreaTouch(x, y)
                // Returning false lets the child still receive the up event after the zone
                // callback has run.
                return false
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (mViewWidth != w || mViewHeight != h) {
            mViewWidth = w
            mViewHeight = h
            // Example: height 1000 gives 200, so top is 0–300, center is 300–700 and bottom is
            // 700–1000. Integer division drops the remainder (1003 gives 200), but the bottom zone
            // still ends at the full height.
            val centerHeight = (mViewHeight / 5).toFloat()
            mTopRect = RectF(0f, 0f, mViewWidth.toFloat(), centerHeight * 1.5f)
            mCenterRect = RectF(0f, centerHeight * 1.5f, mViewWidth.toFloat(), centerHeight * 3.5f)
            mBottomRect = RectF(0f, centerHeight * 3.5f, mViewWidth.toFloat(), mViewHeight.toFloat())
        }
    }

    private var reDrawWhenSizeChanged = true

    fun setIfReDrawWhenSizeChanged(reDraw: Boolean) {
        reDrawWhenSizeChanged = reDraw
    }

    fun setTouchListener(mTouchListener: TouchListener) {
        this.mTouchListener = mTouchListener
    }


}
