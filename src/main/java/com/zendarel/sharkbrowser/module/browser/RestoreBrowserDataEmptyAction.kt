package com.zendarel.sharkbrowser.module.browser


/**
 * UI-thread step chosen when loaded tab data is null or empty.
 */
class RestoreBrowserDataEmptyAction(private val parent: RestoreBrowserDataAction) : (BrowserTabManager) -> Unit {
    override fun invoke(it: BrowserTabManager) {
        // No saved tabs: open a fresh one
        parent.manager.addTab(false)
    }
}
