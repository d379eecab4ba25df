/*
 * A ViewPager that, on its last page, lets a leftward drag pull the content past the edge at half
 * the finger's speed and lets it settle back on release, and that reports a mostly downward swipe
 * to a listener. Touches enter through onInterceptTouchEvent, which records the start point,
 * pointer and limit, and through onTouchEvent, which runs handleSpringBackEvent first and passes
 * the event to ViewPager only when that returns false. The fields preX, maxOffset, isCheck and
 * isEnableBounce carry state across one gesture. Up or cancel resets isCheck and isEnableBounce.
 */
package com.zendarel.sharkbrowser.widget.customview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.viewpager.widget.ViewPager
import com.calsavik.ext.screenWidth
import kotlin.math.abs

class BounceBackViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    /**
     * The pull is halved: a finger move of dx -40 gives scrollBy(20).
     */
    private val RATIO = 0.5f
    private var isEnableBounce = false
    private var isCheck = false
    private var mActivePointerId = 0
    private var preX = 0f
    private var screenWidth = 0
    /**
     * Set on each down to half the screen width plus the scroll at that moment, e.g. 540 + 2160 =
     * 2700 on a 1080-wide screen at the third page.
     */
    private var maxOffset = 0
    var isScrollable = true
    private var isEnableSpringBack = true
    private var startX = 0f
    private var startY = 0f

    init {
        screenWidth = context.screenWidth()
    }

    /**
     * 获取当前在屏幕上滑动的位置
     */
    private fun getActiveX(ev: MotionEvent): Float {
        // If the pointer id cannot be resolved and getX throws, the first pointer's x is used
        // instead.
        return try {
            ev.getX(ev.findPointerIndex(mActivePointerId))
        } catch (e: Exception) {
            ev.x
        }
    }

    /**
     * 处理 ACTION_DOWN 触摸动作
     */
    private fun handleActionDown(ev: MotionEvent) {
        //记住第一个触点的ID
        mActivePointerId = ev.getPointerId(0)
        preX = ev.getX(ev.findPointerIndex(mActivePointerId))
        //计算界限，不能超过滑出屏幕外
        maxOffset = screenWidth / 2 + scrollX
    }

    /**
     * 处理 ACTION_UP 触摸动作
     */
    private fun handleActionUp() {
        // The bounce kept its moves from ViewPager, which then settles nothing on release; a fake
        // drag lets it scroll back to the page. While ViewPager drags itself, it settles alone.
        if (isEnableBounce && beginFakeDrag()) endFakeDrag()
        this.isCheck = false
        isEnableBounce = false
    }

    /**
     * 处理橡皮筋回弹效果
     *
     * @return 回弹时返回 true
     */
    private fun handleSpringBackEvent(ev: MotionEvent): Boolean {
        if (!isEnableSpringBack) {
            return false
        }
        if (adapter == null) {
            return false
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> handleActionDown(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handleActionUp()
            MotionEvent.ACTION_MOVE -> {
                //获取在屏幕滑动的位移间距
                val activeX = getActiveX(ev)
                val dx = activeX - preX
                preX = activeX
                if (currentItem == adapter!!.count - 1 && adapter!!.count >= 1) {
                    // Only the first move on the last page decides the direction, so a gesture
                    // that starts rightward never bounces.
                    if (!isCheck) {
                        isCheck = true
                        if (dx < 0) {
                            //标记反弹效果
                            isEnableBounce = true
                        }
                    }
                    if (isEnableBounce) {
                        // Leftward pulls stop at maxOffset, but rightward moves always scroll so
                        // the content can be brought back.
                        if (Math.abs(scrollX) <= maxOffset || dx > 0) {
                            //回弹效果
                            scrollBy((-(dx * RATIO)).toInt(), 0)
                            invalidate()
                        }
                        // Consumed even when nothing scrolled, so ViewPager sees no moves during a
                        // bounce.
                        return true
                    }
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                //活动触点抬起时切换到另一个触点
                val actionIndex = ev.actionIndex
                val pointerId = ev.getPointerId(actionIndex)
                if (mActivePointerId == pointerId) {
                    // Falls back to the other of the first two pointers.
                    val newPointerIndex = if (actionIndex == 0) 1 else 0
                    mActivePointerId = ev.getPointerId(newPointerIndex)
                    preX = ev.getX(newPointerIndex)
                }
            }
        }
        return false
    }

    /**
     * 响应 下滑 事件
     */
    private fun onScrollYEvent(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
            }
            MotionEvent.ACTION_UP -> {
                // A touch counts as a move only beyond this system distance.
                val touchSlop = ViewConfiguration.get(this.context!!).scaledTouchSlop
                //下滑  判断  移动距离需要大于 触发滑动的基本距离
                if ((abs(startY - ev.y) - abs(startX - ev.x)) > touchSlop && (ev.y - startY) > touchSlop) {
                    mSlideListener?.onSlideDown()
                }
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (isScrollable) {
            //响应 下滑 事件
            onScrollYEvent(ev)
            //判断 down 事件
            if (ev.action == MotionEvent.ACTION_DOWN) {
                // A child may take the down so it never reaches onTouchEvent, so the pointer and
                // limit are recorded here too.
                handleActionDown(ev)
            }
            return try {
                //交给父类处理
                super.onInterceptTouchEvent(ev)
            } catch (e: Exception) {
                false
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (isScrollable) {
            //处理回弹效果
            if (handleSpringBackEvent(ev)) {
                //回弹时直接消费事件，不交给父类
                true
            } else try {
                //交给父类处理
                super.onTouchEvent(ev)
            } catch (e: Exception) {
                false
            }
        } else false
    }

    //启用橡皮筋效果
    fun setEnableSpringBack(enableSpringBack: Boolean) {
        isEnableSpringBack = enableSpringBack
    }

    /**
     * 下滑事件监听
     */
    interface SlideListener {
        fun onSlideDown()
    }

    /**
     * With no listener set, a downward swipe is ignored.
     */
    private var mSlideListener: SlideListener? = null

    fun setSlideListener(slideListener: SlideListener) {
        this.mSlideListener = slideListener
    }
}
