/*
 * Receives the result of a page script run on a long press. It triggers the web's long-click
 * handling for any value except the JSON-quoted string "false", including null.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.view.MotionEvent
import android.webkit.ValueCallback

class WebViewLongPressCallback(
        private val listener: KingWeb.WebViewGestureListener,
        private val event: MotionEvent
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        if (value != "\"false\"") {//脚本返回 "false" 时不触发长按
            listener.web.onLongClick(event)
        }
    }
}
