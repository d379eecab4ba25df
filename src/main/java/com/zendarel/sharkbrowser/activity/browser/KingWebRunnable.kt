/*
 * Runnable that reloads the page of the captured KingWeb each time it runs.
 */
package com.zendarel.sharkbrowser.activity.browser

import com.zendarel.sharkbrowser.module.webwidget.KingWeb

class KingWebRunnable(private val web: KingWeb) : Runnable {
    override fun run() {
        web.reloadPage()
    }

}
