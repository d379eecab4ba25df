/*
 * Gives a tab's web view the activity, home page view, tab presenter, tab manager and web view
 * factory, and takes its reports back: new-tab requests, finished or changed pages, and changed
 * tab data.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.app.Activity
import android.view.View
import com.zendarel.sharkbrowser.module.browser.BrowserTab
import com.zendarel.sharkbrowser.module.browser.BrowserTabManager
import com.zendarel.sharkbrowser.module.browser.BrowserTabPresenter

/**
 * What a tab's web view needs from the tabs around it.
 */
interface WebViewController {
    val activity: Activity
    val homePageView: View
    val tabController: BrowserTabPresenter
    val tabManager: BrowserTabManager
    val webViewFactory: WebViewFactory

    fun onOpenNewTab(url: String)

    fun onPageFinished(tab: BrowserTab)

    fun onPageChanged()

    fun onTabDataChanged(browserTab: BrowserTab?)
}
