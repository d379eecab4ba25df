/*
 * Re-enables the startAnimation TextView after the hand slide-in set that GuideHandSlideInListener
 * attaches it to ends.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.animation.Animator
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract

class GuideHandEnableListener(private val outer: GuideHandSlideInListener) : AnimatorListenerAbsTract() {
    override fun onAnimationEnd(animator: Animator?) {
        // Reaches the guide view through outer.animation.
        outer.animation.findViewById<TextView>(R.id.startAnimation).isEnabled = true
    }
}
