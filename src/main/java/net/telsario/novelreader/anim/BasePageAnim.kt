package net.telsario.novelreader.anim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import android.widget.Scroller
import kotlin.math.abs

/**
 * Page-turn animation driven by PageView: it takes the touch events, asks the listener for the
 * next or previous page, and plays the turn over a Scroller. Each page is the background bitmap
 * (title, page count) with the content bitmap over it.
 */
abstract class BasePageAnim(
    protected val mScreenWidth: Int,
    protected val mScreenHeight: Int,
    protected val mMarginWidth: Int,
    protected val mMarginHeight: Int,
    protected val mView: View,
    protected val mListener: PageAnimListener
) {
    constructor(w: Int, h: Int, view: View, listener: PageAnimListener) : this(w, h, 0, 0, view, listener)

    protected val mScroller = Scroller(mView.context, LinearInterpolator())
    private val mBgBitmap: Bitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888)
    // mNextBitmap holds the page shown at rest; mCurBitmap keeps the page being left.
    protected var mCurBitmap: Bitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888)
    protected var mNextBitmap: Bitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888)
    private val mTouchSlop = ViewConfiguration.get(mView.context).scaledTouchSlop

    protected var mDirection = Direction.NONE
    protected var mStartX = 0f
    protected var mTouchX = 0f
    private var mLastX = 0f
    private var mMoved = false
    private var mNoPage = false
    protected var mCancel = false

    var isRunning = false
        private set

    fun getBgBitmap(): Bitmap = mBgBitmap

    /** The bitmap the loader draws the page to show into, cleared first. */
    fun getNextBitmap(): Bitmap {
        mNextBitmap.eraseColor(Color.TRANSPARENT)
        return mNextBitmap
    }

    protected fun swapBitmaps() {
        val bitmap = mCurBitmap
        mCurBitmap = mNextBitmap
        mNextBitmap = bitmap
    }

    /** Called before the listener is asked for a page; a refused turn gets [onTurnRefused]. */
    protected open fun onTurnStart() {}

    protected open fun onTurnRefused() {}

    private fun requestPage(direction: Direction): Boolean {
        mDirection = direction
        onTurnStart()
        val has = if (direction == Direction.NEXT) mListener.hasNext() else mListener.hasPrevious()
        if (!has) {
            onTurnRefused()
            mDirection = Direction.NONE
        }
        return has
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isRunning) abort()
                mStartX = x
                mTouchX = x
                mLastX = x
                mMoved = false
                mNoPage = false
                mCancel = false
                mDirection = Direction.NONE
            }
            MotionEvent.ACTION_MOVE -> {
                if (!mMoved) mMoved = abs(x - mStartX) > mTouchSlop
                if (!mMoved || mNoPage) return true
                if (mDirection == Direction.NONE) {
                    if (!requestPage(if (x < mStartX) Direction.NEXT else Direction.PRE)) {
                        mNoPage = true
                        return true
                    }
                }
                mCancel = if (mDirection == Direction.NEXT) x > mLastX else x < mLastX
                mLastX = x
                mTouchX = x
                isRunning = true
                mView.invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!mMoved) {
                    // A tap: the left half goes back, the right half forward.
                    if (!requestPage(if (x < mScreenWidth / 2) Direction.PRE else Direction.NEXT)) return true
                } else if (mNoPage || mDirection == Direction.NONE) {
                    return true
                }
                isRunning = true
                startAnim()
                mView.invalidate()
            }
        }
        return true
    }

    /** Scrolls mTouchX to where the turn completes, or back to the start when cancelled. */
    private fun startAnim() {
        val target = when {
            mCancel -> mStartX
            mDirection == Direction.NEXT -> mStartX - mScreenWidth
            else -> mStartX + mScreenWidth
        }
        val dx = (target - mTouchX).toInt()
        val duration = (ANIM_DURATION * abs(dx) / mScreenWidth).coerceAtLeast(1)
        mScroller.startScroll(mTouchX.toInt(), 0, dx, 0, duration)
    }

    /** How far the turn has gone: from 0 to -width forward, from 0 to width back. */
    protected fun distance(): Float = (mTouchX - mStartX).coerceIn(-mScreenWidth.toFloat(), mScreenWidth.toFloat())

    fun computeScroll() {
        if (!mScroller.computeScrollOffset()) return
        mTouchX = mScroller.currX.toFloat()
        if (mScroller.isFinished) finishAnim()
        mView.postInvalidate()
    }

    private fun finishAnim() {
        if (!isRunning) return
        isRunning = false
        if (mCancel) {
            swapBitmaps()
            mListener.pageCancel()
        }
        mDirection = Direction.NONE
    }

    fun abort() {
        if (!mScroller.isFinished) {
            mScroller.abortAnimation()
            mTouchX = mScroller.finalX.toFloat()
        }
        finishAnim()
        mView.postInvalidate()
    }

    /** Draws a page: the background, then its content. */
    protected fun drawPage(canvas: Canvas, content: Bitmap, left: Float, top: Float) {
        canvas.drawBitmap(mBgBitmap, left, top, null)
        canvas.drawBitmap(content, left, top, null)
    }

    fun draw(canvas: Canvas) {
        if (isRunning && mDirection != Direction.NONE) drawMove(canvas) else drawPage(canvas, mNextBitmap, 0f, 0f)
    }

    protected abstract fun drawMove(canvas: Canvas)

    interface PageAnimListener {
        fun hasNext(): Boolean

        fun hasPrevious(): Boolean

        fun pageCancel()
    }

    enum class Direction { NONE, NEXT, PRE }

    companion object {
        private const val ANIM_DURATION = 400
    }
}
