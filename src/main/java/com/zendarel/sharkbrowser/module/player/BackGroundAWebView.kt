/*
 * Loads pages in a WebView that is fully transparent, and injects the script in
 * JsManager.mWhiteVideoJs each time a page finishes loading. The injected script can call back
 * through the object registered as "kingWeb", whose toPlay only logs the string it gets. Callers
 * start a load with loadUrlInBackGround, and every navigation stays in this view because both URL
 * override hooks return false.
 */
package com.zendarel.sharkbrowser.module.player

import android.content.Context
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.manager.JsManager
import com.calsavik.ext.logVerbose

class BackGroundAWebView(context: Context) : WebView(context) {

    init {
        settings.run {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false // 不允许通过JS自动打开新窗口
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            domStorageEnabled = true
            setGeolocationEnabled(true)
            //设置应用缓存的最大尺寸
            setAppCacheMaxSize(1024 * 1024 * 5)
            //开启应用缓存功能
            setAppCacheEnabled(true)
            // Inside run this alpha is the WebView's own alpha, not a settings field, so the view
            // draws nothing while pages still load and run script.
            alpha = 0.0F
        }
        webChromeClient = WebChromeClient()
        setWebViewClient()
        // The bridge is added in init, so it already exists before the first page load and its
        // injected script run.
        addJavascriptInterface(VideoTagFinderBk(), "kingWeb")
    }

    private fun setWebViewClient() {
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, bitmap: Bitmap?) {}
            override fun onPageFinished(view: WebView?, url: String?) {
                loadJs(this@BackGroundAWebView, JsManager.mWhiteVideoJs)
            }
        }
    }

    fun loadUrlInBackGround(url: String) {
        loadUrl(url)
    }

    private inner class VideoTagFinderBk {
        @JavascriptInterface
        fun toPlay(result: String) {
            logVerbose(this, "result2::::$result")
        }
    }
}
