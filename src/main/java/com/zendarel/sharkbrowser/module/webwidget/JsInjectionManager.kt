/*
 * Injects JavaScript into a WebView at points in the page lifecycle. At page start it runs
 * extension scripts not marked domLoaded. On progress changes it runs the shared extension script,
 * the optional ad-hiding CSS and the domLoaded extensions. At page finish it loads the zoom,
 * ad-block and picture scripts and the auto-join flag. Most other methods call page functions such
 * as playVideo or window.AdSelect, which exist only after the matching script is loaded. Escaped
 * element-hiding selectors are kept in this object and reused once non-empty.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.annotation.RequiresApi
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.manager.JsManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.ext.logVerbose
import org.jetbrains.anko.doAsync

object JsInjectionManager {
    /**
     * Holds the escaped selector list; an empty value means not built yet, so an empty selector
     * list is rebuilt on every call.
     */
    private var adBlockCssCache = ""

    private fun getAdBlockCss(): String {
        if (adBlockCssCache.isEmpty()) {
            // The selectors are joined with ", " into one CSS selector list. They are escaped for
            // a double-quoted JS string: single quotes are parked in a placeholder, double quotes
            // become single, backslashes are doubled, and then the placeholder becomes \". For
            // example, a[href='x'] becomes a[href=\"x\"]. Doubling backslashes before the
            // placeholder step keeps the inserted \" from being doubled.
            val cssarr = AdBlockManager.getElementHidingSelectors().joinToString()
                .replace("'", "@#^#@").replace("\"", "'").replace("\\", "\\\\").replace("@#^#@","\\\"")
            adBlockCssCache = cssarr
        }
        return adBlockCssCache
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun baiduNewsGuideBan() {
        doAsync {
            val cookieManager = CookieManager.getInstance()
            val mbdBaiduCookie: String? = cookieManager.getCookie("https://mbd.baidu.com")
            // A null cookie also counts as missing, so the cookie is set; the cookie is written
            // only when the flag is absent.
            if (mbdBaiduCookie?.contains("IsPackUpWise=1") != true) {
                cookieManager.setAcceptCookie(true)
                cookieManager.setCookie("https://mbd.baidu.com", "IsPackUpWise=1")
                cookieManager.flush()
            }
        }
    }

    fun injectionJsOnPageStart(webView: WebView?) {
        val url = webView?.url?:return
        logVerbose(this, "injectionJsOnPageStart:${url}")
        // A null enable counts as enabled. The domain is a regex that may match anywhere in the
        // URL. Domain "*" skips the passive and domLoaded checks, so those scripts also match in
        // excuteJsExtendFromuser and load in both stages.
        JsManager.mJsExtendList?.filter { it.enable != false && (it.domain == "*" || it.passive && !it.domLoaded && url.contains(it.domain.toRegex())) }
            ?.forEach{ webView.loadJs(it.jsCode)}
    }

    fun injectionJsOnPageFinish(webView: WebView?) {
        logVerbose(this, "injectionJsOnPageFinish:${webView?.url}")
        webView?.loadJs(JsManager.mWebZoomJs)
        webView?.loadJs(JsManager.mBlockAdJs)
        webView?.loadJs(AdBlockManager.getMWebAdJsString())
        webView?.loadJs(JsManager.mPictures)

        if (webView != null && webView.url?.contains("zhannei.baidu.com/") == true) {
            webView.loadJs("function sendLog(x){ console.log(x); }")
        }
        // The setting is read on every page finish and defaults to false.
        autoJoinPageEnable(webView, SettingsManager.getBoolean("key_auto_join_page_enable", false))
    }

    fun injectionJsOnProgressChanged(webView: WebView?) {
        val url = webView?.url?:return
        logVerbose(this, "injectionJsOnProgressChanged:${url}")
        webView?.loadJs(JsManager.mExtendJs)

        if (KingWebHelper.isBlockInvasiveAd) {
            webView?.loadJs(JsManager.mInvasiveAdBlockJs)
            // The selectors go inside the double-quoted innerHTML string below, which is why
            // getAdBlockCss rewrites the quotes.
            val adblockcss = getAdBlockCss()
            if (adblockcss.isNotEmpty()) {
                webView?.loadJs("""!function() {var parent = document.getElementsByTagName('head').item(0);
var style = document.createElement('style');
style.type = 'text/css';
style.innerHTML = "ELEHIDE {display: none !important;}";
parent.appendChild(style);
}()""".replace("ELEHIDE", getAdBlockCss()))
            }
        }
        if (url?.contains("m.baidu.com") == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            baiduNewsGuideBan()
        }
        excuteJsExtendFromuser(webView)
    }

    fun injectionJsOnReceiveTitle(webView: WebView?) {
        logVerbose(this, "injectionJsOnReceiveTitle:${webView?.url}")
        webView?.loadJs(JsManager.mPictures)
    }

    fun showVideoTag(webView: WebView?) {
        webView?.loadJs("showVideoTag();")
    }

    fun loadWebPagePictures(webView: WebView?) {
        webView?.loadJs("getWebPagePictures()")
    }


    fun autoJoinPageEnable(webView: WebView?, enable : Boolean) {
        webView?.loadJs("window.AutoJoinPage = $enable")
    }

    fun playWebVideo(webView: WebView?) {
        webView?.loadJs("playVideo()")
    }

    fun pauseWebVideo(webView: WebView?) {
        webView?.loadJs("pauseVideo();")
    }

    /** After the app's player closed: page videos are reported to the app again. */
    fun resetVideoState(webView: WebView?) {
        webView?.loadJs("window.playOnWeb = false;")
    }

    /** Watches the page for videos that start playing later. */
    fun injectVideoDetector(webView: WebView?) {
        webView?.loadJs(JsManager.mDetectionVideoJs)
    }

    /**
     * On KitKat and later, a null webView means callBack is never invoked; on older versions it
     * always gets false.
     */
    fun canPlayVideo(webView: WebView?, callBack: (hasVideo : Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The result is the count as text, for example "2" gives true; a non-numeric result
            // counts as 0 and gives false.
            webView?.evaluateJavascript("document.getElementsByTagName('video').length", { result->
                if ((result.toIntOrNull() ?: 0) >= 1) callBack(true)
                else callBack(false)
            })
        } else {
            callBack(false)
        }
    }

    private fun excuteJsExtendFromuser(webView: WebView?) {
        val url = webView?.url?:return
        if (webView== null || KingWebHelper.jsExtendEnableForUserSetting(url).not()) return
        // These are the domLoaded counterparts of the page-start filter. They run only when the
        // user setting allows extensions for this URL.
        for (jsExtend in JsManager.mJsExtendList?.filter { it.enable != false && (it.domain == "*" || it.passive && it.domLoaded && url.contains(it.domain.toRegex())) }?: listOf()) {
            webView.loadJs(jsExtend.jsCode)
        }
    }

    fun selectAdElement(webView: WebView?) {
        webView?.loadJs("window.AdSelect.selectAdElement()")
    }

    fun getMarkAdElement(webView: WebView?, callBack: (result : String)-> Unit) {
        webView?.evaluateJavascript("window.AdSelect.getSelectAdElement()") {
            callBack(it)
        }
    }

    fun exitMarkAdElement(webView: WebView?) {
        webView?.loadJs("window.AdSelect.completeAdSelect()")
    }

    fun webPageTranslation(webView: WebView?, language : String) {
        // The language is placed inside single quotes as a JS string literal without any escaping.
        webView?.loadJs("window.\$ZJZYTRANSLATION.translationWithLanguage('$language')")
    }

    /**
     * 谷歌翻译网站，可在web view中进行网页翻译
     */
    fun googleTranslation(webView: WebView?) {
        webView?.loadJs(JsManager.mGoogleTranslation)
    }

    /**
     * 注入js
     */
    fun injectJs(webView: WebView?, js : String) {
        webView?.loadJs(js)
    }
}
