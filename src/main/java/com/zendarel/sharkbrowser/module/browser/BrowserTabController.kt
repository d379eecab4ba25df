package com.zendarel.sharkbrowser.module.browser

import android.view.ViewGroup
import com.zendarel.sharkbrowser.module.webwidget.WebTabHelper
import com.zendarel.sharkbrowser.module.webwidget.WebViewController

/**
 * Events of the browser tabs: from the tab list (select, close, split screen) and from the pages
 * the tabs show.
 */
interface BrowserTabController : WebViewController, WebTabHelper {

    fun getRootLayoutView(): ViewGroup

    fun onRemoveTab(tab: BrowserTab, lastTab: BrowserTab)

    fun closeTab(browserTab: BrowserTab?)

    fun onSplitScreen(browserTab: BrowserTab?)

    fun selectTab(browserTab: BrowserTab?)

    fun onCancelSplit(browserTab: BrowserTab?)

    fun onTabCountChanged()
}
