/*
 * Animator listener whose only override, the end callback, is empty, so animation endings do
 * nothing.
 */
package com.zendarel.sharkbrowser.module.browser

import android.animation.Animator
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract

internal class AnimationEndAdapter : AnimatorListenerAbsTract() {
    override fun onAnimationEnd(animation: Animator?) {

    }
}
