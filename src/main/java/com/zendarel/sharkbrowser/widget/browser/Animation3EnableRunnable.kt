package com.zendarel.sharkbrowser.widget.browser

import android.widget.TextView
import com.zendarel.sharkbrowser.R

class Animation3EnableRunnable (private val owner : Animation3Action) : Runnable{
    /**
     * Runs on the UI thread once the posted delay has passed.
     */
    override fun run() {
        owner.animation.findViewById<TextView>(R.id.startAnimation).isEnabled = true
    }

}
