/*
 * Final step of the translation flow: it dismisses the progress dialog, shows the translation
 * float button for the active tab, and adds this web view's index to translationButtonIndex.
 */
package com.zendarel.sharkbrowser.module.browser

internal class TranslationFloatTask(private val statusTask: TranslationStatusTask) : Runnable {
    override fun run() {
        statusTask.callback.dialog.dismiss()
        // With no active tab or no floatWindowManager, these calls do nothing.
        statusTask.callback.menu.tabManager.getActiveTab()?.getKingWeb()?.floatWindowManager?.showTranslationFloatButton(statusTask.callback.menu.activity)
        statusTask.callback.menu.tabManager.getActiveTab()?.getKingWeb()?.floatWindowManager?.translationButtonIndex?.add(statusTask.callback.webView.index)
    }
}
