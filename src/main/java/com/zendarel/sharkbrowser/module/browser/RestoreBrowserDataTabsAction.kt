/*
 * Runs on the UI thread and passes the non-empty saved tab list to the parent action's manager to
 * rebuild the tabs.
 */
package com.zendarel.sharkbrowser.module.browser

import com.zendarel.sharkbrowser.data.KingTabData

class RestoreBrowserDataTabsAction(private val parent: RestoreBrowserDataAction, private val kingTagDatas: List<KingTabData>) : (BrowserTabManager) -> Unit {
    override fun invoke(it: BrowserTabManager) {
        parent.manager.restoreTabs(kingTagDatas)
    }

}
