/*
 * Loads an iframe address in a hidden WebView and reports a video link through a callback.
 * getIFrameVideoSrc stores the callback and starts the load; each page start clears the per-page
 * state. A link can arrive three ways: page JavaScript calling findVideoSource, a download the
 * page triggers, or a video request caught by shouldInterceptRequest. A caught request is only
 * reported when the page finishes and JavaScript has found nothing.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.calsavik.ext.logTagged
import org.jetbrains.anko.runOnUiThread

/**
 * 子WebView 对 IFrame 进行解析
 */
class IFrameWebView : WebView {
    constructor(context: Context) : super(context)

    /**
     * Unlike the one-argument constructor, this one installs the clients, settings and JS bridge
     * and attaches the view to parent.
     */
    constructor(context: Context, parent: ViewGroup) : this(context) {
        initIFrameWebView(this)
        parent.addView(this)
    }

    /**
     * JS inject
     */
    private var jsInjected = false
    /**
     * Set only by the JS bridge, so the caught-request fallback in onPageFinished is skipped once
     * JavaScript has reported a source.
     */
    private var videoSourceFound = false
    private var resultCallback: ((result: String) -> Unit)? = null

    /**
     * 预注入进度
     */
    private var jsInjectPosition = 80

    /**
     * 拦截的视频链接
     */
    private var interceptVideoUrl = ""

    /**
     * JS 注入->类。
     * findVideoSource：检测到video的src属性结果
     */
    private inner class VideoSourceFinder {
        /**
         * Bridge methods run on a WebView background thread, which is why state changes and the
         * callback are posted to the UI thread.
         */
        @JavascriptInterface
        fun findVideoSource(result: String) {
            logTagged(TAG, result)
            // Drops the string forms JavaScript gives for a missing src, such as "null",
            // "undefined" or an empty value.
            if (result != "null" && result != "" && result != "undefined") {
                // 全局JS抓取
                this@IFrameWebView.context?.runOnUiThread {
                    videoSourceFound = true
                    resultCallback?.invoke(result)
                }
            }
        }
    }

    private inner class IFrameWCC : WebChromeClient() {
        // 页面加载进度
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // jsInjectPosition is compared against progress on the 0–100 scale, so with 80 the
            // flag flips once the page is 80% loaded.
            if (!jsInjected && newProgress >= jsInjectPosition) {
                jsInjected = true
            }
        }

        // 前端 console 的输出
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            val logStr = consoleMessage?.message() ?: ""
            logTagged(TAG, logStr)
            return super.onConsoleMessage(consoleMessage)
        }
    }

    private inner class IFrameWVC : WebViewClient() {

        // 实现shouldOverrideUrlLoading
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Returning false lets this WebView load every redirect and navigation itself.
            return false
        }

        // 页面开始加载时重置状态
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Cleared per page so a result from an earlier load cannot suppress or replace one
            // from the new page.
            jsInjected = false
            videoSourceFound = false
            interceptVideoUrl = ""
        }

        // 页面完成后
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            logTagged(TAG, "onPageFinished:$url")
            if (!videoSourceFound && interceptVideoUrl.isNotEmpty()){
                resultCallback?.invoke(interceptVideoUrl)
            }
        }

        /**
         * 拦截器
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            logTagged(TAG, "shouldInterceptRequest:${request?.url ?: ""}")
            // Each matching request overwrites the previous one, so the last video request seen
            // before onPageFinished is the one reported.
            request?.url?.toString()?.run {
                if (KingWebHelper.isVideoLink(this)){
                    interceptVideoUrl = KingWebHelper.getRealVideoLink(this)
                }
            }
            // Returns the default response, so the request is still loaded normally.
            return super.shouldInterceptRequest(view, request)
        }
    }

    private fun initIFrameWebView(webView: WebView) {
        KingWebHelper.initWebSetting(webView)
        // A 1×1 size keeps the view in the parent's layout while staying practically invisible.
        layoutParams = ViewGroup.LayoutParams(1, 1)
        webChromeClient = IFrameWCC()
        webViewClient = IFrameWVC()
        // Page scripts reach findVideoSource through the name "iframeWeb".
        addJavascriptInterface(VideoSourceFinder(), "iframeWeb")
        setDownloadListener { url, _, _, _, _ ->
            logTagged(TAG, "setDownloadListener:${url}")
            resultCallback?.invoke(url)
        }
    }

    /**
     * 通过 iframeSrc 获取视频链接
     */
    fun getIFrameVideoSrc(
        iframeSrc: String,
        callback: (result: String) -> Unit
    ) {

        logTagged(TAG,"iframeSrc:${iframeSrc}")
        // Replaces any earlier callback, so results of an older load now go to this caller.
        resultCallback = callback
        context.runOnUiThread {
            // Stops the current page before loading the new address.
            stopLoading()
            loadUrl(iframeSrc)
        }
    }


    companion object{
        const val TAG = "IFrameWebView"
    }
}
