package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import java.io.File

/**
 * Shows a document received from another app inside the browser: the web view opens the local
 * file (text, html, pictures, pdf where the system viewer is present).
 */
class FileBrowserView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    fun displayFile(filePath: String) {
        settings.allowFileAccess = true
        loadUrl(File(filePath).toURI().toString())
    }

    fun release() {
        destroy()
    }
}
