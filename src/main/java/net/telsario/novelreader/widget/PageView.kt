/*
 * Displays book pages and turns touch gestures into page-turn animation input or pull-down
 * callbacks. When the view gets a nonzero size, onSizeChanged stores it, builds the animation for
 * the stored mode through setPageMode, and passes the size to the PageLoader. During a gesture,
 * onTouchEvent decides whether the drag turns a page or pulls down. When the animation asks
 * whether a page exists, mPageAnimListener asks the TouchListener first and then the PageLoader.
 * onDraw and most touch handling dereference mPageAnim, so setPageMode must have run with a real
 * size before drawing or touching.
 */
package net.telsario.novelreader.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import net.telsario.novelreader.anim.BasePageAnim
import net.telsario.novelreader.anim.CoverPageAnim
import net.telsario.novelreader.anim.HorizontalPageAnim
import net.telsario.novelreader.anim.ScrollPageAnim
import net.telsario.novelreader.anim.SimulationPageAnim
import net.telsario.novelreader.util.DisplayUtils
import net.telsario.novelreader.factory.PageLoader

/**
 * The context parameter is nullable only in its type, because passing null throws at construction.
 */
class PageView(context: Context?, attrs: AttributeSet?) : View(context!!, attrs) {
    private var mIsMove = false
    /**
     * Opaque ARGB value; toInt is needed because the hex literal exceeds Int's range.
     */
    private var mBgColor: Int = 0xFFCEC29C.toInt()
    private var mPageMode = SCROLL_MODE

    // 视图是否已就绪
    var isViewReady: Boolean = false

    private var mCenterRect: RectF? = null

    private var mPageAnim: BasePageAnim? = null
    private var mTouchListener: TouchListener? = null
    private var mPageLoader: PageLoader? = null
    private var coverPageAnim: CoverPageAnim? = null
    // 初始点Y位置
    private var mFirstMotionY: Float = 0.toFloat()
    // 滑动触发放开标志位：放开禁止翻页
    private var canTouch = true
    /**
     * Becomes true once a downward pull starts and stays true until ACTION_UP, so the rest of that
     * gesture keeps reporting pull distance.
     */
    private var mIsFlipOver: Boolean = false
    /**
     * Becomes true once a horizontal drag reaches the animation, and from then on every move goes
     * to the animation until release.
     */
    private var mIsPullDownBookmark = false
    // 手指按下的开始点X、Y
    private var mStartPoint = PointF()
    private var mViewWidth = 0 // 当前View的宽
    private var mViewHeight = 0 // 当前View的高
    private var reDrawWhenSizeChanged = true

    // 翻页动画监听器
    private val mPageAnimListener = object : BasePageAnim.PageAnimListener {
        // The animation calls this to learn whether a page exists in the drag's direction, and the
        // answer also advances the loader.
        override fun hasNext(): Boolean {
            return tryNextPage()
        }

        override fun hasPrevious(): Boolean {
            return tryPrevPage()
        }

        override fun pageCancel() {
            mTouchListener?.cancel()
            mPageLoader?.pageCancel()
        }
    }

    /**
     * 终止动画
     */
    private fun abortAnimation() {
        mPageAnim!!.abort()
    }

    private fun getNextPage(): Bitmap? {
        return mPageAnim?.getNextBitmap()
    }

    /**
     * 是否成功翻到了下一页
     */
    private fun tryNextPage(): Boolean {
        // The loader is only asked to move when the listener allows it; a missing listener counts
        // as a refusal, so nothing moves.
        var result = false
        val nextPage = mTouchListener?.nextPage() ?: false
        if (nextPage) {
            result = mPageLoader?.next()?: false
        } else {
            result = nextPage
        }
        return result
    }

    /**
     * 是否成功翻到了上一页
     */
    private fun tryPrevPage() : Boolean {
        var result = false
        val prePage = mTouchListener?.prePage() ?: false
        if (prePage) {
           result = mPageLoader?.prev()?: false
        } else {
            result = prePage
        }
        return result
    }

    /**
     * Lets the animation advance its scroll state before each frame.
     */
    override fun computeScroll() {
        mPageAnim?.computeScroll()
        super.computeScroll()
    }

    /**
     * Scroll mode first updates its scroll position, then the current page is redrawn without the
     * update flag.
     */
    fun refreshPage() {
        when (mPageAnim) {
            is ScrollPageAnim -> {
                (mPageAnim as ScrollPageAnim).updateScroll()
            }
        }
        drawCurPage(false)
    }

    val bgBitmap: Bitmap?
        get() = mPageAnim?.getBgBitmap()

    /**
     * Creates one PageLoader bound to this view on first access and caches it, so later reads
     * return the same instance.
     */
    val pageLoader: PageLoader
        get() = mPageLoader?:PageLoader(this).also {
            mPageLoader = it
        }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(mBgColor)
        // Throws if no size has been applied yet, because mPageAnim is only created once width and
        // height are nonzero.
        mPageAnim!!.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (reDrawWhenSizeChanged) {
            mViewWidth = w
            mViewHeight = h
            setPageMode(mPageMode)
            mPageLoader?.let {
                it.setDisplaySize(w, h)
                it.refresh()
            }
            isViewReady = true
            // Cleared so the next tap rebuilds the centre zone from the new size.
            mCenterRect = null
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        // While touch is disabled, every event except ACTION_DOWN is consumed and ignored, so a
        // new press can re-enable handling.
        if (!canTouch && event.action != MotionEvent.ACTION_DOWN) return true
        val x = event.x
        val y = event.y
        // 事件处理
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mFirstMotionY = event.y
                mStartPoint.x = x
                mStartPoint.y = y
                // 赋值初始化
                mIsMove = false
                // The listener's answer decides whether the rest of this gesture is processed.
                canTouch =  mTouchListener!!.onTouch()
                // 触发点击事件
                mPageAnim!!.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                val configuration = ViewConfiguration.get(context)
                val touchSlop = configuration.scaledTouchSlop
                if (!mIsMove) {
                    // 判断是否移动了
                    mIsMove = Math.abs(mStartPoint.x - event.x) > touchSlop
                            || Math.abs(mStartPoint.y - event.y) > touchSlop
                }
                // Horizontal means the x distance exceeds the y distance by more than the slop,
                // e.g. dx 50, dy 10, slop 24 gives 40 > 24.
                val isHorizontal = (Math.abs(mStartPoint.x - event.x)
                        - Math.abs(mStartPoint.y - event.y) > touchSlop)
                // Because && binds tighter than ||, a flip already in progress keeps receiving
                // moves whatever their direction; a new flip cannot start while a pull-down is
                // active.
                if (mIsMove && isHorizontal && !mIsFlipOver || mIsPullDownBookmark) {
                    // 翻书
                    mIsPullDownBookmark = true
                    mPageAnim!!.onTouchEvent(event)
                    mTouchListener?.stopPullDown(true)
                } else if (((Math.abs(mStartPoint.y - event.y)
                                - Math.abs(mStartPoint.x - event.x) > touchSlop)
                            && event.y > mStartPoint.y && !mIsPullDownBookmark || mIsFlipOver)) {
                    // Latches pull-down mode, so later moves report distance even if the finger
                    // drifts sideways or back up.
                    mIsFlipOver = true
                    mTouchListener?.startPullDown((event.y - mStartPoint.y))
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!mIsMove) {
                    // 点击
                    if (mCenterRect == null) {
                        // The centre zone is the middle half of the width over the full height,
                        // e.g. width 1080 spans x 270 to 810.
                        mCenterRect = RectF(
                            (mViewWidth / 4).toFloat(), 0f,
                            (mViewWidth * 3 / 4).toFloat(), mViewHeight.toFloat()
                        )
                    }

                    // 是否点击了中间
                    if (mCenterRect!!.contains(x, y)) {
                        if (mTouchListener != null) {
                            mTouchListener!!.center()
                        }
                        return true
                    }
                }
                val configuration = ViewConfiguration.get(context)
                val touchSlop = configuration.scaledTouchSlop
                val isHorizontal = (Math.abs(mStartPoint.x - event.x)
                        - Math.abs(mStartPoint.y - event.y) > touchSlop)
                val isClick = (Math.abs(mStartPoint.y - event.y) < touchSlop
                        && Math.abs(mStartPoint.x - event.x) < touchSlop)
                // A horizontal release, a tap outside the centre, or a flip in progress all pass
                // ACTION_UP to the animation so it can finish or cancel the turn.
                if (isHorizontal || isClick || mIsPullDownBookmark) {
                    mIsPullDownBookmark = false
                    mPageAnim!!.onTouchEvent(event)
                    mTouchListener?.stopPullDown(true)
                    mIsFlipOver = false
                } else {
                    // A release below the start point resets a pull-down without cancel; one above
                    // cancels it.
                    if (event.y > mStartPoint.y) {
                        // 复原
                        mTouchListener?.stopPullDown()
                        mIsFlipOver = false
                    } else if (mIsFlipOver) {
                        mTouchListener?.stopPullDown(true)
                        mIsFlipOver = false
                    }
                }
            }
        }
        return true
    }

    fun setBgColor(color: Int) {
        this.mBgColor = color
    }

    /**
     * 设置大小改变时是否需要重绘
     * @param reDraw
     */
     fun setIfReDrawWhenSizeChanged(reDraw: Boolean) {
        this.reDrawWhenSizeChanged = reDraw
    }

    fun setPageMode(pageMode: Int) {
        mPageMode = pageMode
        // The mode is kept even before layout, and onSizeChanged applies it once a size is known.
        if (mViewWidth == 0 || mViewHeight == 0) return
        when (pageMode) {
            SIMULATION_MODE -> mPageAnim = SimulationPageAnim(mViewWidth, mViewHeight, this, mPageAnimListener)

            SCROLL_MODE -> {
                // Scroll mode leaves a top offset of 28dp converted to pixels.
                val topPadding = DisplayUtils.dp2px(context, 28f)
                mPageAnim = ScrollPageAnim(mViewWidth, mViewHeight, 0, topPadding, this, mPageAnimListener)
            }

            // An existing cover animation is reused only when size-change redraws are off;
            // otherwise a new one is built at the current size.
            COVER_MODE -> if (coverPageAnim == null || reDrawWhenSizeChanged) {
                coverPageAnim = CoverPageAnim(mViewWidth, mViewHeight, this, mPageAnimListener)
                mPageAnim = coverPageAnim
            } else {
                mPageAnim = coverPageAnim
            }

            else -> {
                val topPadding = DisplayUtils.dp2px(context, 28f)
                mPageAnim = ScrollPageAnim(mViewWidth, mViewHeight, 0, topPadding, this, mPageAnimListener)
            }
        }
    }

     fun setTouchListener(mTouchListener: TouchListener) {
        this.mTouchListener = mTouchListener
    }

    fun drawNextPage() {
        if (mPageAnim is HorizontalPageAnim) {
            (mPageAnim as HorizontalPageAnim).updateScroll()
        }

        // The bitmap comes from the animation, and the loader paints the page into it.
        val nextBitmap = getNextPage()
        if (nextBitmap != null) {
            mPageLoader?.onDraw(nextBitmap, false)
        }
    }

    val isAnimIng: Boolean
        get() = mPageAnim?.isRunning?:false

    fun drawCurPage(isUpdate: Boolean) {
        // Uses the same bitmap as drawNextPage, so the current page is painted onto the
        // animation's next-page surface.
        val curBitmap = getNextPage()
        if (curBitmap != null) {
            mPageLoader?.onDraw(curBitmap, isUpdate)
        }
    }

    fun canTouchable(touchable: Boolean) {
        this.canTouch = touchable
    }

    interface TouchListener {
        fun center()

        fun prePage(): Boolean

        fun nextPage(): Boolean

        fun cancel()

        fun startPullDown(dy: Float)

        /**
         * Defaults to no cancel; the touch handler passes true when a flip takes over or when a
         * pull-down ends above its start point.
         */
        fun stopPullDown(cancel: Boolean = false)

        fun onTouch(): Boolean
    }

    /**
     * The mode numbers are private, and callers read them through the getters so they can pass
     * them to setPageMode.
     */
    companion object {
        private const val SIMULATION_MODE = 0
        private const val SCROLL_MODE = 1
        private const val COVER_MODE = 2

        val simulationMode: Int
            get() {
                return SIMULATION_MODE
            }

        val scrollMode: Int
            get() {
                return SCROLL_MODE
            }

        val coverMode: Int
            get() {
                return COVER_MODE
            }
    }

}
