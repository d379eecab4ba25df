/*
 * Receives the JavaScript result string from the web view and passes it to TranslationStatusTask
 * on the UI thread; the menu, dialog and webView fields are read by the later tasks.
 */
package com.zendarel.sharkbrowser.module.browser

import android.app.Dialog
import android.webkit.ValueCallback
import com.zendarel.sharkbrowser.module.webwidget.SharkWebView

internal class TranslationResultCallback(
        val menu: BrowserMenu,
        val dialog: Dialog,
        val webView: SharkWebView) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // A null result or the text "null" schedules nothing, so polling stops here.
        if (value == null || value == "null") {
        } else {
            menu.activity.runOnUiThread(TranslationStatusTask(this, value))
        }
    }
}
