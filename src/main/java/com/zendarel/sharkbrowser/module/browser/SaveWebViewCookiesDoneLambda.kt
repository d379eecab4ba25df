package com.zendarel.sharkbrowser.module.browser


class SaveWebViewCookiesDoneLambda(private val parent: SaveWebViewCookiesLambda) : (BrowserTabManager) -> Unit {
    override fun invoke(it: BrowserTabManager) {
        // Runs only after the cookie JSON is stored, so clearing cannot lose them.
        parent.manager.clearAllCookies()
    }

}
