/*
 * Draws a round progress indicator: a solid disc in cricleColor, with progress drawn over it in
 * cricleProgressColor as either a ring arc or a pie wedge. init reads colors, sizes, max and style
 * from XML attributes. startAnimator drives progress up to max again and again and reports each
 * finished cycle to the setProgressListener callback.
 */
package com.zendarel.sharkbrowser.widget.customview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import com.zendarel.sharkbrowser.R
import com.calsavik.ext.logTagged

class RoundProgressBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : View(context, attrs, defStyle) {

    // 画笔对象
    private val paint = Paint()
    /**
     * Receives the number of animation cycles completed since the last startAnimator call.
     */
    private var mCallBack: ((Int) -> Unit)? = null
    // 圆环的颜色
    var cricleColor = 0
    // 圆环进度的颜色
    var cricleProgressColor = 0
    // 中间进度百分比的字符串的颜色
    var textColor = 0
    // 中间进度百分比的字符串的字体
    var textSize = 0f
    // 圆环的宽度
    var roundWidth = 0f
    // 最大进度
    @get:Synchronized
    @set:Synchronized
    var max = 100
        set(max) {
            // A negative max throws IllegalArgumentException, including a value read from XML in
            // init.
            require(max >= 0) { "max not less than 0" }
            field = max
        }
    // 当前进度
    @get:Synchronized
    @set:Synchronized
    var progress = 0
        set(progress) {
            require(progress >= 0) { "progress not less than 0" }

            // Values above max are clamped, so with max 100, setting 150 stores 100.
            var progressVal = progress

            if (progressVal > max) {
                progressVal = max

            }
            if (progressVal <= max) {
                field = progressVal
                // postInvalidate lets the animator or any other thread request a redraw.
                postInvalidate()
            }
        }
    // 是否显示中间的进度
    private val textIsDisplayable: Boolean
    /**
     * Holds STROKE or FILL; init replaces this default with the XML value, which itself defaults
     * to STROKE, and any other number draws no progress.
     */
    private var style = FILL
    private var mValueAnimator: ValueAnimator?=null

    init {
        val mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar)
        cricleColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.RED)
        cricleProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN)
        textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN)
        textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15f)
        roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5f)
        max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100)
        textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true)
        style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, STROKE)

        // The TypedArray must be recycled once all attributes have been read.
        mTypedArray.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val centre = width / 2 // 获取圆心的x坐标
        // Subtracting half the stroke width keeps a stroked ring inside the view; with width 100
        // and roundWidth 10, the radius is 45.
        val radius = (centre.toFloat() - roundWidth / 2).toInt() // 圆环的半径
        paint.color = cricleColor // 设置圆环的颜色
        paint.style = Paint.Style.FILL // 设置实心
        paint.isAntiAlias = true // 消除锯齿

        canvas.drawCircle(centre.toFloat(), centre.toFloat(), radius.toFloat(), paint) // 画出圆
        Log.e("log",""+centre.toString())
        paint.strokeWidth = roundWidth // 设置圆环的宽度
        paint.color = cricleProgressColor  // 设置进度的颜色

        val oval = RectF(centre - radius.toFloat(), centre - radius.toFloat(), centre + radius.toFloat(), centre + radius.toFloat()) // 用于定义的圆弧的形状和大小的界限

        when (style) {
            STROKE -> {
                paint.style = Paint.Style.STROKE
                // Integer math gives the sweep in degrees: progress 25 of max 100 gives 360*25/100
                // = 90, drawn clockwise from the 3 o'clock position.
                canvas.drawArc(oval, 0f, (360 * progress / max).toFloat(), false, paint) // 根据进度画圆弧
            }

            FILL -> {
                paint.style = Paint.Style.FILL
                if (progress != 0)
                    // The arc starts at 12 o'clock and includes the centre, which makes a pie
                    // wedge; zero progress draws nothing.
                    canvas.drawArc(oval, 270f, (360 * progress / max).toFloat(), true, paint) // 根据进度画圆弧
            }
        }

    }

    fun setProgressListener(callback: (Int) -> Unit){
        mCallBack = callback
    }

    fun startAnimator(time: Long){
        // Cancelling first keeps an earlier animator from still writing progress.
        mValueAnimator?.cancel()
        mValueAnimator = ValueAnimator.ofInt(max)
        mValueAnimator?.setDuration(time)
        mValueAnimator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator?) {
                progress = animation?.animatedValue as Int
            }
        })
        // This counter is local to each call, so every startAnimator restarts the count at 1, and
        // it only advances while a callback is set.
        var number = 0
        mValueAnimator?.addListener(object : AnimatorListenerAdapter(){
            override fun onAnimationRepeat(animation: Animator?) {
                super.onAnimationRepeat(animation)
                mCallBack?.let {
                    number++
                    it.invoke(number)
                }
                logTagged("startAnimator", "onAnimationRepeat:")
            }
        })
        mValueAnimator?.interpolator = LinearInterpolator()
        mValueAnimator?.repeatCount = ValueAnimator.INFINITE
        mValueAnimator?.start()
    }

    fun stopAnimator(){
        // Only a running animator is cancelled; removing its update listeners stops it from
        // changing progress afterwards.
        if(mValueAnimator?.isRunning!=null && mValueAnimator?.isRunning == true){
            mValueAnimator?.cancel()
            mValueAnimator?.removeAllUpdateListeners()
        }
    }

    companion object {
        const val STROKE = 0
        const val FILL = 1
    }
}
