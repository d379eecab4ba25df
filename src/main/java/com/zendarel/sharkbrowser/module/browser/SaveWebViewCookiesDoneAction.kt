/*
 * The UI-thread step after the cookies are saved: it asks the manager to clear all cookies.
 */
package com.zendarel.sharkbrowser.module.browser


class SaveWebViewCookiesDoneAction(private val parent: SaveWebViewCookiesAction) : (BrowserTabManager) -> Unit {
    override fun invoke(it: BrowserTabManager) {
        parent.manager.clearAllCookies()
    }

}
