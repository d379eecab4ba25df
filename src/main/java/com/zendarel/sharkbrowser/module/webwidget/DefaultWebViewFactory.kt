package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import android.webkit.WebView

/**
 * Makes the tabs' web views: a SharkWebView with the common settings.
 */
class DefaultWebViewFactory(private val context: Context) : WebViewFactory(context) {

    override fun getWebView(): WebView = SharkWebView(context).also { applySettings(it) }
}
