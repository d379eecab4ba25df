/*
 * Animator listener whose only override, the start callback, is empty, so animation starts do
 * nothing.
 */
package com.zendarel.sharkbrowser.module.browser

import android.animation.Animator
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract

internal class AnimationStartAdapter : AnimatorListenerAbsTract() {
    override fun onAnimationStart(animation: Animator?) {

    }
}
