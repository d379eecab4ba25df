/*
 * Holds the browser's site-level web behaviour in one singleton. It configures each WebView's
 * settings and user agent and answers per-host questions about user agent, JavaScript and ad
 * blocking from a WebSetting map keyed by host. It also runs page actions: eye-protection tinting,
 * hiding user-marked ads, saving an offline archive, picture mode and the prompt before opening
 * another app. The map is loaded from the key_web_setting JSON on a background thread when the
 * object is first used, so lookups made before that load ends fall back to the global settings.
 * Every host lookup first goes through removeHostWwwAndM, so entries must be stored under the
 * stripped host.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.animation.Animator
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.PictureInfo
import com.zendarel.sharkbrowser.data.WebSetting
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.data.emus.ProtectEyeEmum
import com.zendarel.sharkbrowser.data.emus.WebUA
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.db.dao.WebAdBeanDao
import com.zendarel.sharkbrowser.dialog.OfflineWebPageDialog
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract
import com.zendarel.sharkbrowser.ext.changeViewAlphaWithAnim
import com.zendarel.sharkbrowser.ext.getQueryParam
import com.zendarel.sharkbrowser.ext.hideViewOnXWithAnim
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.ext.showViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.subString
import com.zendarel.sharkbrowser.manager.BlockedUrlChecker
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserTabManager
import com.zendarel.sharkbrowser.module.picturemode.SelectPictureFragment
import com.calsavik.base.GAManager
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logTagged
import com.zendarel.sharkbrowser.db.dbQuery
import com.zendarel.sharkbrowser.db.dbSave
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.io.File
import java.net.URL
import java.net.URLDecoder
import java.util.LinkedHashMap
import java.util.LinkedList

object KingWebHelper{

    /**
     * Counts calls to isFirstShowAdblockPlguinGudie and is never reset. Only the first call in the
     * process sees zero.
     */
    private var callCount = 0

    //是否自动屏蔽用户广告
    var isAutoBlockWebAd: Boolean = SettingsManager.isAdBlockEnabled()

    //是否屏蔽页面弹出广告
    var isBlockInvasiveAd = SettingsManager.getBoolean("blockWebInvasiveAd", true)

    //是否显示网页标题状态栏
    var showTitleAddressBar = SettingsManager.getBoolean("key_web_address_bar_show_title", true)

    @Volatile
    private var webSettingMap: MutableMap<String, WebSetting> = LinkedHashMap()

    /**
     * Built with no looper argument, so it binds to the looper of the thread that first
     * initialises this object. saveWebArchive posts its delayed check here.
     */
    private val handler = Handler()

    /**
     * Indexes ProtectEyeEmum by the stored ordinal, with 0 as the default. setProtectEyeMode
     * writes the ordinal back, so stored and in-memory values match.
     */
    private var protectEyeMode = ProtectEyeEmum.values()[SettingsManager.getInt("key_cur_protect_eye", 0)]

    /** The eye-protection colour mode, kept for later launches as the protect-eye dialog keeps it. */
    fun setProtectEyeMode(mode: ProtectEyeEmum) {
        protectEyeMode = mode
        SettingsManager.put("key_cur_protect_eye", mode.ordinal)
    }

    /** Tints the page in the chosen eye-protection colours; at page finish DEFAULT leaves the page's own. */
    fun applyProtectEye(webView: WebView?, pageFinished: Boolean = false) {
        // DEFAULT is skipped only at page finish. A call with pageFinished false still writes
        // DEFAULT's colours into the page.
        if (pageFinished && protectEyeMode == ProtectEyeEmum.DEFAULT) return
        webView?.loadJs("document.body.style.backgroundColor='${protectEyeMode.bgColor}';document.body.style.color='${protectEyeMode.textColor}';")
    }

    /**
     * Holds the schemes whose "blocked" hint has timed out and slid away. openThreadApp shows no
     * further hint for these in this process.
     */
    private val threadAppOpenSchemes = LinkedList<String>()

    /**
     * Starts loading the per-site map as soon as the object is first touched.
     */
    init {
        initOnAsync()
    }

    /**
     * Turns a stored user-agent choice into the string given to the WebView. The Android choice
     * gives an empty string, which setUserAgentString treats as the system default. The three
     * named choices give fixed agents, and any other value is returned unchanged.
     */
    fun getUA(uaType: String): String {
        var ua = ""
        when (uaType) {
            WebUA.Android.showName -> {
                ua = ""
            }
            WebUA.iPhone.showName -> {
                ua =
                        "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A403 Safari/8536.25"
            }
            WebUA.iPad.showName -> {
                ua =
                        "Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B334b Safari/531.21.10"
            }
            WebUA.PC.showName -> {
                ua =
                        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36"
            }
            // The identifier stored in the settings is the agent itself.
            else -> ua = uaType
        }
        return ua
    }

    fun getWebUAFromUserSetting(webUrl: String?): String {
        if (webUrl.isNullOrEmpty() || !webUrl.startsWith("http")) {
            return SettingsManager.getUserAgent()
        }
        val host = URL(webUrl).host ?: return SettingsManager.getUserAgent()
        val key = removeHostWwwAndM(host)
        return webSettingMap[key]?.ua.let {
            if (it.isNullOrEmpty()) {
                SettingsManager.getUserAgent()
            } else {
                it
            }
        }.let {
            if (it.isEmpty()) {
                WebUA.Android.showName
            } else it
        }
    }

    /**
     * Returns true unless the host has a saved WebSetting whose jsEnable is false. Null, empty,
     * about:blank and non-http URLs all return true.
     */
    fun jsExtendEnableForUserSetting(webUrl: String?): Boolean {
        if (webUrl.isNullOrEmpty() || webUrl == "about:blank" || !webUrl.startsWith("http")) {
            return true
        }
        val host = URL(webUrl).host
                ?: return true
        val key = removeHostWwwAndM(host)
        return if (webSettingMap.keys.contains(key)) {
            webSettingMap[key]?.jsEnable ?: true
        } else {
            true
        }
    }

    fun removeHostWwwAndM(host: String): String {
        return if (host.startsWith("m."))
            host.substring(2, host.length)
        else if (host.startsWith("www."))
            host.substring(4, host.length)
        else host
    }

    /**
     * Detects searches on four mobile search hosts by a regex on the URL and reads the term from
     * that host's query parameter. It then sends a GA event whose label is the site name in
     * brackets followed by the decoded term. No pattern match means no event.
     */
    fun statisticalUrlInfo(url: String) {
        var queryWord: String? = ""
        var searchSite = ""
        when {
            Regex(".*m.baidu.com/from=+.*?word=").containsMatchIn(url) -> {
                queryWord = getQueryParam(url, "word")
                searchSite = "百度"
            }
            Regex(".*m.so.com/s\\?q=").containsMatchIn(url) -> {
                queryWord = getQueryParam(url, "q")
                searchSite = "360"
            }
            Regex(".*m.sm.cn/s\\?q=").containsMatchIn(url) -> {
                queryWord = getQueryParam(url, "q")
                searchSite = "神马"
            }
            Regex(".*wap.sogou.com/web/searchList.jsp").containsMatchIn(url) -> {
                queryWord = getQueryParam(url, "keyword")
                searchSite = "搜狗"
            }
        }

        // getQueryParam may return null, and isNullOrEmpty covers that. URLDecoder turns + into a
        // space and decodes %XX escapes as UTF-8.
        if (!queryWord.isNullOrEmpty() && searchSite.isNotEmpty()) {
            GAManager.Builder().setCategory("搜索-新").setAction("网页内搜索")
                .setLabel("($searchSite)${URLDecoder.decode(queryWord, "utf-8")}").submit()
        }

    }

    /**
     * Answers requests whose URL contains one of two markers with bundled assets: a PNG for the
     * first marker, an HTML page for the second. Any other URL returns null.
     */
    fun getVideoWebResResp(url: String): WebResourceResponse? {
        return if (url.contains("zjzy2019001")) {
            WebResourceResponse(
                "image/png",
                "utf-8", SharkApp.instance.assets.open("icon_player_play.png")
            )
        } else if (url.contains("zjzyIframe")) {
            WebResourceResponse("text/html", "utf-8", SharkApp.instance.assets.open("fingertip.html"))
        } else null
    }

    /**
     * Calls a URL a video link when it contains .mp4, .m3u8 or .f4v. Exceptions are data:text/html
     * URLs and URLs where the text after the last such extension starts with '.', '&' or '%'. The
     * checks run f4v, mp4, then m3u8, so the last extension present sets chars. Example: a.mp4?x=1
     * gives chars ?x=1 and returns true, while a.mp4.jpg gives .jpg and returns false.
     */
    fun isVideoLink(url: String): Boolean {
        var chars = ""
        var behindChars = ""
        if (url.contains(".f4v")) {
            chars = url.substring(url.lastIndexOf(".f4v") + 4, url.length)
            behindChars = url.substring(url.lastIndexOf("f4v") + 3, url.length)
        }
        if (url.contains(".mp4")) {
            // behindChars is cut after the extension without its dot. So in a.mp4/mp4.html it
            // starts at .html and the URL is rejected, although chars is /mp4.html.
            chars = url.substring(url.lastIndexOf(".mp4") + 4, url.length)
            behindChars = url.substring(url.lastIndexOf("mp4") + 3, url.length)
        }
        if (url.contains(".m3u8")) {
            chars = url.substring(url.lastIndexOf(".m3u8") + 5, url.length)
            behindChars = url.substring(url.lastIndexOf("m3u8") + 4, url.length)
        }
        val notMpFormat =
            chars.startsWith(".") || chars.startsWith("&") || chars.startsWith("%") || behindChars.startsWith(
                "."
            )
        if (url.startsWith("data:text/html") || notMpFormat) {
            return false
        }
        return if ((url.contains(".mp4", ignoreCase = true) || url.contains(
                ".m3u8",
                ignoreCase = true
            ) || url.contains(".f4v", ignoreCase = true))
        ) {
            logTagged("onCrossDomainVideo", "url:$url")
            true
        } else false
    }

    /**
     * When the URL embeds =http, subString is given the index just past that first '=', so the
     * embedded link is returned. URLs without =http come back unchanged and nothing is decoded.
     */
    fun getRealVideoLink(url: String): String {
        if (url.contains("=http")) {
            return subString(url, url.indexOf("=http") + 1)
        }
        return url
    }

    /**
     * Passes BlockedUrlChecker's nullable answer straight through.
     */
    fun doQuickAppIntercept(url: String): Boolean? {
        return BlockedUrlChecker.isBlockedUrl(url)
    }

    /**
     * Sets up a WebView for browsing. JavaScript, DOM storage and the database are on, and zoom
     * works by gesture with no on-screen controls. It enables a wide viewport, multiple windows
     * and media playback without a gesture, and sets mixed content to compatibility mode. File
     * URLs are denied file and universal access. Images are blocked in no-image mode. Cache mode
     * and user agent come from settings and the URL's host.
     */
    fun initWebSetting(mWebView: WebView, webUrl: String? = "") {
        val webSettings = mWebView.settings

        mWebView.isLongClickable = true
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        webSettings.setSupportZoom(true)
        webSettings.displayZoomControls = false
        webSettings.builtInZoomControls = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.cacheMode = getCacheMode(mWebView)
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH) //提高渲染的优先级
        webSettings.blockNetworkImage = SettingsManager.isNoImageMode()
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.javaScriptCanOpenWindowsAutomatically = true //设置js可以自动打开窗口
        webSettings.setSupportMultipleWindows(true) //支持多窗口
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //(JELLY_BEAN_MR1)设置WebView是否需要用户手势来播放媒体,默认是true,需要手势
            webSettings.mediaPlaybackRequiresUserGesture = false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // Resolves the site or global choice first, then maps it to an agent string. The Android
        // choice maps to an empty string, which keeps the WebView's own agent.
        webSettings.setUserAgentString(getUA(getWebUAFromUserSetting(webUrl)))

        // This later assignment takes effect, so pages use NORMAL layout.
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        webSettings.allowFileAccessFromFileURLs = false
        //背景色
        val background = mWebView.background
        // Makes the WebView's background drawable fully transparent. Nothing happens when the view
        // has no background.
        background?.alpha = 0
    }

    fun isFirstShowAdblockPlguinGudie(): Boolean {
        // The counter is incremented after the comparison, so only the first call returns true.
        // The count lives in memory, so each launch gets one true.
        return callCount++ == 0
    }

    private fun getCacheMode(view: WebView): Int {
        // Chooses LOAD_NO_CACHE when BrowserTabManager says caching should be off, and
        // LOAD_DEFAULT otherwise.
        return if (BrowserTabManager.shouldDisableCache()) WebSettings.LOAD_NO_CACHE
        else WebSettings.LOAD_DEFAULT
    }

    /**
     * Returns true unless the host's saved WebSetting has adBlock false. about:blank does not
     * start with http, so it also gets true.
     */
    fun adBlockEnableForUserSetting(webUrl: String?): Boolean {
        if (webUrl.isNullOrEmpty() || !webUrl.startsWith("http")) {
            return true
        }
        val host = URL(webUrl).host ?: return true
        val key = removeHostWwwAndM(host)
        return if (webSettingMap.keys.contains(key)) {
            webSettingMap[key]?.adBlock ?: true
        } else {
            true
        }
    }

    @Deprecated("该方法导致百度页面跳转后的页面不能正常前进后退")
    fun gobackRedictPage(nextWebView: SharkWebView, backList: WebBackForwardList) {
        val newBackList = nextWebView.copyBackForwardList()
        val lastIndex = newBackList.size - 1
        if (lastIndex >= 0) {
            val lastItem = newBackList.getItemAtIndex(lastIndex)
            val lastBackUrl = lastItem.url
            val isRedictPage = lastBackUrl?.contains("bd_page_type=1")!!
            if (isRedictPage || lastBackUrl == backList.currentItem?.url) {
                nextWebView.goBack()
            }
        }
    }

    fun isNextUrlBdRedictPage(currentBackList: WebBackForwardList): Boolean {
        // Returns true when there are at least two entries, the current one is second to last, and
        // the last entry's original URL carries bd_page_type=1. Example: size 3, currentIndex 1,
        // item 2 marked gives true.
        if (currentBackList.size > 1) {
            val lastWebHistoryItem = currentBackList.getItemAtIndex(currentBackList.size - 1)
            if (currentBackList.currentIndex + 1 == currentBackList.size - 1 && lastWebHistoryItem.originalUrl.contains(
                    "bd_page_type=1"
                )
            ) {
                return true
            }
        }
        return false
    }

    //转义后放入JS单引号字符串
    private fun escapeJs(value: String?): String? {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled. A null stays null, and string interpolation then passes the text null into
        // the script.
        return value?.replace("\\", "\\\\")?.replace("'", "\\'")
            ?.replace("\n", "\\n")?.replace("\r", "\\r")
    }

    /**
     * Queries the user-marked ad records for this domain on the calling thread. For each record it
     * posts a call to the page's autoBlockUserAd function to the UI thread, passing tid, tag, src,
     * href and cotent as quoted strings. A missing session, DAO or match does nothing.
     */
    fun autoBlockUserAd(domain: String, view: WebView?) {
        val webAdBeanList = DBManager.daoSession?.webAdBeanDao?.dbQuery()
            ?.where(WebAdBeanDao.Properties.Domain.eq(domain))?.list()
        if (!webAdBeanList.isNullOrEmpty()) {
            val size = webAdBeanList.size
            (0 until size).forEach {
                val tid = escapeJs(webAdBeanList[it].tid)
                val tag = escapeJs(webAdBeanList[it].tag)
                val src = escapeJs(webAdBeanList[it].src)
                val href = escapeJs(webAdBeanList[it].href)
                val cotent = escapeJs(webAdBeanList[it].cotent)
                if (view != null) {
                    view.context?.runOnUiThread {
                        view.loadJs("autoBlockUserAd('$tid','$tag','$src','$href','$cotent')")
                    }
                }
            }
        }
    }

    /**
     * Saves the page as an .mht file in the OTHER group's folder. The file is named after the
     * title with / and \ turned into _, so a/b becomes a_b.mht; an empty title uses a nanoTime
     * string. After a delay it records the file as a finished download and shows the offline-page
     * dialog.
     */
    fun saveWebArchive(webView: WebView?, activity: Activity) {
        if (webView != null) {
            var title = webView.title ?: ""
            if (title.isEmpty()) {
                title = System.nanoTime().toString()
            }
            val fileName = "${title.replace('/', '_').replace('\\', '_')}.mht"
            val file = File(FileManager.getGroupPath(FileGroup.OTHER), fileName)
            webView.saveWebArchive(file.absolutePath)
            showToast(SharkApp.instance, "正在保存中...")
            handler.postDelayed({
                // The file is looked for only once, after 888 ms. If it is not there yet, nothing
                // is recorded and no dialog appears.
                if (!file.exists()) return@postDelayed
                Thread {
                    val downloadFileBeanDao =
                        DBManager.daoSession?.downloadFileBeanDao ?: return@Thread
                    val localDownloadFileBeanList =
                        downloadFileBeanDao.dbQuery()
                            .where(
                                DownloadFileBeanDao.Properties.DownloadName.eq(title)
                            )
                            .build()
                            .list()
                    // A record with the same downloadName is reused and overwritten. Saving the
                    // same title again therefore updates one row instead of adding another.
                    val downloadFileBean = localDownloadFileBeanList.firstOrNull()
                        ?: DownloadFileBean()
                    downloadFileBean.url = "file://${file.absolutePath}"
                    downloadFileBean.downloadName = title
                    downloadFileBean.localPath = file.absolutePath
                    downloadFileBean.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                    downloadFileBean.fileGroup = FileGroup.DOWNLOAD.name
                    // nanoTime is a monotonic counter, not epoch time; createTime holds wall-clock
                    // milliseconds as text.
                    downloadFileBean.createDateTimeStamp = System.nanoTime()
                    downloadFileBean.createTime = System.currentTimeMillis().toString()
                    downloadFileBean.isSee = 1
                    downloadFileBean.totalSize = file.length()
                    downloadFileBeanDao.dbSave(downloadFileBean)
                }.start()
                // The dialog is shown right away on the handler's thread, while the database write
                // may still be running.
                val  mDialog = OfflineWebPageDialog(activity)
                mDialog.show()

            }, 888L)
        }
    }

    /**
     * Draws the whole web container into a bitmap shown in the cover image so the page look is
     * frozen, then opens the picture-selection fragment and hands it to callBack. It returns early
     * without a fragment manager or picture info.
     */
    fun enterPictureMode(
        curUrl: String?,
        kingWeb: KingWeb,
        fragmentManager: FragmentManager?,
        mPictureInfo: PictureInfo?,
        crosPictures: Set<String>,
        callBack: (fragment: SelectPictureFragment) -> Unit
    ) {
        fragmentManager ?: return
        mPictureInfo ?: return
        // The bitmap matches the container's size. createBitmap throws when width or height is
        // zero, as before layout.
        val bitmap = Bitmap.createBitmap(
            kingWeb.width, kingWeb.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        kingWeb.curWebView.invalidate()
        kingWeb.draw(canvas)
        kingWeb.findViewById<ImageView>(R.id.cover).setImageBitmap(bitmap)
        kingWeb.findViewById<ImageView>(R.id.cover).visibility = View.VISIBLE
        // For URLs containing that keyword, the fragment opens only after the asynchronous iframe
        // check, so callBack runs later than in the else branch. Only when iframes exist and
        // crosPictures is non-empty does it get a PictureInfo built from the current image and
        // crosPictures.
        if (curUrl != null && curUrl.contains("baidu")) {
            //如果是百度
            kingWeb.curWebView.hasIframe {
                if (crosPictures.isNotEmpty() && it) {
                    val trustPictureInfo = PictureInfo(mPictureInfo.curImg, crosPictures.toList())
                    SelectPictureFragment.show(fragmentManager, trustPictureInfo, kingWeb)
                        .apply(callBack)
                } else {
                    SelectPictureFragment.show(fragmentManager, mPictureInfo, kingWeb)
                        .apply(callBack)
                }
            }
        } else {
            val selectPictureFragment =
                SelectPictureFragment.show(fragmentManager, mPictureInfo, kingWeb)
            callBack(selectPictureFragment)
        }

    }

    /**
     * evaluateJavascript returns the count as a JSON string such as "2" on the UI thread. Anything
     * that does not parse as an integer counts as 0. Below KitKat the answer is false at once.
     */
    private fun WebView.hasIframe(callback: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript("document.getElementsByTagName(\"iframe\").length", object :
                ValueCallback<String> {
                override fun onReceiveValue(s: String) {
                    if ((s.toIntOrNull() ?: 0) > 0) {
                        callback(true)
                    } else {
                        callback(false)
                    }
                }

            })
        } else {
            callback(false)
        }
    }

    fun openThreadApp(url: String?, schemeLink: String, kingWeb: KingWeb) {
        if (url == null) return
        val callScheme =
            if (schemeLink.contains("://")) {
                schemeLink.substring(0, schemeLink.indexOf("://"))
            } else {
                if (schemeLink.length > 7) {
                    schemeLink.substring(0, 6)
                } else schemeLink
            }
        // Links containing this keyword get no dialog and no hint.
        if(schemeLink.contains("baidu"))
          return
        if (SettingsManager.shouldAskOpenApp(callScheme)) {
            val dialog = Dialog(kingWeb.context, R.style.commonDialog)
            dialog.setContentView(R.layout.view_open_thread_app)
            dialog.window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
            // The dialog names the requester by host for http URLs. Other URLs longer than ten
            // characters are cut to their first nine.
            val tag = if (url.startsWith("http")) {
                URL(url).host
            } else {
                if (url.length > 10) {
                    url.substring(0, 9)
                } else {
                    url
                }
            }
            dialog.findViewById<TextView>(R.id.openThreadAppText)
                .setText(tag + "想启动第三方应用：" + callScheme)
            dialog.findViewById<TextView>(R.id.allowOpen).setOnClickListener {
                try {
                    dialog.dismiss()
                    val intent = Intent("android.intent.action.VIEW", Uri.parse(schemeLink))
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    // Starts from the current activity, not the dialog's context. Any exception,
                    // such as no app handling the link, is swallowed.
                    SharkApp.currentActivity()?.startActivity(intent)
                } catch (_: Exception) {
                }
            }
            dialog.findViewById<TextView>(R.id.notAllowOpen).setOnClickListener {
                SettingsManager.blockOpenApp(callScheme)
                dialog.dismiss()
            }
            dialog.show()
        } else {
            // No new hint is shown for a scheme whose earlier hint already timed out.
            if (threadAppOpenSchemes.contains(callScheme)) return
            val openThreadAppHintView =
                View.inflate(kingWeb.context, R.layout.view_open_thread_app_allow, null)
            openThreadAppHintView.findViewById<TextView>(R.id.openThreadAppText)
                .setText("已阻止打开 $callScheme")
            openThreadAppHintView.findViewById<TextView>(R.id.allowOpen).setOnClickListener {

                try {
                    val intent = Intent("android.intent.action.VIEW", Uri.parse(schemeLink))
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    kingWeb.context.startActivity(intent)
                } catch (_: Exception) {
                } finally {
                    // The hint is removed whether or not the launch worked. The five-second check
                    // then finds no parent and returns, so the scheme is not added to
                    // threadAppOpenSchemes.
                    kingWeb.removeView(openThreadAppHintView)
                }

            }
            // Starts invisible. post defers the fade-in and slide until after the addView below
            // has run.
            openThreadAppHintView.alpha = 0f
            openThreadAppHintView.post {
                openThreadAppHintView.changeViewAlphaWithAnim(0f, 1f, 200)
                openThreadAppHintView.showViewOnYWithAnim(550)
            }
            openThreadAppHintView.postDelayed({
                // Skips the slide-out if the user already opened the app from the hint.
                if (openThreadAppHintView.parent == null) return@postDelayed
                openThreadAppHintView.hideViewOnXWithAnim(animListener = object : AnimatorListenerAbsTract() {
                    override fun onAnimationEnd(animation: Animator) {
                        kingWeb.removeView(openThreadAppHintView)
                        threadAppOpenSchemes.add(callScheme)
                    }
                })
            }, 5000)
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.BOTTOM
            kingWeb.addView(openThreadAppHintView, params)
        }

    }

    fun initOnAsync() {
        // Reloads the whole map on a background thread and swaps the reference in one assignment.
        // Readers see the old map until it finishes.
        doAsync {
            webSettingMap = loadWebSettings()
        }
    }

    /**
     * Parses the key_web_setting JSON into a map keyed by host. If Gson is absent or parsing
     * yields null, an empty map is returned.
     */
    private fun loadWebSettings(): MutableMap<String, WebSetting> {
        val webSettingJson = SettingsManager.getString("key_web_setting")
        val settingType = object : TypeToken<Map<String, WebSetting>>() {}.type
        return GsonHolder.gson?.fromJson<MutableMap<String, WebSetting>>(webSettingJson, settingType)
            ?: mutableMapOf()
    }

    /** The ad white list: the sites whose ads 网站设置 lets through, kept in key_web_setting. */
    fun adBlockWhiteList(): List<String> = loadWebSettings().filterValues { !it.adBlock }.keys.toList()

    /** Takes [host] off the ad white list, so its ads are blocked again. */
    fun removeFromAdBlockWhiteList(host: String) {
        // Edits a freshly parsed copy, writes it back as JSON, then swaps it in as the in-memory
        // map so storage and lookups agree. A host with no entry leaves the contents unchanged,
        // but the map is still written.
        val map = loadWebSettings()
        map[host]?.adBlock = true
        GsonHolder.gson?.toJson(map)?.let { SettingsManager.put("key_web_setting", it) }
        webSettingMap = map
    }
}
