/*
 * Makes a NestedScrollView bounce: once the content is scrolled to its end, a further upward drag
 * moves the single child by a damped amount, and on release the child springs back.
 * dispatchTouchEvent drives the pull. It uses contentView, found in onFinishInflate, and
 * originalRect, refreshed in onLayout, and it moves the child with View.layout rather than by
 * scrolling. Separately, onTouchEvent and onScrollChanged report direction and position to an
 * optional OnScrollListener.
 */
package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import androidx.core.widget.NestedScrollView
import com.zendarel.sharkbrowser.ext.dpToPx
import com.calsavik.ext.logTagged
import kotlin.math.abs

/**
 * 具有上拉回弹效果的公共NestedScrollView
 */
class CommonNestedScrollView : NestedScrollView {
    // 手指按下的y坐标
    private var startY: Float = 0.toFloat()

    // 刚开始进来时布局的方位
    private val originalRect = Rect()

    // NestedScrollView中包含的View
    private var contentView: View? = null

    // 是否移动布局的参数
    private var isMoved: Boolean = false

    // 是否可以向上拉
    private var canPullUp: Boolean = false

    // 最近一次移动时手指的y坐标
    private var delatY: Float = 0.toFloat()

    //阻尼系数
    private val MOVE_FACTOR = 0.4f
    private val ANIM_TIME = 500

    private var slidesUp = true

    private var mListener: OnScrollListener? = null

    private var mIsFling: Boolean = false

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {}

    /**
     * 内容已滚动到底部时才可以上拉
     */
    private val isCanPullUp: Boolean
        get() {
            // True once the viewport's lower edge reaches the content's end. For example, content
            // 2000 px tall in an 800 px view at scrollY 1200 gives 2000 <= 2000. It is also true
            // whenever the content is shorter than the view.
            return contentView!!.height <= height + scrollY
        }

    /**
     * Every event still reaches super at the end, so normal scrolling goes on beside the bounce.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (contentView == null) {
            return super.dispatchTouchEvent(ev)
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                canPullUp = isCanPullUp
                startY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Until the end is reached, startY follows the finger, so the pull is measured
                // from where the end was first hit.
                if (!canPullUp) {
                    // 还不能上拉时重新记录起点
                    startY = ev.y
                    canPullUp = isCanPullUp
                    return super.dispatchTouchEvent(ev)
                }

                // Negative for an upward drag. A 100 px drag up becomes -40 after damping and lays
                // the content out 40 px above originalRect.
                var deltaY = (ev.y - startY).toInt()
                delatY = ev.y
                // \u4e0a\u63a8\u7684\u65f6\u5019\u5c31\u7ffb\u8f6c
                if (canPullUp && deltaY < 0) {
                    //乘以阻尼系数
                    deltaY = (deltaY * MOVE_FACTOR).toInt()
                    contentView!!.layout(originalRect.left, originalRect.top + deltaY,
                            originalRect.right,
                            originalRect.bottom + deltaY)
                    isMoved = true
                }
            }
            // Only a gesture that actually moved the child animates back.
            MotionEvent.ACTION_UP -> if (isMoved) {
                logTagged("test9527","ACTION_UP--->contentView:${contentView!!.top}---originalRect:>${originalRect.top}")

                //设置ACTION_UP效果动画
                // It starts at the pulled offset from the original top and eases back to it.
                val animation = TranslateAnimation(0f, 0f, (contentView!!.top - originalRect.top).toFloat(), 0f)
                animation.duration = ANIM_TIME.toLong()
                // The child is laid back at originalRect right after the animation starts, so its
                // real bounds are restored at once while the animation only draws the return.
                contentView!!.startAnimation(animation)

                //界面复位
                contentView!!.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom)

                // 参数恢复初始化
                canPullUp = false
                isMoved = false
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun fling(velocityY: Int) {
        super.fling(velocityY)
    }

    /**
     * 界面的布局文件加载完毕的时候调用
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // contentView is the direct child, and it is taken only when that child is a ViewGroup
        // with at least one child of its own. Otherwise the bounce stays off.
        if (getChildAt(0) != null && getChildAt(0) is ViewGroup) {
            val viewGroup = getChildAt(0) as ViewGroup
            if (viewGroup.childCount > 0) {
                // \u4f29\u62c9\u4e4b\u540e\u9700\u8981\u79fb\u52a8\u663e\u793a\u7684\u5185\u5bb9\u5c31\u662fcontentView
                contentView = getChildAt(0)
            }
        }
    }

    /**
     * 当布局加载完或者布局的位置发生改变的时候调用
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // originalRect is refreshed on each layout pass and is the rest position that the pull
        // offsets from.
        if (contentView == null) {
            return
        }

        // \u5e03\u5c40\u52a0\u8f7d\u7ed3\u675f\u4e4b\u540e\u5c31\u8981\u8bb0\u5f55contentView\u7684\u4f4d\u7f6e
        originalRect.set(contentView!!.left, contentView!!.top, contentView!!.right,
                contentView!!.bottom)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // onBottom fires only when the offset exactly equals the pixel value of 170 dp. Any other
        // offset, including one past it, reports onNotBottom.
        if (scrollY == context.dpToPx(170)) {
            mListener?.onBottom()
        } else {
            mListener?.onNotBottom()
        }

    }

    private var oldScrollY: Int = 0
    private var isFirst = true
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        when (ev!!.action) {
            // Only the first MOVE of a gesture records the starting offset.
            MotionEvent.ACTION_MOVE -> if (isFirst) {
                oldScrollY = scrollY
                isFirst = false
            }
            MotionEvent.ACTION_UP -> {
                // Posting runs the check after super has handled the UP. A change of more than 1
                // px counts, and slidesUp is true when scrollY grew.
                postDelayed({
                    if (abs((scrollY - oldScrollY)) > 1) {
                        slidesUp = scrollY > oldScrollY
                        mListener?.onStop(scrollY, scrollY > oldScrollY, mIsFling)
                    }
                }, 0)
                isFirst = true
            }
        }
        return super.onTouchEvent(ev)
    }


    /**
     * 设置滚动真时让视图充满ScrollView内容区域, 防止滚动内容小于区域时, 底部留白
     */
    override fun setFillViewport(fillViewport: Boolean) {
        // Whatever the argument, fill-viewport is always turned on.
        super.setFillViewport(true)
    }

    /**
     * This class calls only onStop, onBottom and onNotBottom.
     */
    interface OnScrollListener {
        fun onScroll(slidesUp: Boolean, scrollY: Int)//滑动监听(上下方向，滑动距离)

        fun onStop(scrollY: Int, slidesUp: Boolean, isFling: Boolean)//停止滑动(滑动距离,(上下方向),)

        fun onBottom()//滑动到底部

        fun onNotBottom()//没有滑动到底部

        fun onSizeChanged(isBottom: Boolean)
    }

    fun setOnScrollListener(onScrollListener: OnScrollListener) {
        mListener = onScrollListener
    }

}
