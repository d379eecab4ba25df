/*
 * Runs the optional runnable both when the animation is cancelled and when it ends; a null
 * runnable is skipped.
 */
package com.zendarel.sharkbrowser.module.browser

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class RunOnAnimationEndListener(private val runnable: Runnable?) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator) {
        runnable?.run()
    }

    override fun onAnimationEnd(animation: Animator) {
        runnable?.run()
    }
}
