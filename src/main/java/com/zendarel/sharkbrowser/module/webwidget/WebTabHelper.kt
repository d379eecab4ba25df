package com.zendarel.sharkbrowser.module.webwidget

import com.zendarel.sharkbrowser.module.browser.BrowserTab

/**
 * Switches a tab between its home page and its web page.
 */
interface WebTabHelper {

    fun switchHomePage(home: Boolean, tab: BrowserTab?)

    companion object {
        fun showWebPage(helper: WebTabHelper?, home: Boolean, tab: BrowserTab?) {
            helper?.switchHomePage(home, tab)
        }
    }
}
