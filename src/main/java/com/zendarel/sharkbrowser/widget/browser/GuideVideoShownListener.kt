/*
 * Reacts to the end of an animator tied to one view by pulsing that view, and when that view is
 * the tempSvg23 layout, also fills two progress bars and re-enables startAnimation after 500 ms.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.animation.Animator
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract

class GuideVideoShownListener (
    val animation: BrowserGuideAnimation,
    private val view: View
) : AnimatorListenerAbsTract() {
    /**
     * Every view gets pulse, and only tempSvg23 goes on to the extra steps below.
     */
    override fun onAnimationEnd(animator: Animator?) {
        animation.pulse(view)
        // Compares against the looked-up view, so only that exact layout instance matches.
        if (view == animation.findViewById<LinearLayout>(R.id.tempSvg23)) {
            animation.fillProgress(
                animation.findViewById<ProgressBar>(R.id.videoGuideProgress3),
                100,
                0
            )
            animation.fillProgress(
                animation.findViewById<ProgressBar>(R.id.videoGuideProgress2),
                70,
                200
            )
            view.postDelayed(GuideVideoEnableRunnable(this), 500)
        }
    }

}
