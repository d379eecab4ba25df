/*
 * Re-enables startAnimation; GuidePictureShowAction posts it 600 ms after meeting a non-ImageView
 * view.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.widget.TextView
import com.zendarel.sharkbrowser.R

class GuidePicturesEnableRunnable (private val owner : GuidePictureShowAction) : Runnable{
    override fun run() {
        owner.animation.findViewById<TextView>(R.id.startAnimation).isEnabled = true
    }

}
