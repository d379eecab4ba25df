/*
 * Once the watched animator ends, plays a 300 ms decelerating entrance for the tempSvg27 image,
 * sliding, fading and turning it into place at once, then hands off to GuideHandEnableListener to
 * re-enable startAnimation.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract

class GuideHandSlideInListener(val animation: BrowserGuideAnimation) : AnimatorListenerAbsTract() {

    override fun onAnimationEnd(animator: Animator?) {
        val animatorSet = AnimatorSet()
        // With translationX at 0 and x at 120, the image starts at translationX -120, the parent's
        // left edge, and slides back to 0.
        val slideIn = ObjectAnimator.ofFloat(
            animation.findViewById<ImageView>(R.id.tempSvg27),
            "translationX",
            -animation.findViewById<ImageView>(R.id.tempSvg27).x,
            0f
        )
        val fadeIn = ObjectAnimator.ofFloat(
            animation.findViewById<ImageView>(R.id.tempSvg27),
            "alpha",
            0f,
            1f
        )
        // Turns from 90 degrees short of its current rotation, so 30 goes from -60 to 30.
        val turnIn = ObjectAnimator.ofFloat(
            animation.findViewById<ImageView>(R.id.tempSvg27),
            "rotation",
            animation.findViewById<ImageView>(R.id.tempSvg27).rotation - 90,
            animation.findViewById<ImageView>(R.id.tempSvg27).rotation
        )
        animatorSet.play(fadeIn).with(turnIn).with(slideIn)
        animatorSet.addListener(GuideHandEnableListener(this))
        animatorSet.duration = 300
        animatorSet.interpolator = DecelerateInterpolator()
        animatorSet.start()
    }

}
