/*
 * Asks the float button manager of the callback's web view to show its novel compos button, using
 * the given sort result.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import com.zendarel.sharkbrowser.data.NovelSortResult

class NovelComposAction constructor(private val callback: KingWeb.WebJsCallback, private val sortResult: NovelSortResult): (Context) -> Unit {
    override fun invoke(context: Context) {
        KingWeb.getFloatButtonManager(callback.web).showNovelComposButton(sortResult)
    }
}
