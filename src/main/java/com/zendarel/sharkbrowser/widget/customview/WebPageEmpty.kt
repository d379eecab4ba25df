/*
 * Fills a page area while it loads, drawing either animated placeholder bars with a sliding
 * highlight or a captured bitmap of the previous page. onDraw picks between the two by whether
 * mCaptureBitmap is set. One ValueAnimator, created lazily, sweeps mCurXPercent from 0 to 1 every
 * 1200 ms without end and invalidates on each step. It is started after attach and on becoming
 * visible with no capture, and it is cancelled on GONE. onDestory removes its listener and cancels
 * it.
 */
package com.zendarel.sharkbrowser.widget.customview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.statusBarHeight
import com.calsavik.ext.dpToPxFloat
import kotlin.math.min
import com.calsavik.ext.logTagged

class WebPageEmpty : View {
    private var mPaint = Paint()
    private var mStartColor = ContextCompat.getColor(context, R.color.webpage_empty_bg_start)
    private var mEndColor = ContextCompat.getColor(context, R.color.webpage_empty_bg_end)
    private val rect = RectF()
    private val marginStart = dpToPxFloat(23f)
    /**
     * Length of the light highlight segment that slides along each bar.
     */
    private  val moveWidth = dpToPxFloat(53f)
    private var mCurXPercent: Float = 0f
    private var mAnimation : ValueAnimator? = null

    private var mCaptureBitmap : Bitmap? = null

    constructor(context: Context) : this(context,null)

    constructor(context: Context,attrs: AttributeSet?) : super(context, attrs) {
        setBackgroundColor(ContextCompat.getColor(context,R.color.white))
        mPaint.style = Paint.Style.FILL
        mPaint.isAntiAlias = true
        // The post runs only after the view is attached, so the first redraw and the animation
        // start happen once the view can handle them.
        post {
            invalidate()
            getMAnimation()?.start()
        }
    }

    private fun drawBitmap(canvas: Canvas?) {
        mCaptureBitmap?.let {
            // Skips a strip at the top of the capture that is 84dp plus the status bar plus 20px
            // tall; the rest is stretched into the view, leaving 35dp free at the bottom.
            val headerSize = 84f.dpToPx() + context.statusBarHeight() + 20

            canvas?.drawBitmap(it, Rect(0,headerSize,it.width,it.height),
                    RectF(0f,0f,width.toFloat(),height.toFloat() - 35f.dpToPx())
                    ,mPaint)
        }
    }

    /**
     * 绘制粗糙的条纹画面
     */
    private fun drawCoarseLines(canvas: Canvas?) {
        // Six groups, each size tall. E.g. height 1260px with dpToPxFloat(60f)=180 gives size 180, and the
        // first group starts at top 0.
        val size = (height - dpToPxFloat(60f)) / 6
        var top = size - dpToPxFloat(60f)

        logTagged("drawCoarseLines","height:${height}")
        logTagged("drawCoarseLines","marginTop:${top}")
        // Each group has three 12dp bars: one third of the inner width at the group top, full
        // width 27dp lower, and 70% width a further 21dp lower.
        for (i in 0..5){
            var width = (width - 2 * marginStart) / 3
            rect.left = marginStart
            rect.top = top + size * i
            logTagged("drawCoarseLines","idx:$i")
            logTagged("drawCoarseLines","top:${rect.top}")
            rect.right = marginStart + width
            rect.bottom = rect.top + dpToPxFloat(12f)
            mPaint.color = mEndColor
            // A 60dp radius far exceeds the 12dp bar height, giving pill-shaped ends.
            canvas?.drawRoundRect(rect, dpToPxFloat(60f), dpToPxFloat(60f), mPaint)

            // The highlight's right edge is clamped to the bar's end, so it shrinks near the end;
            // with width 300 and percent 0.9 only 30px remain.
            rect.left = marginStart + width * mCurXPercent
            rect.right = min(rect.left +  moveWidth,marginStart + width)
            mPaint.color = mStartColor
            canvas?.drawRoundRect(rect, dpToPxFloat(60f), dpToPxFloat(60f), mPaint)

            width = (this.width - 2 * marginStart)
            rect.left = marginStart
            rect.top += dpToPxFloat(27f)
            rect.right = this.width - marginStart
            rect.bottom = rect.top + dpToPxFloat(12f)
            mPaint.color = mEndColor
            canvas?.drawRoundRect(rect, dpToPxFloat(60f), dpToPxFloat(60f), mPaint)

            rect.left = marginStart + width * mCurXPercent
            rect.right = min(rect.left +  moveWidth,marginStart + width)
            mPaint.color = mStartColor
            canvas?.drawRoundRect(rect, dpToPxFloat(60f), dpToPxFloat(60f), mPaint)

            width = 0.7f * (this.width - 2 * marginStart)
            rect.left = marginStart
            rect.top += dpToPxFloat(21f)
            rect.right = marginStart + width
            rect.bottom = rect.top + dpToPxFloat(12f)
            mPaint.color = mEndColor
            canvas?.drawRoundRect(rect, dpToPxFloat(60f), dpToPxFloat(60f), mPaint)

            rect.left = marginStart + width * mCurXPercent
            rect.right = min(rect.left +  moveWidth,marginStart + width)
            // The third bar's highlight uses the end-start-end gradient instead of a solid colour.
            // The shader is cleared afterwards so later solid fills are not shaded.
            mPaint.shader = getGradient(PointF(rect.left,rect.top),PointF(rect.right,rect.bottom))
            canvas?.drawRoundRect(rect, dpToPxFloat(60f), dpToPxFloat(60f), mPaint)
            mPaint.shader = null

        }
    }

    private fun getGradient(start: PointF,end: PointF): LinearGradient {
        return  LinearGradient(start.x, start.y,
                end.x, end.y,
                intArrayOf(mEndColor, mStartColor, mEndColor),
                null,
                Shader.TileMode.MIRROR
        )
    }

    /**
     * Created on the first call only, so the `!!` below always finds the value just assigned.
     */
    private fun getMAnimation() : ValueAnimator{
        if (mAnimation == null){
            mAnimation = ValueAnimator.ofFloat(0f,1f).apply {
                repeatMode = ValueAnimator.RESTART
                repeatCount = ValueAnimator.INFINITE
                duration = 1200
                addUpdateListener {
                    // A value that is not a Float returns without redrawing.
                    mCurXPercent = (it?.animatedValue) as? Float ?: return@addUpdateListener
                    invalidate()
                }
            }
        }
        return mAnimation!!
    }

    fun hideLoadingPage() {
        if (visibility == VISIBLE)visibility = GONE
        // Clearing the capture makes a later showLoadingPage draw bars again. The animation is
        // stopped through onVisibilityChanged when the view turns GONE.
        mCaptureBitmap?.let {
            mCaptureBitmap = null
        }
    }

    fun isSnapshot() = mCaptureBitmap != null

    fun onDestory() {
        getMAnimation()?.removeAllUpdateListeners()
        getMAnimation()?.cancel()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (mCaptureBitmap == null){
            drawCoarseLines(canvas)
        }else{
            drawBitmap(canvas)
        }

    }


    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == GONE && getMAnimation().isRunning)getMAnimation().cancel()
        // The animation restarts only without a capture, since the bitmap view is static; the
        // cancel before start resets it to 0.
        if (visibility == VISIBLE && !getMAnimation().isRunning && mCaptureBitmap == null){
            getMAnimation()?.cancel()
            getMAnimation()?.start()
        }
    }

    /**
     * 设置夜间模式
     */
    fun setNightMode(nighgMode: Boolean){
        // Swaps the background and both bar colours; invalidate redraws the bars in the new
        // colours.
        if (nighgMode){
            setBackgroundColor(ContextCompat.getColor(context,R.color.night))
            mStartColor = ContextCompat.getColor(context, R.color.webpage_empty_bg_start_night)
            mEndColor = ContextCompat.getColor(context, R.color.webpage_empty_bg_end_night)
        }else{
            setBackgroundColor(ContextCompat.getColor(context,R.color.day))
            mStartColor = ContextCompat.getColor(context, R.color.webpage_empty_bg_start)
            mEndColor = ContextCompat.getColor(context, R.color.webpage_empty_bg_end)
        }
        invalidate()
    }

    fun showLastPageCapture(bitmap: Bitmap) {
        // The bitmap is set before the view is made visible, so onVisibilityChanged sees it and
        // does not start the animation.
        mCaptureBitmap = bitmap
        if (visibility != VISIBLE)visibility = VISIBLE
        requestLayout()
        post {
            invalidate()
        }
    }
    fun showLoadingPage(){
        // The capture is not cleared here, so a bitmap left by showLastPageCapture is still drawn
        // instead of the bars.
        if (visibility != VISIBLE)visibility = VISIBLE
    }

}
