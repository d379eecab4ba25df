/*
 * Opens the string result as a new page from the callback's web view.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context

class OpenNewWebPageAction constructor(private val callback: KingWeb.WebJsCallback, private val result: String): (Context) -> Unit {
    override fun invoke(context: Context) {
        KingWeb.openNewPage(callback.web, result)
    }
}
