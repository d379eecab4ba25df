package com.zendarel.sharkbrowser.module.webwidget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calsavik.base.util.GsonHolder
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.data.NovelSortResult
import com.zendarel.sharkbrowser.data.PictureInfo
import com.zendarel.sharkbrowser.data.WebData
import com.zendarel.sharkbrowser.data.WebVideoData
import com.zendarel.sharkbrowser.db.bean.WebAdBean
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.dialog.PluginGuideInstallDialog
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.zendarel.sharkbrowser.manager.JsManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.browser.BrowserTab
import com.zendarel.sharkbrowser.module.browser.FloatButtonManager
import com.zendarel.sharkbrowser.module.browser.SharkBrowserController
import com.zendarel.sharkbrowser.module.novelreader.NovelReadManager
import com.zendarel.sharkbrowser.module.picturemode.SelectPictureFragment
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.io.ByteArrayInputStream
import java.util.Collections
import java.util.UUID
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.json.JSONObject

/**
 * The page of a browser tab: loads URLs in its web view, reports title, address and load state to
 * the controllers, and hands page events to the page helpers.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class KingWeb(
    context: Context,
    params: WebData?,
    val mBrowserController: SharkBrowserController?,
    val mWebViewController: WebViewController,
    val mCurTab: BrowserTab
) : FrameLayout(context) {

    val curWebView: SharkWebView

    val floatWindowManager = FloatButtonManager()

    val novelReadManager: NovelReadManager

    var mFullScrrenDragEnable = true

    /** Whether the video found on the page can be downloaded (a blob: source cannot). */
    var videoCanDownload = true

    private val webState = WebState()
    private val webBox: FrameLayout
    private val webRefresh: SmartRefreshLayout
    /** The top address bar (WebLayout's tool bar): it scrolls away with the page, a tap edits the address. */
    private val addressBar: TextView
    /** Fast page turn: its two buttons scroll the page a screen down or up. */
    private val pageTurnButton = WebPageTurnButton(context) { down -> turnPage(down) }
    private var errorPage: KingWebErrorPage? = null
    private var pictureInfo: PictureInfo? = null
    private val crossPictures: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    private val longPressHandler = LinkLongPressHandler(mBrowserController)
    private var touchX = 0f
    private var touchY = 0f

    init {
        View.inflate(context, R.layout.view_king_web, this)
        webBox = findViewById(R.id.webBox)
        webRefresh = findViewById(R.id.webRefresh)
        webRefresh.setOnRefreshListener { reloadPage() }
        addressBar = findViewById(R.id.toolBar)
        addressBar.setOnClickListener { mBrowserController?.toSearchActivity(currentUrl) }
        val webLayout = findViewById<WebLayout>(R.id.kingWebBox)
        webLayout.setOnScrollListener { delta, _ -> webLayout.scrollBy(0, delta.toInt()) }
        addView(pageTurnButton)
        applyWebSettings()
        curWebView = mWebViewController.webViewFactory.getWebView() as SharkWebView
        attachWebView(curWebView)
        val novelBox = mBrowserController?.getNovelFragmentBox() ?: FrameLayout(context)
        novelReadManager = NovelReadManager(this, novelBox)
        floatWindowManager.initFloatButtonView(this, novelBox, novelReadManager)
        params?.url?.takeIf { !params.isHome }?.let { loadUrl(it) }
    }

    val currentUrl: String?
        get() = curWebView.url

    val currentTitle: String?
        get() = curWebView.title

    fun attachWebView(webView: SharkWebView) {
        webView.index = webState.index
        webView.webViewClient = KingWC(this)
        webView.webChromeClient = KingChromeClient()
        webView.addJavascriptInterface(VideoTagFinder(this), "kingWeb")
        webView.addJavascriptInterface(WebJsCallback(this), "sharkbrowser")
        webView.addJavascriptInterface(PictureMode(this), "pictureMode")
        webView.addJavascriptInterface(WebAdBlocker(this), "adBlocker")
        webView.addJavascriptInterface(WebAddToBookShelfListener(this), "bookShelf")
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
            mBrowserController?.toDownload(url, name.substringAfterLast('.', ""), mimeType?.startsWith("video") == true)
        }
        // Scrolling the page down hides the bottom bar; scrolling up or reaching the top shows it.
        webView.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            if (scrollY != oldScrollY) mBrowserController?.bottomToolbarAnim(scrollY < oldScrollY || scrollY == 0, true)
        }
        webView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                touchX = event.x
                touchY = event.y
            }
            false
        }
        webView.setOnLongClickListener {
            val hit = webView.hitTestResult
            if (hit.type == WebView.HitTestResult.UNKNOWN_TYPE) return@setOnLongClickListener false
            longPressHandler.setHitTestInfo(currentUrl ?: "", touchX, touchY, hit)
            webView.requestFocusNodeHref(longPressHandler.obtainMessage())
            true
        }
        (webView.parent as? FrameLayout)?.removeView(webView)
        webBox.addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun loadUrl(url: String) {
        curWebView.settings.userAgentString = KingWebHelper.getUA(KingWebHelper.getWebUAFromUserSetting(url))
        curWebView.loadUrl(url)
    }

    fun canGoBack() = curWebView.canGoBack()

    fun canGoForward() = curWebView.canGoForward()

    fun goBack(): Boolean {
        if (!canGoBack()) return false
        curWebView.goBack()
        return true
    }

    fun goForward(): Boolean {
        if (!canGoForward()) return false
        curWebView.goForward()
        return true
    }

    /** Pages of a restored tab, kept until one of them is opened. */
    private val restoredPages = mutableListOf<WebData>()

    /** The pages of this tab, the one on screen checked; null before any page loaded. */
    fun getKingWebData(): List<WebData>? {
        val list = curWebView.copyBackForwardList()
        if (list.size == 0) return null
        return (0 until list.size).map {
            val item = list.getItemAtIndex(it)
            WebData(item.url, item.title, false, it == list.currentIndex)
        }
    }

    /** Adds a saved page to a restored tab; returns its index, or -1 for a page without address. */
    fun addWebPage(data: WebData): Int {
        if (data.isHome || data.url.isNullOrEmpty()) return -1
        restoredPages.add(data)
        return restoredPages.size - 1
    }

    /** Night mode paints the page box dark. */
    fun changeBoxBg() {
        webBox.setBackgroundColor(ContextCompat.getColor(context, if (BrowserHelper.isNightMode()) R.color.night else R.color.day))
    }

    /**
     * Moves to the page at [index] of the back-forward list, or opens that page of a restored tab;
     * [notify] reports the new page.
     */
    fun setCurrentWebPage(index: Int, notify: Boolean) {
        if (restoredPages.isNotEmpty()) {
            restoredPages.getOrNull(index)?.url?.let { loadUrl(it) }
            restoredPages.clear()
            if (notify) refreshState()
            return
        }
        val list = curWebView.copyBackForwardList()
        if (index in 0 until list.size && index != list.currentIndex) {
            curWebView.goBackOrForward(index - list.currentIndex)
        }
        if (notify) refreshState()
    }

    /** Reports the address and back/forward state of the page to the browser controller. */
    fun refreshState() {
        mBrowserController?.onUrlChanged(currentUrl, canGoBack(), canGoForward())
    }

    fun reloadPage() {
        curWebView.reload()
    }

    fun refreshLayout() {
        webBox.requestLayout()
    }

    fun pause() {
        curWebView.onPause()
    }

    fun resume() {
        // The browser identity, text size and third-party cookie choice made meanwhile apply before the page goes on.
        curWebView.settings.userAgentString = KingWebHelper.getUA(KingWebHelper.getWebUAFromUserSetting(currentUrl))
        curWebView.settings.textZoom = SettingsManager.getWebTextZoom()
        CookieManager.getInstance().setAcceptThirdPartyCookies(curWebView, !BrowserHelper.isInterceptTreadCookies())
        curWebView.onResume()
        applyWebSettings()
        showAddress(currentUrl, webState.title)
    }

    fun destroy() {
        webBox.removeView(curWebView)
        curWebView.stopLoading()
        curWebView.destroy()
    }

    /** The home page covers this page: its videos stop. */
    fun onHomeShown() {
        JsInjectionManager.pauseWebVideo(curWebView)
    }

    /** The error page stays while its retry flight runs; the load's end lands it. */
    fun dismissPopups() {
        errorPage?.takeIf { it.parent != null && !it.isAnimating() }?.let { removeView(it) }
    }

    private fun turnPage(down: Boolean) {
        if (down) curWebView.pageDown(false) else curWebView.pageUp(false)
    }

    /** Pull to refresh (key_refreshenable) and the fast page turn buttons follow the web settings. */
    private fun applyWebSettings() {
        webRefresh.setEnableRefresh(SettingsManager.getBoolean("key_refreshenable", true))
        pageTurnButton.visibility = if (BrowserHelper.isFastPageTurn()) View.VISIBLE else View.GONE
    }

    /** The address bar shows the page's title (KingWebHelper.showTitleAddressBar) once it came, else its address. */
    private fun showAddress(url: String?, title: String?) {
        addressBar.text = if (KingWebHelper.showTitleAddressBar && !title.isNullOrEmpty()) title else url
    }

    /** Whether a page is open on screen (not the home page). */
    fun isOpen() = !mCurTab.isHome && visibility == View.VISIBLE

    /** A capture is kept only of a loaded page, not of an error page. */
    fun shouldSaveCapture() = errorPage?.parent == null && !currentUrl.isNullOrEmpty()

    fun playWebVideo(videoData: WebVideoData?, canDownload: Boolean) {
        videoData ?: return
        mBrowserController?.showVideoWindow(
            com.zendarel.sharkbrowser.data.VideoData(videoData.videoSrc, videoData.title, canDownload, false, null)
        )
    }

    fun playVideoInPage() {
        JsInjectionManager.playWebVideo(curWebView)
    }

    fun isNovelRecommendEnabled() = SettingsManager.getBoolean("key_novel_recommend", true)

    /** Stops page videos before the reader covers the page. */
    fun prepareNovelReader() {
        JsInjectionManager.pauseWebVideo(curWebView)
    }

    /** Scrolls the page to [progress], a fraction of its height read in the reader. */
    fun restoreReadingProgress(progress: Float) {
        curWebView.scrollTo(0, (curWebView.contentHeight * curWebView.scale * progress).toInt())
    }

    private fun showError(url: String, error: String) {
        val page = errorPage ?: KingWebErrorPage(context) { curWebView.reload() }.also { errorPage = it }
        if (page.parent == null) addView(page)
        webState.loadFailed = true
        page.setWebError(this, url, error)
    }

    /**
     * With password saving on (key_autopasswordsave), the sign-in a page is left with is offered for
     * saving. The page's script reports it to the bridge as the page is left, with a token that
     * tells the host of that page.
     */
    private fun findLoginForm(view: WebView, host: String?) {
        if (host == null || !SettingsManager.getBoolean("key_autopasswordsave", true)) return
        val token = UUID.randomUUID().toString()
        webState.loginHosts[token] = host
        view.loadJs("${JsManager.mFormFinderJs ?: return}(${JSONObject.quote(token)});")
    }

    /** A site's saved sign-in fills its login form. */
    private fun fillLoginForm(view: WebView, host: String?) {
        if (host == null || !SettingsManager.getBoolean("key_autopasswordsave", true)) return
        val saved = SettingsManager.getWebAccount(host) ?: return
        view.loadJs(JsManager.mFormFillJs)
        view.loadJs("fillLoginForm(${JSONObject.quote(saved.account)}, ${JSONObject.quote(saved.pwd)})")
    }

    /** Load state of the pages of this tab. */
    class WebState {
        var index = 0
        var loadFailed = false
        /** Host and title of the page, for the script bridges and requests, which run off the UI thread. */
        var host: String? = null
        var title: String? = null
        val loadedResource: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val sniffedVideos: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
        /** Hosts of the pages whose login form is watched, by the token that page reports with. */
        val loginHosts: MutableMap<String, String> = Collections.synchronizedMap(mutableMapOf())
    }

    open class KingWC(val web: KingWeb) : WebViewClient() {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            web.dismissPopups()
            web.webState.loadedResource.clear()
            web.webState.sniffedVideos.clear()
            M4SVideoParser.clear()
            web.webState.host = Uri.parse(url).host
            web.webState.title = null
            web.showAddress(url, null)
            view.settings.javaScriptEnabled = KingWebHelper.jsExtendEnableForUserSetting(url)
            view.settings.userAgentString = KingWebHelper.getUA(KingWebHelper.getWebUAFromUserSetting(url))
            web.webState.loadFailed = false
            web.crossPictures.clear()
            web.mBrowserController?.onUrlChanged(url, view.canGoBack(), view.canGoForward())
            JsInjectionManager.injectionJsOnPageStart(view)
        }

        override fun onPageFinished(view: WebView, url: String) {
            JsInjectionManager.injectionJsOnPageFinish(view)
            view.loadJs(JsManager.mVideoJs)
            view.loadJs(JsManager.mCheckNovel)
            web.novelReadManager.filterNovelWebPage(url)
            if (BrowserHelper.isNightMode()) view.loadJs(JsManager.mNightModeJs)
            KingWebHelper.applyProtectEye(view, true)
            if (SharkWebView.videoOnWeb) view.loadJs("setPlayOnWeb()")
            Uri.parse(url).host?.let { host -> doAsync { KingWebHelper.autoBlockUserAd(host, view) } }
            web.mBrowserController?.onUrlChanged(url, view.canGoBack(), view.canGoForward())
            web.mWebViewController.onPageFinished(web.mCurTab)
            if (!web.webState.loadFailed) web.errorPage?.finishLoading(web, true)
            web.findLoginForm(view, Uri.parse(url).host)
            web.fillLoginForm(view, Uri.parse(url).host)
            web.webRefresh.finishRefresh()
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Quick-app jumps are swallowed: the page stays and nothing opens.
            if (KingWebHelper.doQuickAppIntercept(url) == true) return true
            if (url.startsWith("http") || url.startsWith("about:") || url.startsWith("javascript:")) return false
            KingWebHelper.openThreadApp(view.url, url, web)
            return true
        }

        override fun onLoadResource(view: WebView, url: String) {
            doAsync(task = LoadResourceTask(this, url))
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            if (AdBlockManager.blocks(url, web.webState.host)) {
                // An ad found while the ad-block plugin is missing shows its install guide, once a run.
                if (!PluginHelp.pluginIsInstalled(PluginEnum.ADBLOCKER) && KingWebHelper.isFirstShowAdblockPlguinGudie()) {
                    web.post { PluginGuideInstallDialog(web.context, PluginEnum.ADBLOCKER).show() }
                }
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
            if (url.endsWith(".m4s") || url.contains(".m4s?")) {
                M4SVideoParser.parseBiliVideo(url, request, web.webState.title ?: "", web.mBrowserController)
            }
            return KingWebHelper.getVideoWebResResp(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) web.showError(request.url.toString(), error.description.toString())
        }
    }

    private inner class KingChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            JsInjectionManager.injectionJsOnProgressChanged(view)
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            JsInjectionManager.injectionJsOnReceiveTitle(view)
            webState.title = title
            showAddress(view.url, title)
            mBrowserController?.onTitleChanged(title ?: "", view.url ?: "")
            mWebViewController.onTabDataChanged(mCurTab)
        }

        /** A page asks for the location: the user allows or refuses it, for this visit only. */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback?) {
            val activity = context as? BrowserActivity ?: return callback?.invoke(origin, false, false) ?: Unit
            activity.showCommonDialog(null, context.getString(R.string.web_geolocation_prompt, origin),
                context.getString(R.string.web_geolocation_refuse), context.getString(R.string.web_geolocation_allow),
                true, GeoPermissionDialogCallback(callback, origin, false))
        }
    }

    /** Bridge "kingWeb": the page script reports video tags it found. */
    class VideoTagFinder(val web: KingWeb) {
        @JavascriptInterface
        fun toPlay(result: String) {
            val data = GsonHolder.gson?.fromJson(result, WebVideoData::class.java) ?: return
            web.videoCanDownload = !data.videoSrc.startsWith("blob:")
            web.context.runOnUiThread(ShowButtonPlayAction(this@VideoTagFinder, true, data))
        }
    }

    /** Bridge "sharkbrowser": novel list sorting, pages a script opens and the login form a page is left with. */
    class WebJsCallback(val web: KingWeb) {
        @JavascriptInterface
        fun onLoginForm(token: String, account: String, pwd: String) {
            val host = web.webState.loginHosts.remove(token) ?: return
            if (pwd.isNotEmpty()) web.context.runOnUiThread { web.mBrowserController?.onWebAccount(host, account, pwd) }
        }

        @JavascriptInterface
        fun compos(result: String) {
            val sortResult = GsonHolder.gson?.fromJson(result, NovelSortResult::class.java) ?: NovelSortResult()
            web.context.runOnUiThread(NovelComposAction(this@WebJsCallback, sortResult))
        }

        @JavascriptInterface
        fun openNewPage(url: String) {
            web.context.runOnUiThread(OpenNewWebPageAction(this@WebJsCallback, url))
        }
    }

    /** Bridge "pictureMode": the page's pictures, for the picture gallery. */
    class PictureMode(val web: KingWeb) {
        private var pictureFragment: SelectPictureFragment? = null

        @JavascriptInterface
        fun onPictures(result: String) {
            web.pictureInfo = GsonHolder.gson?.fromJson(result, PictureInfo::class.java) ?: return
            val fragmentManager = web.mBrowserController?.getBrowserFragmentManager() ?: return
            web.context.runOnUiThread(EnterPictureModeAction(this@PictureMode, fragmentManager))
        }

        @JavascriptInterface
        fun addPictures(result: String) {
            val more = GsonHolder.gson?.fromJson(result, PictureInfo::class.java) ?: return
            web.context.runOnUiThread(AddMorePicturesAction(this@PictureMode, more))
        }

        companion object {
            fun setPictureFragment(mode: PictureMode, fragment: SelectPictureFragment) {
                mode.pictureFragment = fragment
            }

            fun getPictureFragment(mode: PictureMode) = mode.pictureFragment
        }
    }

    /** Bridge "adBlocker": an element the user marked as an ad. */
    class WebAdBlocker(val web: KingWeb) {
        var adUrl: WebAdBean? = null
            private set

        fun saveAdBean(bean: WebAdBean) {
            bean.domain = web.webState.host
            adUrl = bean
        }

        @JavascriptInterface
        fun markAd(result: String) {
            doAsync(task = BlockAdAction(this, result))
        }
    }

    /** Bridge "bookShelf": a book page asks to put its book on the shelf. */
    class WebAddToBookShelfListener(val web: KingWeb) {
        @JavascriptInterface
        fun addToBookShelf(result: String) {
            doAsync(task = AddToBookShelfAction(this, result))
        }
    }

    companion object {
        fun getWebState(web: KingWeb) = web.webState

        fun getFloatButtonManager(web: KingWeb) = web.floatWindowManager

        fun openNewPage(web: KingWeb, url: String) {
            web.mWebViewController.onOpenNewTab(url)
        }

        fun getCurrentUrl(web: KingWeb) = web.currentUrl

        fun getPictureInfo(web: KingWeb) = web.pictureInfo

        fun getPictureSet(web: KingWeb): Set<String> = web.crossPictures

        /** Pictures the page loads from other sites, offered in picture mode. */
        fun onResourceDecoded(web: KingWeb, url: String) {
            if (url.contains(Regex("\\.(jpe?g|png|gif|webp)", RegexOption.IGNORE_CASE))) web.crossPictures.add(url)
        }

        /** A video file the page loads is offered once in the sniffer prompt. */
        fun onResourceLoaded(web: KingWeb, url: String) {
            if (!KingWebHelper.isVideoLink(url)) return
            val link = KingWebHelper.getRealVideoLink(url)
            if (web.webState.sniffedVideos.add(link)) {
                web.post { (web.context as? BrowserActivity)?.showSnifferDialog(link) }
            }
        }
    }
}
