/*
 * Calls the app's deferred initialization first and then initializes JieBaSegmenterManager with
 * the same app instance.
 */
package com.zendarel.sharkbrowser.activity.browser

import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.manager.JieBaSegmenterManager

object InitRunnable : Runnable {
    override fun run() {
        SharkApp.instance.initDeferred()
        JieBaSegmenterManager.init(SharkApp.instance)
    }

}
