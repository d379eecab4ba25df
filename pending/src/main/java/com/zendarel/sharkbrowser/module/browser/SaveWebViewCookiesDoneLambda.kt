package com.zendarel.sharkbrowser.module.browser

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class SaveWebViewCookiesDoneLambda(private val parent: SaveWebViewCookiesLambda) : Lambda<Unit>(1), Function1<BrowserTabManager, Unit> {
    override fun invoke(it: BrowserTabManager) {
        // Runs only after the cookie JSON is stored, so clearing cannot lose them.
        parent.manager.clearAllCookies()
    }

}
