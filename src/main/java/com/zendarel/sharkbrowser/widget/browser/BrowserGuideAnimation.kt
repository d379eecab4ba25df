package com.zendarel.sharkbrowser.widget.browser

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.forEach
import com.zendarel.sharkbrowser.R
import kotlin.jvm.internal.Ref

/**
 * The animated feature guide: [startGuideAnimation] and each tap on the start button play the next
 * part. The first part brings in the pictures of the animation box one after another; the second
 * takes them away and shows the video part with its progress bars and its sliding picture. The
 * button stays off while a part plays; a tap after the last part calls the finish listener.
 */
class BrowserGuideAnimation @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var part = 0

    private var finishListener: (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.view_browser_guide_animation, this)
        findViewById<TextView>(R.id.startAnimation).setOnClickListener { startGuideAnimation() }
    }

    fun setOnAnimaFinishListener(listener: () -> Unit) {
        finishListener = listener
    }

    fun startGuideAnimation() {
        when (part++) {
            0 -> playPictures()
            1 -> playVideo()
            else -> return finishListener?.invoke() ?: Unit
        }
        findViewById<TextView>(R.id.startAnimation).isEnabled = false
    }

    private fun playPictures() {
        findViewById<LinearLayout>(R.id.tempSvg23).visibility = View.GONE
        findViewById<FrameLayout>(R.id.tempAnimBox).forEach(GuidePictureShowAction(this, Ref.LongRef()))
    }

    private fun playVideo() {
        findViewById<FrameLayout>(R.id.tempAnimBox).forEach(GuidePictureHideAction(this, Ref.LongRef().apply { element = 500 }))
        val videoBox = findViewById<LinearLayout>(R.id.tempSvg23)
        videoBox.alpha = 0f
        videoBox.visibility = View.VISIBLE
        ObjectAnimator.ofFloat(videoBox, "alpha", 0f, 1f).apply {
            duration = 300
            startDelay = 500
            addListener(GuideVideoShownListener(this@BrowserGuideAnimation, videoBox))
            start()
        }
        val hand = findViewById<ImageView>(R.id.tempSvg27)
        ObjectAnimator.ofFloat(hand, "alpha", hand.alpha, 0f).apply {
            duration = 150
            addListener(GuideHandSlideInListener(this@BrowserGuideAnimation))
            start()
        }
    }

    /** A picture fades in, grows a little and settles back. */
    fun showPicture(view: View) {
        val show = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(200)
        val grow = AnimatorSet().apply {
            playTogether(ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.15f), ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.15f))
            duration = 120
        }
        val settle = AnimatorSet().apply {
            playTogether(ObjectAnimator.ofFloat(view, "scaleX", 1.15f, 1f), ObjectAnimator.ofFloat(view, "scaleY", 1.15f, 1f))
            duration = 120
        }
        show.addListener(GuidePictureStartGrowListener(grow))
        grow.addListener(GuidePictureStartSettleListener(settle))
        show.start()
    }

    /** A picture fades out. */
    fun hidePicture(view: View) {
        ObjectAnimator.ofFloat(view, "alpha", view.alpha, 0f).setDuration(200).start()
    }

    /** A short pulse of a view that has just appeared. */
    fun pulse(view: View) {
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.08f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.08f, 1f)
            )
            duration = 240
            start()
        }
    }

    /** Fills [bar] up to [progress] after [delay] ms. */
    fun fillProgress(bar: ProgressBar, progress: Int, delay: Long) {
        ObjectAnimator.ofInt(bar, "progress", 0, progress).apply {
            duration = 600
            startDelay = delay
            start()
        }
    }
}
