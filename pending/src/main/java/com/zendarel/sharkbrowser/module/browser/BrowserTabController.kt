package com.zendarel.sharkbrowser.module.browser

import android.view.ViewGroup
import com.zendarel.sharkbrowser.module.webwidget.WebViewController

/**
 * Events of the browser tabs: from the tab list (select, close, split screen) and from the pages
 * the tabs show.
 */
interface BrowserTabController : WebViewController {

    fun getRootLayoutView(): ViewGroup

    fun onTabDataChanged(browserTab: BrowserTab?)

    fun onOpenNewTab(url: String)

    fun onPageFinished(tab: BrowserTab)

    fun onPageChanged()

    fun onRemoveTab(tab: BrowserTab, lastTab: BrowserTab)

    fun closeTab(browserTab: BrowserTab?)

    fun onSplitScreen(browserTab: BrowserTab?)

    fun selectTab(browserTab: BrowserTab?)

    fun switchHomePage(home: Boolean, tab: BrowserTab?)

    fun onCancelSplit(browserTab: BrowserTab?)

    fun onTabCountChanged()
}
