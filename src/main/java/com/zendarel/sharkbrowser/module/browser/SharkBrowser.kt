package com.zendarel.sharkbrowser.module.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.data.WebData
import com.zendarel.sharkbrowser.ext.setWebTheme
import com.zendarel.sharkbrowser.module.home.BrowserHomePage
import com.zendarel.sharkbrowser.module.webwidget.KingWeb

/**
 * Coordinates the browser screen over the tab manager: opens addresses in the active tab or in
 * new tabs, goes back and home, and gives the activity the page of the active tab.
 */
class SharkBrowser(
    private val mAct: BrowserActivity,
    mHomePage: BrowserHomePage,
    val tabManager: BrowserTabManager,
    private val mBrowserController: SharkBrowserController
) {

    /** The page of the active tab. */
    val kingWeb: KingWeb?
        get() = tabManager.getActiveTab()?.getKingWeb()

    val canGoForward: Boolean?
        get() = tabManager.getActiveTab()?.canGoForward()

    /** 1 while a web page is shown, 0 on the home page. */
    val pageType: Int
        get() = if (tabManager.getActiveTab()?.isHome == false) 1 else 0

    fun getContext(): Context = mAct

    fun getMSimpleWebView(): KingWeb? = kingWeb

    /** Loads [url] in the active tab and shows its page; with no tab a new one opens. */
    fun loadUrl(url: String) {
        val tab = tabManager.getActiveTab() ?: return openNewTab(url)
        tab.loadUrl(url)
        tabManager.switchHomePage(false, tab)
    }

    fun openNewTab(url: String) {
        tabManager.onOpenNewTab(url)
    }

    /** Opens [url] in a new tab that stays behind the current one. */
    fun openInBackground(url: String) {
        tabManager.tabController.createNewTab(WebData(url, false)).setIsInHomePage(false)
        tabManager.onTabCountChanged()
    }

    /**
     * Back in the page history, then from the first page to the home page. False on the home
     * page, where back leaves the app.
     */
    fun goBack(): Boolean {
        val tab = tabManager.getActiveTab() ?: return false
        if (tab.isHome) {
            return false
        }
        if (!tab.goBack()) {
            goHome()
        }
        return true
    }

    fun goHome() {
        tabManager.switchHomePage(true, tabManager.getActiveTab())
    }

    fun pause() {
        kingWeb?.pause()
    }

    fun resume() {
        kingWeb?.resume()
    }

    fun refresh() {
        kingWeb?.reloadPage()
    }

    fun dismissMenus() {
        kingWeb?.dismissPopups()
    }

    /** Full screen hides the bottom bar, leaving it shows it again. */
    fun setFullScreen(isFullScreen: Boolean) {
        if (isFullScreen) {
            mBrowserController.hideBottomToolbar()
        } else {
            mBrowserController.showBottomToolbar()
        }
    }

    /** Gives every open page the theme of the current day or night mode. */
    fun applyNightMode() {
        val theme = if (BrowserHelper.isNightMode()) "NightMode" else "Classic"
        tabManager.tabController.browserTabs.forEach { tab ->
            tab.getKingWeb()?.curWebView?.let { setWebTheme(it, theme) }
        }
    }

    fun copyToClipboard(url: String) {
        val clipboard = mAct.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("url", url))
    }

    /** Back from the novel reader: the page reports its address and back/forward state again. */
    fun onNovelReaderResult(data: Intent) {
        kingWeb?.refreshState()
    }
}
