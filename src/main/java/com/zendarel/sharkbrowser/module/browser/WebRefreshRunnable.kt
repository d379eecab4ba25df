/*
 * Defers a KingWeb's resume call by wrapping it in a Runnable.
 */
package com.zendarel.sharkbrowser.module.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb

internal class WebRefreshRunnable(private val mWeb: KingWeb) : Runnable {
    override fun run() {
        mWeb.resume()
    }
}
