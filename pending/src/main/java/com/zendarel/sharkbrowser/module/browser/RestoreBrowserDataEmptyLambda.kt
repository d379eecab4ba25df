package com.zendarel.sharkbrowser.module.browser

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * UI-thread step chosen when loaded tab data is null or empty.
 */
class RestoreBrowserDataEmptyLambda(private val parent: RestoreBrowserDataLambda) : Lambda<Unit>(1), Function1<BrowserTabManager, Unit> {
    override fun invoke(it: BrowserTabManager) {
        // No saved tabs: open a fresh one
        parent.manager.addNewTab(false)
    }
}
