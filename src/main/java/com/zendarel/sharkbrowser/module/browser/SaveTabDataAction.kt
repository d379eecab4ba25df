/*
 * Background task body that stores the tab data list captured at construction through
 * SettingsManager.saveTabDatas, ignoring the async context it receives.
 */
package com.zendarel.sharkbrowser.module.browser

import com.zendarel.sharkbrowser.manager.SettingsManager
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AnkoAsyncContext

class SaveTabDataAction(private val tabDataList: List<Any>) : Lambda<Unit>(1), Function1<AnkoAsyncContext<BrowserTabManager>, Unit> {
    override fun invoke(receiver: AnkoAsyncContext<BrowserTabManager>) {
        SettingsManager.saveTabDatas(tabDataList)
    }

}
