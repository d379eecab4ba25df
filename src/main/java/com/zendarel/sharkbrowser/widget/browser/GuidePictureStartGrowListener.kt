/*
 * Starts the held AnimatorSet when the animator it listens to finishes.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.animation.Animator
import android.animation.AnimatorSet
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract

class GuidePictureStartGrowListener(private val animSet: AnimatorSet) : AnimatorListenerAbsTract()  {
    override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
        // Starts it whether the run was reversed or not.
        animSet.start()
    }

}
