/*
 * Draws a round button with a single character at its centre and lets the user drag it inside its
 * parent, snapping it to the left or right edge on release. onTouchEvent records the parent's size
 * on each press, then moves the view by the raw finger delta, clamped to the parent. On release it
 * hands off to moveHide for a 500 ms animated dock. Whether a touch is consumed or passed to the
 * base View, which handles clicks, depends on isDrag and on the docked position tested by
 * isNotDrag.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import kotlin.math.sqrt

import com.zendarel.sharkbrowser.R

class DragFloatButton(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var mHandler = Handler()
    private var lastX = 0
    private var lastY = 0
    private var parent: ViewGroup? = null
    private var malreadyPost = false
    private var parentHeight = 0
    private var parentWidth = 0
    var mCurrentBookData: BookData? = null
    private var novelChar = "斗"
    private var isDrag = false
    private var mLastDragX = 0f

    fun getLastDragX(): Float {
        return mLastDragX
    }

    var runnable: Runnable = Runnable {}

    init {
        mLastDragX = (parent?.width)?.toFloat() ?: 0f
        malreadyPost = true
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawCircle(canvas)
    }

    private fun drawCircle(canvas: Canvas) {
        val paint = Paint()
        val textPaint = Paint()
        val y = height / 2f
        val x = width / 2f
        // The radius follows the width while the centre's y follows the height.
        val r = width / 2f
        //绘制白色圆
        paint.isAntiAlias = true
        paint.color = resources.getColor(R.color.white)
        canvas.drawCircle(x, y, r, paint)
        //绘制圆圈
        paint.isAntiAlias = true
        paint.color = resources.getColor(R.color.mainColor)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 20f
        // A 20-pixel stroke is centred on its path, so radius r - 10 keeps the ring between r - 20
        // and r, flush with the white disc's edge.
        canvas.drawCircle(x, y, r - 10, paint)
        //绘制文字
        textPaint.strokeWidth = 5f
        textPaint.textSize = 70f
        textPaint.color = resources.getColor(R.color.mainColor)
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.DEFAULT_BOLD
        val rect = Rect()
        textPaint.getTextBounds(novelChar, 0, novelChar.length, rect)
        //计算位置
        val fontMetrics: Paint.FontMetricsInt = textPaint.fontMetricsInt
        val baseLine = measuredHeight - fontMetrics.bottom
        val baseLineTop = fontMetrics.top
        // The text is centred horizontally by its measured bounds. The y value works out to
        // measuredHeight / 2 minus the midpoint of top and bottom, so with height 200, top -70 and
        // bottom 20 the baseline is 125 and the glyph box spans 55 to 145, centred at 100.
        canvas.drawText(novelChar, measuredWidth / 2f - rect.width() / 2f, (baseLine + baseLineTop) / 2f - baseLineTop, textPaint)
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        val rawX = event.rawX.toInt()
        val rawY = event.rawY.toInt()
        when (action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                isPressed = true
                isDrag = false
                // Stops the parent from taking over the gesture, for example as a scroll, while
                // the button is being dragged.
                getParent().requestDisallowInterceptTouchEvent(true)
                lastX = rawX
                lastY = rawY
                if (getParent() != null) {
                    parent = getParent() as ViewGroup
                    // The parent's size is read on every press, so a parent resized between
                    // touches still clamps correctly.
                    parentHeight = parent!!.height
                    parentWidth = parent!!.width
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // A zero size, from a parent not yet laid out or no press recorded, blocks
                // dragging for this move.
                if (parentHeight <= 0.2 || parentWidth <= 0.2) {
                    //如果没有全局有效的宽度和高度 不让滑动
                    isDrag = false
                    return if (isNotDrag() && !super.onTouchEvent(event)) {
                        false
                    } else true
                }
                isDrag = true
                val dx = rawX - lastX
                val dy = rawY - lastY
                // The distance is truncated to an Int, but any nonzero integer delta gives at
                // least 1, so zero means the finger did not move.
                val distance = sqrt((dx * dx + dy * dy).toDouble()).toInt()
                if (distance == 0) {
                    isDrag = false //未达到移动条件之一时忽略此次事件的后续处理
                    return if (isNotDrag() && !super.onTouchEvent(event)) {
                        false
                    } else {
                        true
                    }
                }
                // Raw screen deltas are added to the view's position in its parent; this works
                // because only the difference between events is used.
                var x = this.x + dx
                var y = this.y + dy
                // Example: a parent width of 1080 and a button width of 150 limit x to 0..930; y
                // is limited the same way by the heights.
                if (x < 0) {
                    x = 0f
                } else if (x > parentWidth - width) {
                    x = (parentWidth - width).toFloat()
                }
                if (y < 0) {
                    y = 0f
                } else if (y + height > parentHeight) {
                    y = (parentHeight - height).toFloat()
                }
                this.x = x
                this.y = y
                // Moving the anchor means each move event applies only the change since the
                // previous one.
                lastX = rawX
                lastY = rawY
                if (malreadyPost) {
                    malreadyPost = false
                }
            }
            // A release after a drag, or away from either edge, triggers the snap; a tap on an
            // already docked button does not.
            MotionEvent.ACTION_UP -> if (!isNotDrag()) {
                isPressed = false
                moveHide(rawX)
                malreadyPost = true
            }
        }
        // An undragged, docked button falls through to View.onTouchEvent so taps can act as
        // clicks; every other case is consumed here.
        return if (isNotDrag() && !super.onTouchEvent(event)) {
            false
        } else {
            true
        }
    }

    private fun myRunable() {
        // Removing first keeps at most one pending post of runnable, so each call restarts the
        // 2000 ms delay.
        mHandler.removeCallbacks(runnable)
        mHandler.postDelayed(runnable, 2000)
    }

    fun setNovelNameChart(chart: String) {
        // Any string is drawn centred by its bounds width, so text longer than one character can
        // spill past the ring.
        novelChar = chart
        invalidate()
    }

    private fun isNotDrag(): Boolean {
        //未拖动且停靠在左边或右边
        return !isDrag && (x == 0f || x == (parentWidth - width).toFloat())
    }

    private fun moveHide(rawX: Int) {
        // The side is chosen from the finger's raw screen x, not from the button's position: with
        // parentWidth 1080, a release at rawX 540 or more docks right.
        if (rawX >= parentWidth / 2) {
            //如果手指离开屏幕时，小悬浮球的位置在宽度的一半以上，就直接移动到右边
            animate().setInterpolator(DecelerateInterpolator()).setDuration(500).xBy((parentWidth - width - this.x).toFloat()).start()
            mLastDragX = parent?.width?.toFloat() ?: 0f - width.toFloat() / 2
        } else {
            //如果手指离开屏幕时，小悬浮球的位置在宽度的一半以下，就直接移动到左边
            val animator: ObjectAnimator = ObjectAnimator.ofFloat(this, "x", x, 0f)
            animator.interpolator = DecelerateInterpolator()
            animator.duration = 500
            animator.start()
            // Records the left dock for getLastDragX.
            mLastDragX = 0f
        }
    }

}
