/*
 * Animates Android views through Kotlin extension functions that slide views along X or Y, fade
 * alpha, scale, rotate, and grow or shrink width or height by rewriting layout params on every
 * frame. Most of these functions build an ObjectAnimator or AnimatorSet on a view property, set a
 * duration and a DecelerateInterpolator, attach the optional listener and start it at once. None
 * of them cancel an animation already running on the same view. A few use the older view Animation
 * classes instead, and the top-level functions at the end forward a plain view argument to the
 * matching extension under a distinct JVM name.
 */
package com.zendarel.sharkbrowser.ext

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Path
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ProgressBar

/**
 * Fades alpha between the two given values. The animator is also stored in the view's tag, which
 * replaces any earlier tag value and leaves the animator reachable through the view.
 */
fun View.changeViewAlphaWithAnim(fromAlpha: Float, toAlpha: Float, duration: Long, animListener: Animator.AnimatorListener? = null) {
    val animator = ObjectAnimator.ofFloat(this, "alpha", fromAlpha, toAlpha)
    animator.duration = duration
    animator.interpolator = DecelerateInterpolator()
    animListener?.let {
        animator.addListener(it)
    }
    tag = animator
    animator.start()
}

fun View.hideViewOnLeft45WithAnim(toX: Float, toY: Float, duration: Long = 500, animListener: Animator.AnimatorListener? = null) {
    val path = Path()
    path.moveTo(0f, 0f)
    path.lineTo(this.width + this.x, this.height + this.y)

    // Passing two property names with a Path drives translationX from the path's x and
    // translationY from its y. The path runs from zero to (width + x, height + y), so a 100x50
    // view at x 20, y 10 ends translated by 120 and 60.
    val animator = ObjectAnimator.ofFloat(this, "translationX", "translationY", path)
    animator.duration = duration
    animator.interpolator = DecelerateInterpolator()
    animListener?.let {
        animator.addListener(it)
    }
    animator.start()
}

/**
 * A GONE view is left untouched. Otherwise the view slides down by its own height, and visibility
 * is not changed at the end, so it stays VISIBLE but offset.
 */
fun View.hideViewOnYWithAnim(duration: Long = 200, animListener: Animator.AnimatorListener? = null) {
    if (visibility == View.GONE) return
    visibility = View.VISIBLE
    // The start is 0 rather than the current translationY, so a view already offset jumps back to
    // its layout position first.
    val animator = ObjectAnimator.ofFloat(this, "translationY", 0f, 0f + height)
    animator.duration = duration
    animator.interpolator = DecelerateInterpolator()
    animListener?.let {
        animator.addListener(it)
    }
    animator.start()
}

fun View.zoomViewWithAnim(fromScale: Float, toScale: Float, duration: Long, animListener: Animator.AnimatorListener? = null) {
    val animatorX = ObjectAnimator.ofFloat(this, "scaleX", fromScale, toScale)
    val animatorY = ObjectAnimator.ofFloat(this, "scaleY", fromScale, toScale)
    val animSet = AnimatorSet()
    // Duration and interpolator set on the AnimatorSet apply to both child animators, so the X and
    // Y scales stay in step.
    animSet.duration = duration
    animSet.interpolator = DecelerateInterpolator()
    animSet.playTogether(animatorX, animatorY)
    animListener?.let {
        animSet.addListener(it)
    }
    animSet.start()
}

fun View.showViewOnYWithAnim(duration: Long = 200L, animListener: Animator.AnimatorListener? = null) {
    visibility = View.VISIBLE
    // y is the layout top plus the current translation, so the slide starts that far plus one
    // height down. For example, with y 400 and height 100 it starts at translationY 500 while
    // alpha rises from 0 to 1.
    val translationAnim = ObjectAnimator.ofFloat(this, "translationY", y + height, 0f)
    val alphaAnim = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f)
    val animSet = AnimatorSet()
    animSet.play(translationAnim).with(alphaAnim)
    animSet.duration = duration
    animSet.interpolator = DecelerateInterpolator()
    animListener?.let {
        animSet.addListener(it)
    }
    animSet.start()
}

/**
 * Unlike the earlier overload, this one fades alpha from 1 to 0 alongside the slide. Since its
 * listener is handed to addListener, AnimatorListenerAbsTract is an Animator.AnimatorListener.
 * When an argument has that static type, Kotlin resolves to this more specific overload.
 */
fun View.hideViewOnYWithAnim(duration: Long = 200L, animListener: AnimatorListenerAbsTract) {
    if (visibility == View.GONE) return
    visibility = View.VISIBLE
    val translationAnim = ObjectAnimator.ofFloat(this, "translationY", 0f, 0f + height)
    val alphaAnim = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)
    val animSet = AnimatorSet()
    animSet.play(translationAnim).with(alphaAnim)
    animSet.duration = duration
    animSet.interpolator = DecelerateInterpolator()
    animSet.addListener(animListener)
    animSet.start()
}

fun View.showViewOnLeft45WithAnim(toX: Float, toY: Float, duration: Long = 500, animListener: Animator.AnimatorListener? = null) {
    visibility = View.VISIBLE
    val path = Path()
    // Mirrors the diagonal hide: the move starts at (width + x, height + y) and ends at zero
    // translation, after visibility has been forced to VISIBLE.
    path.moveTo(this.width + this.x, this.height + this.y)
    path.lineTo(0f, 0f)

    val animator = ObjectAnimator.ofFloat(this, "translationX", "translationY", path)
    animator.duration = duration
    animator.interpolator = DecelerateInterpolator()
    animListener?.let {
        animator.addListener(it)
    }
    animator.start()
}

/**
 * 收起到上
 */
fun View.hideViewOnYTopWithAnim(duration: Long = 200, animListener: Animator.AnimatorListener? = null) {
    // Uses the same GONE guard as the downward hide, but moves up to minus its own height, e.g.
    // translationY -80 for an 80 px tall view.
    if (visibility == View.GONE) return
    visibility = View.VISIBLE
    val animator = ObjectAnimator.ofFloat(this, "translationY", 0f, 0f - height)
    animator.duration = duration
    animator.interpolator = DecelerateInterpolator()
    animListener?.let {
        animator.addListener(it)
    }
    animator.start()
}

fun View.showViewOnXWithAnim(duration: Long = 200, animListener: Animator.AnimatorListener? = null) {
    visibility = View.VISIBLE
    // The slide starts one width plus the current x to the right and ends at translationX 0.
    val animator = ObjectAnimator.ofFloat(this, "translationX", width + x, 0f)
    animator.duration = duration
    animator.interpolator = DecelerateInterpolator()
    animListener?.let {
        animator.addListener(it)
    }
    animator.start()
}

/**
 * duration comes first and has a default, so callers that skip it must name fromY and toY.
 */
fun View.moveViewOnYWithAnim(
        duration: Long = 200,
        fromY: Float,
        toY: Float,
        animListener: Animator.AnimatorListener? = null) {
    val animator = ObjectAnimator.ofFloat(this, "translationY", fromY, toY)
    animator.duration = duration
    animator.interpolator = DecelerateInterpolator()
    animListener?.let {
        animator.addListener(it)
    }
    animator.start()
}

/**
 * Unlike the Y variants, this does no visibility check and no visibility change; it only slides
 * right by its own width from translationX 0.
 */
fun View.hideViewOnXWithAnim(duration: Long = 300, animListener: Animator.AnimatorListener? = null) {
    val animator = ObjectAnimator.ofFloat(this, "translationX", 0f, 0f + width)
    animator.duration = duration
    animator.interpolator = DecelerateInterpolator()
    animListener?.let {
        animator.addListener(it)
    }
    animator.start()
}

fun View.expandViewOnY(from: Float, toHight: Float, duration: Long) {
    measure(0, 0)
    try {
        val va = ValueAnimator.ofFloat(from, toHight)
        va.duration = duration
        va.addUpdateListener { valueAnimator ->
            val mValue = valueAnimator.animatedValue as Float
            // The truncated frame value goes into the existing params, which are then reassigned,
            // because setting layoutParams is what requests a new layout. A view without params
            // reassigns null, and the try around the assignment swallows any exception from it.
            var layoutParams: ViewGroup.LayoutParams? = layoutParams
            if (layoutParams != null) {
                layoutParams.height = mValue.toInt()
            }
            try {
                this.layoutParams = layoutParams
            } catch (e: Exception) {
            }
        }
        va.start()
    } catch (e: Exception) {
    }
}

fun View.moveViewOnXWithAnim(
        duration: Long = 200,
        fromX: Float, toX: Float,
        animListener: Animator.AnimatorListener? = null) {
    val animator = ObjectAnimator.ofFloat(this, "translationX", fromX, toX)
    animator.duration = duration
    animator.interpolator = DecelerateInterpolator()
    animListener?.let {
        animator.addListener(it)
    }
    animator.start()
}

fun View.moveOutWithAnim() { //向上隐藏
    visibility = View.GONE
    // The view is hidden before the animation is attached. The translation runs from one own
    // height below (fromY 1, relative to self) back to its place over 500 ms, and is set through
    // the animation property and started rather than via startAnimation.
    val transAnim = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f,
            Animation.RELATIVE_TO_SELF, 0f)
    transAnim.duration = 500
    animation = transAnim
    (animation as TranslateAnimation).start()
}

/**
 * [fullHeight] is the expanded height; without it the view's unconstrained measured height is
 * used, which a view whose children only fill the height it is given (a ConstraintLayout with 0dp
 * children) gives as almost nothing.
 */
fun View.toggleAnim(isExpand: Boolean,
                    anim: Boolean = true,
                    animListener: Animator.AnimatorListener? = null,
                    fullHeight: Int = -1) {
    //isExpand: 是展开还是收缩
    measure(0, 0)
    // measure(0, 0) measures with an unspecified spec. For example, fullHeight 240 animates the
    // height between 0 and 240, while -1 falls back to the measured value.
    val height = if (fullHeight >= 0) fullHeight else measuredHeight
    try {
        var va = if (isExpand) {
            ValueAnimator.ofFloat(0f, 0f + height)
        } else {
            ValueAnimator.ofFloat(0f + height, 0f)
        }
        // With anim false, the duration is 0, so the listener still fires and the update sets the
        // final height in one frame. A collapse ends at height 0 without changing visibility.
        if (anim) va.duration = 150 else va.duration = 0
        va.addUpdateListener { valueAnimator ->
            val mValue = valueAnimator.animatedValue as Float
            var layoutParams: ViewGroup.LayoutParams? = layoutParams
            if (layoutParams != null) {
                layoutParams.height = mValue.toInt()
            }
            try {
                this.layoutParams = layoutParams
                // Asking the parent to re-layout lets siblings reflow on every frame. A detached
                // view with a null parent throws here, and the catch ignores it.
                this.parent.requestLayout()
            } catch (e: Exception) {
            }
        }
        animListener?.let {
            va.addListener(it)
        }
        va.start()
    } catch (e: Exception) {
    }
}

fun View.moveViewOnYWithAnim(
        toY: Float,
        duration: Long = 200,
        animListener: Animator.AnimatorListener? = null) {
    visibility = View.VISIBLE
    // A single value animates from the current translationY to toY. No interpolator is set, so the
    // ValueAnimator default applies.
    val animator = ObjectAnimator.ofFloat(this, "translationY", toY)//translationY
    animator.duration = duration
    animListener?.let {
        animator.addListener(it)
    }
    animator.start()
}

fun View.toggleAnimOnX(isToogle: Boolean) {
    val isVisible = visibility == View.VISIBLE
    // Returns early when the view is already in the requested state: isToogle true means show,
    // false means hide.
    if (isToogle && isVisible || !isToogle && !isVisible) {
        return
    }
    measure(0, 0)
    val mAnimator: ValueAnimator

    if (isToogle) {
        mAnimator = ValueAnimator.ofFloat(0f, 0f + measuredWidth)
    } else {
        mAnimator = ValueAnimator.ofFloat(0f + measuredWidth, 0f)
    }
    mAnimator.duration = 150
    mAnimator.addUpdateListener { valueAnimator ->
        val mValue = valueAnimator.animatedValue as Float
        val layoutParams: ViewGroup.LayoutParams? = layoutParams
        // Requires layout params; a view without them throws on this line. Each frame sets the
        // width from the animated value, between 0 and the unconstrained measured width.
        layoutParams!!.width = mValue.toInt()
        this.layoutParams = layoutParams
    }
    mAnimator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {
        }

        override fun onAnimationEnd(animation: Animator?) {
            // After a hide has shrunk the width to 0, the view is also set GONE. A show sets it
            // VISIBLE as soon as the animation starts.
            if (!isToogle) visibility = View.GONE
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationStart(animation: Animator?) {
            visibility = View.VISIBLE
        }
    })
    mAnimator.start()
}

fun View.expandViewOnX(from: Float, toWidth: Float, duration: Long) {
    measure(0, 0)
    try {
        val va = ValueAnimator.ofFloat(from, toWidth)
        va.duration = duration
        va.addUpdateListener { valueAnimator ->
            val mValue = valueAnimator.animatedValue as Float
            // Width counterpart of expandViewOnY: the same truncation, null handling and swallowed
            // assignment errors.
            var layoutParams: ViewGroup.LayoutParams? = layoutParams
            if (layoutParams != null) {
                layoutParams.width = mValue.toInt()
            }
            try {
                this.layoutParams = layoutParams
            } catch (e: Exception) {
            }
        }
        va.start()
    } catch (e: Exception) {
    }
}

fun View.makeOutWithAnim() {
    visibility = View.GONE
    // makeOutAnimation with true returns the framework slide-out-to-the-right animation; its
    // duration is then replaced with 2000 ms.
    this.animation = AnimationUtils.makeOutAnimation(context!!, true)
    this.animation.duration = 2000
    animation.start()
}

fun View.moveViewOnXWithAnim(toX: Float, duration: Long = 200, animListener: Animator.AnimatorListener? = null) {
    visibility = View.VISIBLE
    // Animates from the current translationX to toX, makes the view VISIBLE first, and sets no
    // interpolator.
    val animator = ObjectAnimator.ofFloat(this, "translationX", toX)
    animator.duration = duration
    animListener?.let {
        animator.addListener(it)
    }
    animator.start()
}

fun View.hideViewByChangeWidth(listener: ValueAnimator.AnimatorUpdateListener) {
    measure(0, 0)
    // Only produces values from the measured width down to 0 over 100 ms. The given listener must
    // apply them, because nothing here changes the view.
    val va = ValueAnimator.ofFloat(0f + measuredWidth, 0f)
    va.duration = 100
    va.addUpdateListener(listener)
    va.start()

}

fun ProgressBar.progressAnim(newProgress: Int, duration: Long = 300) {
    // Backward moves are ignored. For example, progress 40 with newProgress 70 steps the integer
    // progress 40 to 70 over the duration, while 70 to 40 returns immediately.
    if (progress > newProgress) return //不处理退回
    val progressAnim = ObjectAnimator.ofInt(this, "progress", progress, newProgress)
    progressAnim.duration = duration
    progressAnim.interpolator = DecelerateInterpolator()
    progressAnim.start()
}

fun View.rotate(duration: Long = 300) {
    val rotationAnim = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f)
    // Spins forever, one full turn per duration. The linear interpolator keeps the speed even
    // across restarts, and nothing here ends the loop; the animator is left in the tag.
    rotationAnim.repeatCount = ValueAnimator.INFINITE
    rotationAnim.interpolator = LinearInterpolator()
    rotationAnim.repeatMode = ValueAnimator.RESTART
    rotationAnim.duration = duration
    tag = rotationAnim
    rotationAnim.start()
}

fun View.scaleAnimation(fromX: Float, toX: Float, fromY: Float, toY: Float, x: Float, y: Float) {
    val animation = AnimationSet(true)
    // If either start scale is 1, the view fades from 1 to 0.1 as it scales; otherwise it fades in
    // from 0.1. For example, fromX 0.5 and fromY 0.5 give a fade-in.
    val alphaAlphaAnim = if (fromX == 1f || fromY == 1f) AlphaAnimation(1.0f, 0.1f) else AlphaAnimation(0.1f, 1.0f)
    alphaAlphaAnim.duration = 300
    // In this constructor, x and y are the scale pivot in absolute pixels of the view. fillBefore
    // applies the start scale before the first frame.
    val scaleAnim = ScaleAnimation(fromX, toX, fromY, toY, x, y)
    scaleAnim.duration = 300
    scaleAnim.fillBefore = true
    animation.addAnimation(alphaAlphaAnim)
    animation.addAnimation(scaleAnim)
    startAnimation(animation)
}

/**
 * An explicit JVM name is needed because this wrapper takes the view as its first parameter and
 * would otherwise clash with the extension's JVM signature.
 */
@JvmName("moveViewOnXWithAnimOf")
fun moveViewOnXWithAnim(view: View, toX: Float, duration: Long = 200, animListener: Animator.AnimatorListener? = null) =
    view.moveViewOnXWithAnim(toX, duration, animListener)

/**
 * Reorders the arguments into the duration-first overload, so this gets the DecelerateInterpolator
 * version.
 */
fun View.translateYAnim(fromY: Float, toY: Float, duration: Long) = moveViewOnYWithAnim(duration, fromY, toY)

/**
 * Slides the view by fractions of its own size, e.g. fromY 1 to toY 0 moves it in from one own
 * height below.
 */
fun View.translateAnim(fromX: Float, toX: Float, fromY: Float, toY: Float, duration: Long) {
    val transAnim = TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
            Animation.RELATIVE_TO_SELF, toX,
            Animation.RELATIVE_TO_SELF, fromY,
            Animation.RELATIVE_TO_SELF, toY)
    // startAnimation runs the view Animation immediately. Such animations move only the drawing,
    // not the view's layout position or touch area.
    transAnim.duration = duration
    startAnimation(transAnim)
}

@JvmName("changeViewAlphaWithAnimOf")
fun changeViewAlphaWithAnim(view: View, fromAlpha: Float, toAlpha: Float, duration: Long, animListener: Animator.AnimatorListener? = null) =
    view.changeViewAlphaWithAnim(fromAlpha, toAlpha, duration, animListener)

@JvmName("showViewOnYWithAnimOf")
fun showViewOnYWithAnim(view: View, duration: Long = 200L, listener: Animator.AnimatorListener? = null) =
    view.showViewOnYWithAnim(duration, listener)

/**
 * The listener is a nullable Animator.AnimatorListener, so this resolves to the slide-only
 * overload, not the one that also fades.
 */
@JvmName("hideViewOnYWithAnimOf")
fun hideViewOnYWithAnim(view: View, duration: Long = 200, listener: Animator.AnimatorListener? = null) =
    view.hideViewOnYWithAnim(duration, listener)

@JvmName("showViewOnXWithAnimOf")
fun showViewOnXWithAnim(view: View, duration: Long = 200, listener: Animator.AnimatorListener? = null) =
    view.showViewOnXWithAnim(duration, listener)

@JvmName("hideViewOnXWithAnimOf")
fun hideViewOnXWithAnim(view: View, duration: Long = 300, listener: Animator.AnimatorListener? = null) =
    view.hideViewOnXWithAnim(duration, listener)

/**
 * No fullHeight is passed through, so callers of this wrapper always get the measured height from
 * toggleAnim.
 */
@JvmName("toggleAnimOf")
fun toggleAnim(view: View, isExpand: Boolean, anim: Boolean = true, animListener: Animator.AnimatorListener? = null) =
    view.toggleAnim(isExpand, anim, animListener)

@JvmName("scaleAnimationOf")
fun scaleAnimation(view: View, fromX: Float, toX: Float, fromY: Float, toY: Float, x: Float, y: Float) =
    view.scaleAnimation(fromX, toX, fromY, toY, x, y)
