/*
 * Passes a long press on a web link to the browser controller: setHitTestInfo stores the link,
 * touch point and hit test result, and a later message whose data holds a "url" string delivers
 * both to onWebLongPress.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.os.Handler
import android.os.Message
import android.webkit.WebView
import com.zendarel.sharkbrowser.module.browser.SharkBrowserController

class LinkLongPressHandler(listener: SharkBrowserController?) : Handler() {

    private var listener: SharkBrowserController? = null
    private var linkUrl: String? = null
    private var touchX: Float = 0.toFloat()
    private var touchY: Float = 0.toFloat()
    private var hitResult: WebView.HitTestResult? = null

    init {
        this.listener = listener
    }

    fun setHitTestInfo(host: String, x: Float, y: Float, hitResult: WebView.HitTestResult?) {
        linkUrl = host
        touchX = x
        touchY = y
        this.hitResult = hitResult
    }

    override fun handleMessage(msg: Message?) {
        super.handleMessage(msg)
        msg?.let {
            val linkUrlCopy = msg.data.getString("url")
            // No callback happens until setHitTestInfo has stored a link, and the stored values
            // stay in place for later messages.
            linkUrl?.let {
                listener?.onWebLongPress(it, touchX, touchY, linkUrlCopy, hitResult)
            }
        }

    }
}
