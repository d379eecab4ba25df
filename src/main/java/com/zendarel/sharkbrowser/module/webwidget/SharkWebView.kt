package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import android.webkit.WebView

/**
 * The web view of a browser tab. [index] tells the pages of one tab apart.
 */
class SharkWebView(context: Context) : WebView(context) {

    var index = 0

    /** Source of the video the page plays, once one was found. */
    var resouceUrl: String? = null

    var iconUrl: String? = null
        private set

    fun getCurUrl(): String? = url

    fun setFaviconUrl(faviconUrl: String?) {
        iconUrl = faviconUrl
    }

    companion object {
        /** Whether page videos play in the page instead of the app's player. */
        var videoOnWeb = false
            private set

        fun setPlayOnWeb(onWeb: Boolean) {
            videoOnWeb = onWeb
        }

        /** Turns the page-side play script on or off for all pages. */
        fun runJs(run: Boolean) {
            videoOnWeb = run
        }
    }
}
