/*
 * Loads a novel's catalog page in a hidden WebView and passes the chapter list, read out by
 * injected JavaScript, to a CatalogCallback as CatelogData objects. initWebView must run first,
 * because it attaches the client that injects the scripts. requestCatalog then takes the URL and
 * the three script bodies from one JSON string and starts the load. When the page finishes,
 * getNovelChapters() and getBookName() are evaluated: the first result goes to the listener
 * through parseCatalogJson, and the second sets the name that getName returns.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.module.novelreader.NovelWebViewCatalogParser.CatalogChromeClient
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logTagged
import online.bugfly.novelwebparser.data.CatelogData
import org.json.JSONObject

class NovelWebViewCatalogParser(context: Context, listener: CatalogCallback) : ReaderTask(), CategoryParse {
    /**
     * Set once a configuration has been parsed without error. After that, requestCatalog ignores
     * new configurations, so the URL and scripts stay fixed for this parser.
     */
    private var loaded = false

    private var bookName = ""
    private var catalogUrl = ""
    private var chapterScript = ""
    private var bookNameScript = ""
    private var completeScript = ""
    private var catalogWebView : WebView? = WebView(context)
    private var listener: CatalogCallback = listener

    override fun getName() = bookName

    override fun execute() {
        // Reloads the URL stored by requestCatalog; until a configuration is accepted, catalogUrl
        // is empty.
        catalogWebView?.loadUrl(catalogUrl)
    }

    @Synchronized
    private fun parseCatalogJson(jsonStr: String) {
        val type = object : TypeToken<List<CatelogData>>() {}.type
        // The evaluated result is a JSON array of chapter objects; Gson turns it into a list,
        // which goes to the listener with false as its second argument.
        val bookList = GsonHolder.gson?.fromJson<List<CatelogData>>(jsonStr, type) as MutableList<CatelogData>
        listener?.onCatalogLoaded(bookList, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView(){
        // JavaScript must be on for the injected scripts and the evaluate calls in onPageFinished
        // to run.
        catalogWebView!!.settings.javaScriptEnabled = true
        catalogWebView!!.settings.domStorageEnabled = true
        catalogWebView!!.settings.blockNetworkImage = true
        catalogWebView!!.settings.userAgentString = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36"

        catalogWebView?.webChromeClient = CatalogChromeClient()
        catalogWebView!!.webViewClient = object : WebViewClient(){
             /**
             * 页面加载完成调用.采用js回调的方法，准备工作已经完成，准备拿数据
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                //  注入js
                view?.loadJs(chapterScript)
                // All three scripts are injected before the evaluate calls below.
                view?.loadJs(bookNameScript)
                view?.loadJs(completeScript)
                logTagged("requestCatalogByUrl", "onPageFinished:$url")
                // evaluateJavascript delivers the JSON-encoded result, and a null or undefined
                // result arrives as the string "null". That case is skipped, so the listener gets
                // nothing.
                val CallBack: ValueCallback<String> = ValueCallback<String> { s ->
                    if ("null" != s){
                        logTagged("requestCatalogByUrl", "chapter:$s")
                        parseCatalogJson(s)
                    }
                }
                val BookNameCallBack: ValueCallback<String> = ValueCallback<String> { s ->
                    if ("null" != s){
                        // A string result arrives wrapped in JSON quotes, which are stripped here,
                        // so a quoted Book becomes Book.
                        bookName = s.replace("\"", "")
                    }
                }
                // evaluateJavascript exists only from API 19, so on older devices neither chapters
                // nor name are read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view?.evaluateJavascript("getNovelChapters()", CallBack)
                    view?.evaluateJavascript("getBookName()", BookNameCallBack)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                logTagged("requestCatalogByUrl", "onPageStarted")
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                logTagged("requestCatalogByUrl", "onPageCommitVisible")
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                logTagged("requestCatalogByUrl", "$error")
            }
        }
    }

    fun requestCatalog(jsonData: String, title: String, retry: Boolean) {
        if (!loaded) {
            // An empty string or the literal "null" counts as no configuration, and nothing is
            // loaded; the check below decides whether to report an error.
            if ((0 == jsonData.length) or ("null" == jsonData)){
            }else{
                logTagged("requestCatalogByUrl", "jsonData:$jsonData")
                try {
                    val json = JSONObject(jsonData)
                    // optString gives an empty string for any missing key, so an incomplete
                    // configuration does not throw.
                    catalogUrl = json.optString("url")
                    chapterScript = json.optString("chapterFunStr")
                    bookNameScript = json.optString("nameFunStr")
                    completeScript = json.optString("completeFunStr")
                    loaded = true
                    catalogWebView?.loadUrl(catalogUrl)
                } catch (e: Exception) {
                    listener?.onCatalogError()
                }
            }
        }

        // Example: with retry false and empty jsonData, loaded stays false, so onCatalogError
        // fires; with retry true, nothing is reported here.
        if (!retry && !loaded) {
            listener?.onCatalogError()
        }
    }

    class CatalogChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            logTagged("requestCatalogByUrl", "newProgress:$newProgress")
        }
    }
}
