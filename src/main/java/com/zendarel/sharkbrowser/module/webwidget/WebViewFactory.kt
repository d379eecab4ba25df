/*
 * Creates plain WebViews and applies the browser's shared settings to them. getWebView builds a
 * view with the theme's default WebView style, and applySettings, called on each view separately,
 * sets scripting, zoom, storage, cache, cookies, images, media, text size and user agent, reading
 * several of them from app settings. A named user-agent choice maps to a fixed agent string; any
 * other value is used as the agent itself.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.zendarel.sharkbrowser.data.emus.WebUA
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.browser.BrowserTabManager

open class WebViewFactory(private val mContext: Context) : WebViewProvider {

    /**
     * 实际上的new
     */
    private fun newInstance(attrs: AttributeSet?, defStyle: Int): WebView {
        return WebView(mContext, attrs, defStyle)
    }


    override fun getWebView(): WebView {
        // No attributes are passed, so the style attribute alone supplies the view's defaults.
        return newInstance(null, android.R.attr.webViewStyle)
    }

    /**
     * 公共设置
     */
    fun applySettings(mWebView: WebView, uaType: String = "") {

        val settings = mWebView.getSettings()
        mWebView.setLongClickable(true)// 长按
        settings.setJavaScriptEnabled(true)//支持js
        settings.allowFileAccess = true
        settings.setSupportZoom(true)
        settings.setDisplayZoomControls(false)
        settings.setBuiltInZoomControls(true)//显示或隐藏放大和缩小控制,支持缩放 
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)//设置布局
        settings.setUseWideViewPort(true)//将图片调整到适合webview的大小
        settings.setLoadWithOverviewMode(true)// 缩放至屏幕的大小
        settings.setCacheMode(cacheModeValue(mWebView))
        settings.setDomStorageEnabled(true)
        // A page's location request reaches the prompt of KingWeb's chrome client.
        settings.setGeolocationEnabled(true)
        settings.setDatabaseEnabled(true)
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        // With no-image mode on, network images are not fetched while the rest of the page still
        // loads.
        settings.blockNetworkImage = SettingsManager.isNoImageMode()
        // 拦截第三方Cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, !BrowserHelper.isInterceptTreadCookies())
        // 不允许file协议页面跨源访问
        settings.allowUniversalAccessFromFileURLs = false

        //是否允许JavaScript打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        // mediaPlaybackRequiresUserGesture exists from API 17; false lets media start without a
        // tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.mediaPlaybackRequiresUserGesture = false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP content, such as images, while
            // other mixed content stays blocked.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // The Android choice and an empty identifier give an empty string, which makes WebView use its
        // default agent.
        settings.userAgentString = userAgentValue(KingWebHelper.getWebUAFromUserSetting(uaType))
        // This replaces the SINGLE_COLUMN set earlier, so NORMAL is the layout in effect.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL)
        // Text zoom is a percentage, with 100 being normal size.
        settings.textZoom = SettingsManager.getWebTextZoom()
        settings.setAllowFileAccessFromFileURLs(false)
        // 设置webview背景透明
        mWebView.background?.alpha = 0

    }

    private fun userAgentValue(type: String): String {
        var result = ""

        // Matched by showName: the iPhone entry's name yields the fixed iPhone agent, while a
        // string matching no entry is returned unchanged.
        if (type == WebUA.Android.showName) {
        } else if (type == WebUA.iPhone.showName) {
            result = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A403 Safari/8536.25"
        } else if (type == WebUA.iPad.showName) {
            result = "Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B334b Safari/531.21.10"
        } else if (type == WebUA.PC.showName) {
            result = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36"
        } else {
            // The identifier stored in the settings is the agent itself.
            result = type
        }
        return result
    }


    /**
     * 是否需要缓存
     */
    private fun cacheModeValue(view: WebView): Int {
       // Only BrowserTabManager's flag decides the mode; the view argument is not read.
       return  if(BrowserTabManager.shouldDisableCache()){
           WebSettings.LOAD_NO_CACHE
        } else {
           WebSettings.LOAD_DEFAULT
        }
    }
}
