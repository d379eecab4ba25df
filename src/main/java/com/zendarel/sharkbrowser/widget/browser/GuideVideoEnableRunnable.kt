/*
 * Re-enables startAnimation; GuideVideoShownListener posts it 500 ms after the tempSvg23 view's
 * animator ends.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.widget.TextView
import com.zendarel.sharkbrowser.R

class GuideVideoEnableRunnable(private val owner : GuideVideoShownListener) : Runnable {
    override fun run() {
        owner.animation.findViewById<TextView>(R.id.startAnimation).isEnabled = true
    }

}
