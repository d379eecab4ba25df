/*
 * Runnable that queries the translation status again for the same web view and dialog held by the
 * callback.
 */
package com.zendarel.sharkbrowser.module.browser

internal class TranslationRetryTask(private val statusTask: TranslationStatusTask) : Runnable {
    override fun run() {
        statusTask.callback.let {
            it.menu.queryTranslationStatus(it.webView, it.dialog)
        }
    }
}
