/*
 * Runs in the background and acts only when the home background id is 10. In that case it reads
 * the saved custom background path from settings and posts a HomeWallpaperSetter to the UI thread
 * to show it.
 */
package com.zendarel.sharkbrowser.activity.browser

import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class HomeWallpaperTask(private val activity: BrowserActivity) : ((AnkoAsyncContext<BrowserActivity>) -> Unit) {

    override fun invoke(it: AnkoAsyncContext<BrowserActivity>) {
        // Any other id returns without posting anything, so the home background view is left as it
        // is.
        if (BrowserHelper.getHomeBackgroundId() != 10) return
        val path = SettingsManager.getString("key_uri_home_page_costom_bg")
        it.uiThread(HomeWallpaperSetter(activity, path))
    }

}
