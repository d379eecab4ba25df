/*
 * Turns horizontal swipes over a page into animated back and forward page turns. Every touch first
 * goes through WebTurnPageEvent. Once the web content reports over-scroll and the callback allows
 * the direction, it drags this view together with one sibling in the parent: index 2 for forward,
 * index 0 for back. While dragging, it consumes the move events. On release or cancel, a Scroller
 * animates to either the committed or the original position, and computeScroll moves this view and
 * the sibling by the scroll's progress; when the scroll ends it resets positions and calls
 * goForward or goBack. The direction (isScrollLeft) and the outcome (isInRightZone) are shared
 * fields; the drag sets them and the animation reads them.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Scroller
import com.zendarel.sharkbrowser.manager.SettingsManager
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import com.calsavik.ext.logTagged
import com.calsavik.ext.logVerbose

/**
 * 自定义View,手势翻页用
 */
class WebFrameLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs){

    //是否向左滑动（前进）
    private var isScrollLeft = false
    //网页是否过度滑动
    private var isOverScroll = false
    //是否正在横向滑动
    private var isOnHoriScroll = false
    //是否在右侧区域
    private var isInRightZone = false
    //是否满足滑动条件
    private var isMeetConditions = false
    //手指抬起时上下层view的 X 偏移量
    private var upperUpTranslationX = 0f
    /**
     * Set on ACTION_UP and ACTION_CANCEL from the sibling being dragged, before the scroller
     * starts. onHorizontalContinueScroll animates that sibling from this stored value.
     */
    private var lowerUpTranslationX = 0f

    /**
     * Its X runs from this view's translationX by the chosen distance, and computeScroll applies
     * each step.
     */
    private val mScroller: Scroller by lazy {
        Scroller(context)
    }

    /**
     * Sees every event before normal dispatch; see dispatchTouchEvent.
     */
    private var mInterceptTouchEvent: InterceptTouchEvent = WebTurnPageEvent()

    //移动的相关速度
    private var velocityTracker: VelocityTracker? = null

    //用于滚动的缩放
    private val passiveScrollMultiplier = 0.3f

    //下一页的view，父布局的第三个子view
    private val mUpperView: View by lazy {
        (parent as ViewGroup).getChildAt(2)
    }

    //上一页的view，父布局的第一个子view
    private val mLowerView: View by lazy {
        (parent as ViewGroup).getChildAt(0)
    }

    init {
        logTagged("SharkFrameLayout","init")
        // Posted so that width is measured first. The next page waits fully off screen to the
        // right, and the previous page sits left by 30% of the width, e.g. -300 for a width of
        // 1000.
        post {
            //初始化上下层view的位置
            mUpperView.translationX = width.toFloat()
            mLowerView.translationX = -(width * passiveScrollMultiplier)
        }
    }

    interface InterceptTouchEvent {
        fun onInterceptTouchEvent(ev: MotionEvent): Boolean
    }

    override fun computeScroll() {
        logVerbose(this,"onTouchEvent computeScroll -->1")
        if (mScroller.computeScrollOffset()) { //true表示没滑动完
            logVerbose(this,"onTouchEvent computeScroll:${mScroller.currX}")
            // The next call turns the scroller position into a 0..1 progress. For startX -200,
            // finalX -300 and currX -250, progress is 0.5; a zero-distance scroll counts as 1.
            translationX =
                    mScroller.currX.toFloat() //根据时间计算出来的X坐标
            //按滚动进度移动上下层view
            onHorizontalContinueScroll(if (mScroller.finalX == mScroller.startX) 1f else (mScroller.currX - mScroller.startX).toFloat() / (mScroller.finalX - mScroller.startX))
            if (mScroller.isFinished) {
                onComputeScrollFinished()
            }
            invalidate()
            logVerbose(this,"onTouchEvent computeScroll isFinished:${mScroller.isFinished}")
        }
        super.computeScroll()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        logTagged("SharkFrameLayout", "dispatchTouchEvent ev:$ev")
        return when {
            // An event claimed by the gesture handler is consumed here and reaches neither the
            // children nor this view's own handling. ACTION_DOWN is always passed on, since the
            // handler returns false for it.
            ev != null && mInterceptTouchEvent.onInterceptTouchEvent(ev) -> {
                logTagged("SharkFrameLayout", "dispatchTouchEvent---------------------->")
                true
            }
            else -> {
                super.dispatchTouchEvent(ev)
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return when {
            // While the horizontal flag is set, including the 200 ms after release, moves that
            // reach normal dispatch are taken from the children.
            ev != null && ev.action == MotionEvent.ACTION_MOVE && isOnHoriScroll -> {
                logTagged("SharkFrameLayout", "onInterceptTouchEvent---------------------->")
                true
            }
            else -> {
                logTagged("SharkFrameLayout", "onInterceptTouchEvent ev:$ev")
                super.onInterceptTouchEvent(ev)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        logTagged("SharkFrameLayout", "onTouchEvent event:$event")
        return super.onTouchEvent(event)
    }

    private var mCallBack: CallBack? = null

    fun setCallback(callBack: CallBack) {
        mCallBack = callBack
    }

    private val canGoForward: Boolean
        get(): Boolean {
            // With no callback set, leftward (forward) drags can never start.
            return if (mCallBack == null) {
                false
            } else {
                mCallBack!!.canGoForward()
            }
        }

    private val canGoback: Boolean
        get(): Boolean {
            return if (mCallBack == null) {
                false
            } else {
                mCallBack!!.canGoBack()
            }
        }

    /**
     * Must become true during a gesture before a horizontal drag can start; DOWN, UP and CANCEL
     * set it back to false.
     */
    fun setWebViewIsOverScroll(overScroll: Boolean) {
        this.isOverScroll = overScroll
    }

    fun destory() {
        // A later gesture obtains a new tracker through mVelocityTracker.
        velocityTracker?.recycle()
        velocityTracker = null
    }

    val isHoriScroll: Boolean
        get() = isOnHoriScroll

    //手势事件回调完成
    private fun onComputeScrollFinished() {
        translationX = 0f
        // isInRightZone means opposite outcomes per direction. For a forward swipe, true means the
        // next page is still in the right half (cancel); for a back swipe, true means this view
        // moved past half the width (commit).
        if (isScrollLeft) {
            mUpperView.translationX = width.toFloat()
            if (!isInRightZone) { //没有停在右侧区域
                mCallBack?.goForward()
            }
        }
        if (!isScrollLeft) {
            mLowerView.translationX = -(width * passiveScrollMultiplier)
            if (isInRightZone) {
                mCallBack?.goBack()
            }
        }
        invalidate()
        //刷新请求
        requestLayout()
    }

    private fun canScrollRight(curX: Float, lastX: Float): Boolean {
        // The finger moved right and the callback allows going back; on success this also fixes
        // the direction as backward.
        return (curX > lastX && canGoback).also {
            if (it) {
                isScrollLeft = false
            }
        }
    }

    private fun canScrollLeft(curX: Float, lastX: Float): Boolean {
        return (curX < lastX && canGoForward).also { if (it) isScrollLeft = true }
    }

    /**
     * progress runs from 0 at release to 1 at the end of the scroll.
     */
    private fun onHorizontalContinueScroll(progress: Float) {
        val fractionValue = -(width * passiveScrollMultiplier)
        // For a committed forward swipe, (1 - progress) * upperUpTranslationX slides the next page
        // to 0, e.g. 600 at release becomes 300 halfway.
        if (isScrollLeft) {
            //向左滑动，移动上层view
            mUpperView.translationX = if (isInRightZone) {
                // For a cancelled forward swipe, the next page moves right from its release
                // position as progress grows; onComputeScrollFinished then parks it at width.
                upperUpTranslationX - progress * (fractionValue - upperUpTranslationX)
            } else {
                (1f - progress) * upperUpTranslationX
            }
        } else {
            //向右滑动，移动下层view
            mLowerView.translationX = if (isInRightZone) {
                // For a committed back swipe, the previous page goes from its release offset to 0,
                // e.g. -120 becomes -60 halfway.
                lowerUpTranslationX - progress * lowerUpTranslationX
            } else {
                // For a cancelled back swipe, progress 0 gives lowerUpTranslationX and progress 1
                // gives fractionValue, its resting place.
                fractionValue - (1f - progress) * (fractionValue - lowerUpTranslationX)
            }
        }
    }

    /**
     * 页面前进后退的回调
     */
    interface CallBack {
        fun canGoForward(): Boolean

        fun canGoBack(): Boolean

        fun goForward()

        fun goBack()
    }

    /**
     * Declared inner, so it reads and writes the layout's drag state, translation and scroller
     * directly.
     */
    inner class WebTurnPageEvent : InterceptTouchEvent {

        private var lastx = 0f
        private var lasty = 0f
        //是否是竖向滑动
        private var isVertiCalScroll = false

        private var mViewConfiguration: ViewConfiguration = ViewConfiguration.get(context)

        /**
         * The minimum speed, in pixels per second and scaled for the display, that ACTION_UP
         * accepts as a fling.
         */
        private val mMinFlingVelocity = mViewConfiguration.scaledMinimumFlingVelocity

        private val mVelocityTracker: VelocityTracker?
            get() {
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain()
                }
                return velocityTracker
            }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    mVelocityTracker?.clear()
                }
            }
            // Every event, DOWN included, feeds the tracker so that ACTION_UP can measure the
            // release velocity.
            mVelocityTracker?.addMovement(ev)

            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    isOverScroll = false
                    isOnHoriScroll = false
                    isVertiCalScroll = false

                    isMeetConditions = true
                    lastx = ev.rawX
                    lasty = ev.rawY
                    // DOWN is never consumed, so the web content still receives the touch.
                    return false
                }
                MotionEvent.ACTION_MOVE -> {//返回true屏蔽内部滑动
                    // Both deltas are measured from the previous event: lastx and lasty move on
                    // every event.
                    val dx = abs(ev.rawX - lastx)
                    val dy = abs(ev.rawY - lasty)
                    logTagged("SharkFrameLayout", "dx :$dx")
                    logTagged("SharkFrameLayout", "dy :$dy")
                    logTagged("SharkFrameLayout", "isHoriScroll :$isOnHoriScroll")
                    // Because && binds tighter than ||, once isOnHoriScroll is set every later
                    // move is dragged without rechecking. Before that, a move starts a drag only
                    // if all of these hold: the web view reports over-scroll; the move is more
                    // horizontal than vertical; there is no vertical lock; a direction is allowed
                    // (back is tested first, and the check sets isScrollLeft); and the gesture
                    // setting, which reads that isScrollLeft, accepts the position. A false
                    // setting result stays in isMeetConditions until the next DOWN.
                    if(isOnHoriScroll || isOverScroll && dx > dy && !isVertiCalScroll &&(canScrollRight(ev.rawX, lastx) || canScrollLeft(ev.rawX, lastx))
                            && isMeetConditions && isMeetConditions(lastx)) {
                        //横向滑动
                        onHorizontalScroll(ev.rawX,lastx)
                        // Returning true makes dispatchTouchEvent consume the move. lasty is not
                        // advanced on this path.
                        isOnHoriScroll = true
                        lastx = ev.rawX
                        return true
                    } else if(isVertiCalScroll || dy > dx && !isOnHoriScroll) {
                        //竖向滑动
                        isVertiCalScroll = true
                        lastx = ev.rawX
                    }
                    lastx = ev.rawX
                    lasty = ev.rawY
                    // The vertical lock lasts until UP or CANCEL, so a gesture that starts
                    // vertical never becomes a page swipe. Moves that are not dragged go on to the
                    // children.
                    return false
                }
                // A cancelled drag always animates back: setting isInRightZone to isScrollLeft
                // picks the cancel branch of startScroll for either direction.
                MotionEvent.ACTION_CANCEL -> {
                    isVertiCalScroll = false
                    isOverScroll = false
                    if (isOnHoriScroll) {
                        if (isScrollLeft) {
                            upperUpTranslationX = mUpperView.translationX
                        } else {
                            lowerUpTranslationX = mLowerView.translationX
                        }
                        //取消时回到原位，不翻页
                        isInRightZone = isScrollLeft
                        startScroll(500)
                        invalidate()
                    }
                    resetHoriScrollState()
                }
                MotionEvent.ACTION_UP -> {
                    mVelocityTracker?.computeCurrentVelocity(1000) //计算速度，单位为每秒像素
                    isVertiCalScroll = false
                    isOverScroll = false
                    if (isOnHoriScroll) {
                        if (isScrollLeft) {
                            upperUpTranslationX = mUpperView.translationX
                        } else {
                            lowerUpTranslationX = mLowerView.translationX
                        }
                        val xVelocity = mVelocityTracker?.xVelocity ?: 0f
                        // For example, -2000 px/s on a forward swipe commits, while +2000 falls
                        // back to the position test in startScroll.
                        val fling = xVelocity.toInt().absoluteValue > mMinFlingVelocity && (xVelocity < 0) == isScrollLeft

                        if (fling) {
                            logVerbose(this,"onTouchEvent ACTION_UP fling: true")
                            val fractionValue = -(width * passiveScrollMultiplier)

                            var finalX = 0

                            // A fling always commits. Forward targets fractionValue and back
                            // targets the full width; isInRightZone is set so that computeScroll
                            // and onComputeScrollFinished take the commit branches.
                            if (isScrollLeft) {
                                finalX = (fractionValue - translationX).toInt()
                                isInRightZone = false
                            } else {
                                finalX = (width - translationX.toInt())
                                isInRightZone = true
                            }

                            // The third argument is a distance, so finalX holds target minus
                            // start. The 250 ms here is shorter than the 500 ms position-based
                            // scroll.
                            mScroller.startScroll(
                                translationX.toInt(),//开始滚动时的X坐标
                                0,//startY
                                finalX,//dx
                                0,//dy
                                250
                            )//模拟惯性滚动
                        } else {
                            startScroll(500)
                        }
                        invalidate()
                        resetHoriScrollState()
                        // The release of a drag is consumed, so the children do not receive it.
                        return true
                    } else {
                        resetHoriScrollState()
                    }
                    return false
                }
            }
            // CANCEL and any other action end here and are not consumed.
            return false
        }

        private fun resetHoriScrollState() {
            //延迟重置横向滑动状态
            postDelayed({
                // The flag stays set for 200 ms after release. During that time
                // onInterceptTouchEvent still takes moves and isHoriScroll reports true.
                isOnHoriScroll = false
            }, 200)
        }

        //是否满足手势触发条件
        private fun isMeetConditions(rawX: Float): Boolean {
            // Setting 0 disables gestures, 1 allows them anywhere, and 2 allows them only near the
            // edge the drag comes from; any other value disables them. In mode 2 with width 1000,
            // a forward drag must begin right of 750 and a back drag left of 250. rawX is a screen
            // coordinate compared against this view's width.
            val curProgress = SettingsManager.getValue("key_webpagegestures", 1)
            isMeetConditions = when (curProgress) {
                0 -> false
                1 -> {

                    true
                }
                2 -> {
                    if (isScrollLeft) {
                        (rawX > width / 4 * 3)
                    } else {
                        (rawX < width / 4)
                    }
                }
                else -> false
            }
            return isMeetConditions
        }

        /**
         * Back drags move this view at full speed (clamped to at least 0) and the previous page at
         * 30%. Forward drags move this view at 30% (clamped to at most 0) and the next page at
         * full speed.
         */
        private fun onHorizontalScroll(rawX: Float,lastX: Float) {
            val dx = rawX - lastX
            val dxWithMultiplier = if (isScrollLeft) dx * passiveScrollMultiplier else dx
            val ratio = translationX + dxWithMultiplier
            if (isScrollLeft) {
                translationX = min(ratio, 0f) //左移,且最大为0
                mUpperView.translationX = mUpperView.translationX + dx //上层view从右到左
                //判断上层View是否在右侧
                isInRightZone = mUpperView.translationX > mUpperView.width / 2
            } else {
                translationX = max(ratio, 0f) //右移，且最小为0
                // For example, with width 1000, dragging 600 px right gives translationX 600 >
                // 500, so a slow release commits going back; the previous page has moved from -300
                // to -120.
                isInRightZone = translationX > width / 2
                mLowerView.translationX = mLowerView.translationX + dx * passiveScrollMultiplier
            }

        }

        /**
         * Picks a target from isInRightZone and the direction, then animates translationX there. A
         * forward commit goes to fractionValue, a back commit goes to width, and either cancel
         * goes to 0. dx2 is the distance: translationX -100 with width 1000 on a forward commit
         * gives -300 - (-100) = -200.
         */
        private fun startScroll(time: Int) {
            var dx2 = 0
            val fractionValue = -(width * passiveScrollMultiplier)
            if (!isInRightZone) {
                if (isScrollLeft) {
                    dx2 = (fractionValue - translationX).toInt()
                } else {
                    dx2 = -(translationX.toInt())
                }
            } else {
                if (!isScrollLeft) {
                    dx2 = (width - translationX.toInt())
                } else {
                    dx2 = -(translationX.toInt())
                }
            }
            mScroller.startScroll(
                translationX.toInt(),
                0,
                dx2,
                0,
                time
            )//模拟惯性滚动
        }
    }
}
