/*
 * Shows a full-screen error page for a failed web load, with a ufo image that flies while a reload
 * runs. setWebError sets the title and description from the error text. A reload tap starts
 * startReloadAnimation, which chains Bezier legs swinging the ufo between screen edges.
 * finishLoading ends the flight: on failure the ufo drops back and retry art appears; on success
 * it flies off the top right while the background fades, and the page removes itself.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.UrlHelper
import kotlinx.android.synthetic.main.view_webview_error.view.*
import kotlin.math.abs
import kotlin.random.Random
import com.calsavik.ext.logTagged

/**
 * mCallBackParam is invoked after each accepted reload tap, once the reload flight has started.
 */
class KingWebErrorPage(context: Context, private val mCallBackParam: () -> Unit) : ConstraintLayout(context) {

    var reloadError = false

    private var animator: ValueAnimator? = null
    /**
     * Previous vertical offset from generateRandomY; zero means none has been drawn yet, so the
     * spacing check is skipped.
     */
    private var mLastRandomY: Int = 0
    private val disconnectTitle =
        context.getString(R.string.web_error_title_disconnect)
    private val timeoutTitle =
        context.getString(R.string.web_error_title_timeout)
    private val otherTitle =
        context.getString(R.string.web_error_title_ohter)
    private val disconnectDescribe =
        context.getString(R.string.web_error_describe_disconnect)
    private val timeoutDescribe =
        context.getString(R.string.web_error_describe_timeout)
    private val otherDescribe =
        context.getString(R.string.web_error_describe_ohter)
    private var mMoveLeft = true
    private var mLastErrorUrl: String = ""
    private val random = Random(150)
    /**
     * Resting y of the ufo, read on first use and then kept, so later ufo moves do not shift it.
     */
    private val mStartY by lazy {
        web_error_ufo.y.toInt()
    }

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        View.inflate(context, R.layout.view_webview_error, this)
        web_error_reload.setOnClickListener {
            // Taps during a running flight are ignored, so a second animator is not stacked on the
            // first.
            if (animator?.isRunning == true)
                return@setOnClickListener
            mMoveLeft = true
            reloadError=false
            startReloadAnimation()
            web_error_iamge.setVisibility(View.GONE)
            mCallBackParam()
        }
        web_error_set_network.setOnClickListener(SettingsClickListener(context))
    }

    /**
     * 重置状态
     */
    private fun resetViewState() {
        // Restores every element that a previous fail or success animation may have hidden or
        // faded.
        web_error_ufo.setVisibility(VISIBLE)
        web_error_bg.setAlpha(1f)
        web_error_iamge.setVisibility(VISIBLE)
        web_error_ufo_retry.setVisibility(GONE)
        web_error_success.setVisibility(GONE)
        web_error_title.setVisibility(VISIBLE)
        web_error_describe.setVisibility(VISIBLE)
        web_error_set_network.setVisibility(VISIBLE)
        web_error_reload.setVisibility(VISIBLE)
    }

    /**
     * 加载失败动画
     */

    private fun startLoadingFailAnimation() {
        // The target is the horizontal centre at resting height, the same spot where reload
        // flights begin.
        val endPosition = Point(width / 2 - web_error_ufo.width / 2, mStartY)
        startLoadingAnimation(endPosition, false, AccelerateInterpolator(), 600) {
            web_error_ufo.setVisibility(GONE)
            web_error_iamge.setVisibility(VISIBLE)
            web_error_ufo_retry.setVisibility(VISIBLE)
        }
    }

    /**
     * 开始加载成功
     */
    private fun startLoadingSuccessAnimation() {
        // The target lies past the right edge and above the top by the ufo's height, so the ufo
        // leaves the view entirely.
        val endPosition = Point(width, 0 - web_error_ufo.height)
        startLoadingAnimation(endPosition, false, success = true) {
            // Once the ufo is off screen, the page detaches itself from its parent.
            stopAnimation()
            (parent as? ViewGroup)?.removeView(this)
        }
        web_error_success.setVisibility(VISIBLE)
        web_error_iamge.setVisibility(INVISIBLE)
        web_error_title.setVisibility(INVISIBLE)
        web_error_describe.setVisibility(GONE)
        web_error_set_network.setVisibility(GONE)
        web_error_reload.setVisibility(GONE)
        mLastErrorUrl = ""
    }

    /**
     * 停止动画
     */
    private fun stopAnimation() {
        // Cancels the current animator and detaches its listeners; the field still holds it, but
        // isAnimating now reports false.
        animator?.pause()
        animator?.cancel()
        animator?.removeAllUpdateListeners()
        animator?.removeAllListeners()
    }


    fun setWebError(container: View, url: String, error: String) {
        // Resetting first makes the page reusable after a success or fail animation has hidden
        // parts of it.
        resetViewState()
        if (isAnimating()) {
            finishLoading(container, false)
        }
        // Texts are chosen by substring of the error text; timeout and generic messages get the
        // displayed url in front, the disconnect message does not.
        if (error.contains("TIMED_OUT")) {
            web_error_title.text = timeoutTitle
            web_error_describe.text = UrlHelper.displayUrl(url) + timeoutDescribe
        } else if (error.contains("DISCONNECTED")) {
            web_error_title.text = disconnectTitle
            web_error_describe.text = disconnectDescribe
        } else {
            web_error_title.text = otherTitle
            web_error_describe.text = UrlHelper.displayUrl(url) + otherDescribe
        }
    }

    private fun generateRandomY(): Int {
        // Draws an offset in 120..449 and redraws by recursion when it falls within 80 of the last
        // one, e.g. with a last value of 300, a draw of 350 is retried and 200 is kept.
        var endY = random.nextInt(120, 450)
        logTagged("generateRandomY", "endY:" + endY);
        logTagged("generateRandomY", "mLastRandomY:" + mLastRandomY);
        if (mLastRandomY != 0 && abs(mLastRandomY - endY) < 80) {
            return generateRandomY()
        }
        mLastRandomY = endY
        return endY
    }


    fun isAnimating() = animator?.isRunning == true


    /**
     * 开始重新加载动画
     */
    fun startReloadAnimation() {
        resetViewState()
        // The first leg heads to the left edge when mMoveLeft is set, otherwise to the right, with
        // the ufo's centre ending on the edge.
        val startX = if (mMoveLeft) 0 - web_error_ufo.width / 2 else width - web_error_ufo.width / 2
        val endY = generateRandomY()
        val endPosition = Point(startX, mStartY - endY)
        // The ufo is put back at the centre and resting height, so every reload starts from the
        // same spot.
        web_error_ufo.x = (width / 2 - web_error_ufo.width / 2).toFloat()
        web_error_ufo.y = mStartY.toFloat()
        startLoadingAnimation(endPosition, true)
    }

    /**
     * 开始加载动画
     */
    private fun startLoadingAnimation(
        endPosition: Point, repeat: Boolean = false,
        interpolator: TimeInterpolator = AccelerateInterpolator(),
        duration: Long = 1000, success: Boolean = false,
        callback: (() -> Unit)? = null
    ) {
        val startPoint = Point(web_error_ufo.x.toInt(), web_error_ufo.y.toInt())
        // The control point sits at mid-width on the start height, so each leg leaves horizontally
        // toward mid-width before reaching its target height.
        val controllPoint = Point(width / 2, startPoint.y)
        animator = ValueAnimator.ofObject(BezierEvaluator(controllPoint), startPoint, endPosition)
            .apply {
                this.duration = duration
                this.interpolator = interpolator
                start()
                addUpdateListener {
                    val point: Point = it.animatedValue as Point
                    web_error_ufo.x = point.x.toFloat()
                    web_error_ufo.y = point.y.toFloat()
                    // During the success flight, background alpha is the fraction of vertical
                    // distance still left, e.g. start y 500, end y -100, at y 200 it is 300/600 =
                    // 0.5.
                    if (success) {
                        val alpha =
                            abs(endPosition.y - point.y).toFloat() / abs(endPosition.y - startPoint.y)
                        web_error_bg.setAlpha(alpha)
                    }
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animatorI: Animator) {
                        // A repeating leg flips sides and starts the next leg from the ufo's
                        // current position, so the ufo shuttles between edges at new heights.
                        if (repeat) {
                            mMoveLeft = !mMoveLeft
                            val startX: Int = if (mMoveLeft) {
                                -web_error_ufo.width / 2
                            } else {
                                width - web_error_ufo.width / 2
                            }
                            val randomY = generateRandomY()
                            val endPosition = Point(
                                startX, mStartY - randomY
                            )
                            startLoadingAnimation(endPosition, true)
                        }
                        callback?.invoke()
                    }
                })
            }
    }

    fun finishLoading(container: View, success: Boolean) {
        // Does nothing when no flight is running or when this page is attached to a view other
        // than container.
        if (animator?.isRunning != true)
            return
        if (parent != null && parent != container)
            return
        stopAnimation()
        if (success) {
            startLoadingSuccessAnimation()
        } else {
            startLoadingFailAnimation()
        }
    }

    class BezierEvaluator(private val controlPoint: Point) : TypeEvaluator<Point> {
        override fun evaluate(fraction: Float, startValue: Point, endValue: Point): Point {
            // Quadratic Bezier, e.g. fraction 0.5, start (100,500), control (200,500), end (0,200)
            // gives x = 25+100+0 = 125 and y = 125+250+50 = 425.
            val t = 1 - fraction
            val x =
                (t * t * startValue.x + 2 * fraction * t * controlPoint.x + fraction * fraction * endValue.x).toInt()
            val y =
                (t * t * startValue.y + 2 * fraction * t * controlPoint.y + fraction * fraction * endValue.y).toInt()
            return Point(x, y)
        }
    }
}
