package com.zendarel.sharkbrowser.module.browser

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * UI-thread step that rebuilds tabs from the non-empty loaded list.
 */
class RestoreBrowserDataTabsLambda(private val parent: RestoreBrowserDataLambda, private val kingTagDatas: List<Any>) : Lambda<Unit>(1), Function1<BrowserTabManager, Unit> {
    override fun invoke(it: BrowserTabManager) {
        parent.manager.restoreTabs(kingTagDatas)
    }

}
