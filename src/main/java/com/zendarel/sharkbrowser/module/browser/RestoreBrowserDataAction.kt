/*
 * Background half of restoring tabs: loads the saved tab data from settings, then hands the UI
 * thread either a restore of those tabs or, when the list is null or empty, one new tab.
 */
package com.zendarel.sharkbrowser.module.browser

import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.ext.logTagged
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class RestoreBrowserDataAction(val manager: BrowserTabManager
) : (AnkoAsyncContext<BrowserTabManager>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<BrowserTabManager>) {
        val kingTagDatas = SettingsManager.loadTabDatas()
        logTagged("restoreBrowserData","kingTagDatas:$kingTagDatas")
        if (kingTagDatas != null && kingTagDatas.isNotEmpty())
            receiver.uiThread(RestoreBrowserDataTabsAction(this, kingTagDatas))
        else
            receiver.uiThread(RestoreBrowserDataEmptyAction(this))
    }

}
