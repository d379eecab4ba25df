/*
 * Draws two horizontally scrolling stroked wave lines around the view's vertical centre, with a
 * wave height that follows a volume level. Two infinite linear ValueAnimators started in init
 * sweep xOffset1 and xOffset2 from 0 to the display width and invalidate on every frame, so onDraw
 * rebuilds both paths from the current offsets. setVolume records a target above the 25 floor, and
 * lineChange, run during each draw, moves volume toward it in steps of 2 at most every 25 ms and
 * then back down to 25. setIsSpeeching changes the animators' durations, and onDetachedFromWindow
 * cancels them.
 */
package com.zendarel.sharkbrowser.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.zendarel.sharkbrowser.R
import com.calsavik.ext.logError
import com.zendarel.sharkbrowser.ext.dpToPxFloat

class SpeechWaveView : View {
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private var isSpeeching = false

    /**
     * Upper bound for the scaled volume; setVolume maps a 0..100 input onto 0..80 and drops any
     * result above 80.
     */
    private val maxVolume = 80F

    private var mHeight = 0
    private var mWidth = 0

    private var xOffset1: Float = 0f
    private var xOffset2: Float = 0f

    private var viewY: Float = 0f

    /**
     * Current wave height in dp, held at 25 or more; it is turned into the pixel amplitude on
     * every draw.
     */
    private var volume: Float = 25f

    private val mPath = Path()
    private val mPaint = Paint()
    private val mPath2 = Path()
    private val mPaint2 = Paint()

    private var amplitude: Float = 25f.dpToPxFloat()

    /**
     * Duration in ms of one full sweep for each animator; the unequal values keep the two lines
     * drifting relative to each other.
     */
    private var waveSpeed1: Long = 800L
    private var waveSpeed2: Long = 680L

    private fun init(context: Context) {
        // 1.创建画笔
        mPaint.color = ContextCompat.getColor(context, R.color.mainColorText)
        mPaint.style = Paint.Style.STROKE
        mPaint.isAntiAlias = true
        mPaint.strokeWidth = 1.5f.dpToPxFloat()
        mPaint.setShadowLayer(
            2.5f.dpToPxFloat(),
            0f,
            5.5f.dpToPxFloat(),
            Color.parseColor("#4326333F")
        )

        mPaint2.color = ContextCompat.getColor(context, R.color.mainColorText)
        mPaint2.style = Paint.Style.STROKE
        mPaint2.isAntiAlias = true
        mPaint2.strokeWidth = 1.5f.dpToPxFloat()
        mPaint2.setShadowLayer(
            2.5f.dpToPxFloat(),
            0f,
            5.5f.dpToPxFloat(),
            Color.parseColor("#4326333F")
        )
        val wm: WindowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val defaultDisplay = wm.defaultDisplay
        // Width is read from the display here so the animator ranges can be set before the view is
        // measured; measureWidth later overwrites mWidth.
        mWidth = defaultDisplay.width

        animator = ValueAnimator()
        animator?.setFloatValues(0f, mWidth.toFloat())
        animator?.duration = waveSpeed1
        // A repeat count of -1 is ValueAnimator.INFINITE, so after reaching the width the offset
        // restarts at 0 and the scroll runs continuously.
        animator?.repeatCount = -1
        animator?.interpolator = LinearInterpolator()
        var lastOffset1 = 0f
        // Each frame stores the new offset and calls invalidate, which is what triggers onDraw.
        animator?.addUpdateListener { animation ->
            val offset = animation.animatedValue as Float
            lastOffset1 = xOffset1
            xOffset1 = offset
            invalidate()
            logError("SpeechWaveView", "animator")
        }
        animator?.start()

        animator2 = ValueAnimator()
        animator2?.setFloatValues(0f, mWidth.toFloat())
        animator2?.duration = waveSpeed2
        animator2?.repeatCount = -1
        animator2?.interpolator = LinearInterpolator()
        var lastOffset2 = 0f
        animator2?.addUpdateListener { animation ->
            val offset = animation.animatedValue as Float
            lastOffset2 = offset
            xOffset2 = offset
            invalidate()
        }
        animator2?.start()
    }

    //简单实现两条贝塞尔线绘制
    private fun canvasNormalState(canvas: Canvas) {
        mPath.reset()
        mPath2.reset()
        viewY = mHeight / 2f

        // lineChange runs before the amplitude is derived, so each frame draws with the freshly
        // eased volume.
        lineChange()
        if (volume < 25) volume = 25f
        amplitude = volume.dpToPxFloat()
        logError("canvasNormalState", "volume:$volume")

        //每条路径由两段贝塞尔曲线组成,再向左平移一个宽度重画一遍,使波浪首尾衔接
        mPath.moveTo(xOffset1, viewY)
        // The first curve arches up by amplitude over the first half width and the next dips down
        // over the second half, giving one full wave period of mWidth.
        mPath.quadTo(
            xOffset1 + mWidth * 0.25f,
            viewY - amplitude,
            xOffset1 + mWidth * 0.5f,
            viewY
        )

        mPath.moveTo(xOffset1 + mWidth * 0.5f, viewY)
        mPath.quadTo(
            xOffset1 + mWidth * 0.75f,
            viewY + amplitude,
            xOffset1 + mWidth,
            viewY
        )

        // The same two curves shifted left by one width fill the gap the scroll opens on the left;
        // with width 1000 and offset 300 the copies cover -700..300 and 300..1300.
        mPath.moveTo(xOffset1 - mWidth, viewY)
        mPath.quadTo(
            xOffset1 + mWidth * 0.25f - mWidth,
            viewY - amplitude,
            xOffset1 + mWidth * 0.5f - mWidth,
            viewY
        )

        mPath.moveTo(xOffset1 + mWidth * 0.5f - mWidth, viewY)
        mPath.quadTo(
            xOffset1 + mWidth * 0.75f - mWidth,
            viewY + amplitude,
            xOffset1 + mWidth - mWidth,
            viewY
        )
        canvas.drawPath(mPath, mPaint)

        // The second line's end points sit at 1.1 times the centre, slightly lower, and its upward
        // bulge uses half the amplitude while its downward bulge uses the full amplitude.
        mPath2.moveTo(xOffset2, viewY * 1.1f)
        mPath2.quadTo(
            xOffset2 + mWidth * 0.25f,
            viewY - amplitude * 0.5f,
            xOffset2 + mWidth * 0.5f,
            viewY * 1.1f
        )

        mPath2.moveTo(xOffset2 + mWidth * 0.5f, viewY * 1.1f)
        mPath2.quadTo(
            xOffset2 + mWidth * 0.75f,
            viewY + amplitude, xOffset2 + mWidth,
            viewY * 1.1f
        )

        mPath2.moveTo(xOffset2 - mWidth, viewY * 1.1f)
        mPath2.quadTo(
            xOffset2 + mWidth * 0.25f - mWidth,
            viewY - amplitude * 0.5f,
            xOffset2 + mWidth * 0.5f - mWidth,
            viewY * 1.1f
        )

        mPath2.moveTo(xOffset2 + mWidth * 0.5f - mWidth, viewY * 1.1f)
        mPath2.quadTo(
            xOffset2 + mWidth * 0.75f - mWidth,
            viewY + amplitude,
            xOffset2 + mWidth - mWidth,
            viewY * 1.1f
        )
        canvas.drawPath(mPath2, mPaint2)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mPath.reset()
        mPath2.reset()

        viewY = mHeight / 2f

        canvasNormalState(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measureWidth(widthMeasureSpec)
        val height = measureHeight(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    private fun measureWidth(widthMeasureSpec: Int): Int {
        var result: Int
        val specMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val specSize = View.MeasureSpec.getSize(widthMeasureSpec)
        // AT_MOST and EXACTLY both take the spec size, and UNSPECIFIED falls back to 500 px; the
        // result is stored so the paths span the measured width.
        result = if (specMode == View.MeasureSpec.AT_MOST || specMode == View.MeasureSpec.EXACTLY) {
            specSize
        } else {
            500
        }
        mWidth = result
        return result
    }

    private fun measureHeight(heightMeasureSpec: Int): Int {
        var result: Int
        val specMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val specSize = View.MeasureSpec.getSize(heightMeasureSpec)

        // Same rule as the width; mHeight sets the centre line, which is half of it.
        result = if (specMode == View.MeasureSpec.AT_MOST || specMode == View.MeasureSpec.EXACTLY) {
            specSize
        } else {
            500
        }
        mHeight = result
        return result
    }

    private var animator: ValueAnimator? = null
    private var animator2: ValueAnimator? = null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling both animators stops their listeners from invalidating a view that is no
        // longer attached.
        if (animator2?.isRunning == true) {
            animator2?.cancel()
        }
        if (animator?.isRunning == true) {
            animator?.cancel()
        }
    }

    /**
     * Only the sweep durations change: 600 and 523 ms while speaking, 800 and 680 otherwise, and
     * shorter durations scroll the waves faster.
     */
    fun setIsSpeeching(speech: Boolean) {
        isSpeeching = speech
        if (speech) {
            waveSpeed1 = 600L
            waveSpeed2 = 523L
        } else {
            waveSpeed1 = 800L
            waveSpeed2 = 680L
        }
        animator?.duration = waveSpeed1
        animator2?.duration = waveSpeed2
    }

    private var targetVolume = 0F

    private var isSet = false

    fun setVolume(volume: Float) {
        // Example: input 50 gives 80 * 50 / 100 = 40, which is above 25, so 40 becomes the target;
        // input 30 gives 24 and is ignored.
        val v = maxVolume * volume / 100f
        logError("setVolume", "newVolume:$v")
        if (v > maxVolume) return
        if (v > 25) {
            isSet = true
            targetVolume = v
        }
    }

    /**
     * Sets the current height directly without a target; the next draw raises anything under 25
     * back to 25.
     */
    fun setWaveHeight(waveHeight: Float) {
        volume = waveHeight
    }

    private var lastTime : Long = 0L

    private fun lineChange() {
        // Nothing to animate while there is no target and volume already rests at the floor.
        if (targetVolume == 0F && volume == 25f) return
        // The first call only records the time and leaves volume unchanged.
        if (lastTime == 0L) {
            lastTime = System.currentTimeMillis()
        } else {
            //时间间隔为25毫秒,每次增加2
            if (System.currentTimeMillis() - lastTime <= 0.025 * 1000) return
            lastTime = System.currentTimeMillis()
        }

        // Volume climbs by 2 per step while under the target; once it reaches the target, isSet
        // clears and later steps lower it, for example 40, 38, down to 26, then 25.
        if (volume < targetVolume && isSet) {
            volume += 2
        } else {
            isSet = false
            if (volume < 25) {
                volume = 25f
            } else {
                // Close to the floor the step shrinks to the whole-number distance above 25, so 26
                // drops by 1 to exactly 25 instead of going under it.
                volume -= if (volume < 27) (volume - 25).toInt() else 2
                if (volume < 25) {
                    volume = 25f
                }
            }
        }
    }
}
