/*
 * A circular floating button that draws a white disc, a ring in the main color and one centered
 * character, and can be dragged around inside its parent. On ACTION_DOWN it reads the parent's
 * size and stops the parent from taking over the gesture. On ACTION_MOVE it follows the finger
 * using raw screen deltas, clamped to the parent's bounds. On ACTION_UP it animates to the nearer
 * left or right edge and records that edge in mLastDragX, which getLastDragX exposes.
 */
package com.zendarel.sharkbrowser.widget.novelreader

import android.animation.ObjectAnimator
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
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.module.novelreader.BookData
import kotlin.math.sqrt

class DragFloatButton(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Read from the parent on each ACTION_DOWN and zero until the first touch, so no drag happens
     * before then.
     */
    private var parentWidth: Int = 0
    private var parentHeight: Int = 0

    private var parentGroup: ViewGroup? = null

    /**
     * Raw screen coordinates from the previous event, used to compute the next move delta.
     */
    private var lastX: Int = 0
    private var lastY: Int = 0
    private var isDrag = false

    var mHandler = Handler()
    var runnable: Runnable = Runnable { }
    /**
     * Set after each snap: 0 for the left edge, or the parent's width for the right edge.
     */
    private var mLastDragX: Float = 0f

    var mCurrentBookData: BookData? = null


    fun getLastDragX(): Float {
        return mLastDragX
    }

    /**
     * Set true in init and after each release, and cleared on the first real move of a drag.
     */
    private var malreadyPost = false

    // 小说名称的首字
    private var novelChar = "斗"

    init {
        parentGroup?.run {
            mLastDragX = this.width.toFloat()
        }
        malreadyPost = true
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawCircle(canvas)
    }

    private fun drawCircle(canvas: Canvas) {
        val paint = Paint()
        val paint1 = Paint()
        // The ring's 20 px stroke straddles radius − 10, so its outer edge lands exactly on the
        // disc's edge at radius.
        val centerY = height/2f
        val centerX = width/2f
        val radius = width/2f
        paint.isAntiAlias = true //抗锯齿
        paint.color = resources.getColor(R.color.white) //颜色
        canvas.drawCircle(centerX, centerY, radius, paint)

        paint.isAntiAlias = true
        //设置颜色
        paint.color = resources.getColor(R.color.mainColor)
        //设置填空画笔
        paint.style = Paint.Style.STROKE
        //线宽设置
        paint.strokeWidth = 20f
        //画一个空心圆
        canvas.drawCircle(centerX, centerY, radius-10, paint)

        paint1.strokeWidth = 5f
        //字体大小
        paint1.textSize = 70f
        paint1.color = resources.getColor(R.color.mainColor)
        //为了把字体放到中间，需要移除一定距离
        paint1.textAlign= Paint.Align.LEFT

        paint1.typeface = Typeface.DEFAULT_BOLD
        //计算出text的宽 度
        val rect: Rect = Rect() //创建一个矩形
        paint1.getTextBounds(novelChar, 0, novelChar.length, rect)
        val fm = paint1.fontMetricsInt
        // Centers the font's top-to-bottom box vertically. With measuredHeight 150, fm.top −60 and
        // fm.bottom 16, the baseline is (150 − 16 − 60)/2 + 60 = 97, so the text spans 37 to 113.
        val baseline: Float = (measuredHeight - fm.bottom + fm.top) / 2f - fm.top
        // Only the bounds' width is used, to center the glyph horizontally.
        canvas.drawText(novelChar, measuredWidth / 2f - rect.width() / 2f, baseline, paint1)
    }

    /**
     * 设置文字
     */
    fun setNovelNameChart(chart:String){
        novelChar = chart
        // Redraws so the new character appears.
        invalidate()
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        val rawX = event.rawX.toInt() //获取触摸事件的绝对X坐标
        val rawY = event.rawY.toInt() //获取触摸事件的绝对Y坐标
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                isPressed = true
                isDrag = false
                // Keeps an enclosing scroll container from intercepting the rest of the gesture.
                parent.requestDisallowInterceptTouchEvent(true) //以上是为了防止父视图拦截触摸事件
                lastX = rawX
                lastY = rawY
                //获取父视图的宽和高
                if (parent != null) {
                    parentGroup = (parent as ViewGroup)
                    parentHeight = parentGroup!!.height
                    parentWidth = parentGroup!!.width
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // With an unknown parent size the move is not treated as a drag, and the view
                // returns early with the same consume rule as the end of the method.
                if (parentHeight <= 0.2 || parentWidth <= 0.2) {
                    isDrag = false
                    return !isNotDrag() || super.onTouchEvent(event)
                } else {
                    isDrag = true
                }
                val dx = rawX - lastX
                val dy = rawY - lastY
                //移动距离为0视为未拖动
                val distance = sqrt(((dx * dx + dy * dy).toDouble())).toInt()
                if (distance == 0) {
                    isDrag = false
                } else {
                    // Adding the raw delta to the current position keeps the motion correct even
                    // though the view itself moves under the finger.
                    var x = x + dx
                    var y = y + dy
                    //不允许拖出边界
                    if (x < 0) {
                        x = 0f
                    } else if (x > (parentWidth - width)) {
                        x = (parentWidth - width).toFloat()
                    }
                    if (y < 0) {
                        y = 0f
                    } else if (y + height > parentHeight) {
                        y = (parentHeight - height).toFloat()
                    }

                    this.x = x
                    this.y = y
                    lastX = rawX
                    lastY = rawY
                    if (malreadyPost) {
                        malreadyPost = false
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                // Snapping only happens after a drag, or when the button is not already resting at
                // an edge.
                if (!isNotDrag()) {
                    isPressed = false
                    moveHide(rawX)
                    malreadyPost = true
                }
            }
            else -> {
            }
        }
        // The event is consumed while dragging or away from the edges. At an edge without a drag,
        // super handles it, for example as a click.
        return !isNotDrag() || super.onTouchEvent(event)
    }


    private fun isNotDrag(): Boolean {
        // Exact float comparison; x reaches these values only through the clamp or the snap
        // animation.
        return (!isDrag && (this.x == 0f || this.x == (parentWidth - width).toFloat()))
    }

    private fun moveHide(rawX: Int) {
        // Compares the finger's raw screen X with half the parent's width to pick a side.
        if (rawX >= parentWidth /2) { //靠右吸附
            // xBy moves by a relative offset so the view ends at parentWidth − width. mLastDragX
            // falls back to −width/2 if there is no parent group.
            animate().setInterpolator(DecelerateInterpolator()).setDuration(500).xBy(parentWidth - width - x).start()
            mLastDragX = parentGroup?.width?.toFloat() ?: (0f - width / 2f)
        } else { //靠左吸附
            // Animates the "x" property from its current value to 0, with the same 500 ms
            // deceleration as the right side.
            val oa =ObjectAnimator.ofFloat(this,"x", this.x,0f)
            oa.interpolator = DecelerateInterpolator()
            oa.duration = 500
            oa.start()
            mLastDragX = 0f
        }
    }

    /**
     * 两秒后执行 runnable
     */
    private fun myRunable() {
        // Removing the callback first leaves at most one pending run, which fires 2000 ms after
        // the latest call.
        mHandler.removeCallbacks(runnable)
        mHandler.postDelayed(runnable, 2000)
    }
}
