/*
 * One-shot layout listener: after the chosen KingWeb lays out, it puts that web in browse state
 * and makes it the browser's current web. It then switches the browser to full state and reports
 * how many webs there are.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import android.os.Handler
import android.view.ViewTreeObserver

internal class RestoreNoDataListener(
    private val browser: SharkBrowser,
    private val checkedWeb: KingWeb,
    private val webDatas: List<*>
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed first, so later layout passes don't repeat the switch.
        checkedWeb.viewTreeObserver.removeOnGlobalLayoutListener(this)
        checkedWeb.setState(KingWeb.STATE_BROWSE, true)

        if (browser.mCurrentWeb != checkedWeb) {
            browser.mCurrentWeb = checkedWeb
        }
        // A zero delay still queues stateChange until after this layout callback returns.
        Handler().postDelayed({ browser.stateChange(SharkBrowser.STATE_FULL) }, 0)

        browser.mBrowserController?.onWebCountChanged(webDatas.size)
    }
}
