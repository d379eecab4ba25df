/*
 * Callback that attaches a given SharkWebView to the KingWeb tab captured when it was built.
 */
package com.zendarel.sharkbrowser.activity.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import com.zendarel.sharkbrowser.module.webwidget.SharkWebView

class CurTabAttacher(private val curTab: KingWeb) : ((SharkWebView) -> Unit) {
    override fun invoke(webView: SharkWebView) {
        curTab.attachWebView(webView)
    }

}
