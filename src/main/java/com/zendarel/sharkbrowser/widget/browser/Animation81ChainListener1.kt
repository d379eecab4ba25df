/*
 * Starts the held AnimatorSet as soon as the animator it listens to ends.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.animation.Animator
import android.animation.AnimatorSet
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract

class Animation81ChainListener1(private val animSet: AnimatorSet) : AnimatorListenerAbsTract() {
    override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
        // The isReverse flag is ignored here.
        animSet.start()
    }
}
