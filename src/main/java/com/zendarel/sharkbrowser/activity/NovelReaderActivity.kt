/*
 * Shows a web novel in a paged reader and fills it chapter by chapter by loading chapter pages in
 * an offscreen WebView, not in the visible layout. initData takes the start URL, a custom script
 * and a database id from the intent, then requestCurrent loads the page. When the page finishes,
 * the script is injected and getNovelData(getType) is called. The result comes back as JSON
 * through ReaderFinder.onNovelData, which inserts the chapter into the PageLoader, updates the
 * edge and failure flags, and 300 ms later runs preLoad to fetch the neighbouring chapter. The
 * flags isPreLoad, isFirstDataLoaded, isLastDataLoaded, isLoadingData and currentLoadFail are
 * shared by the WebView callbacks, the request methods and the page-turn callbacks.
 */
package com.zendarel.sharkbrowser.activity

import android.animation.Animator
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.NovelBean
import com.zendarel.sharkbrowser.event.ToUrlEvent
import com.zendarel.sharkbrowser.ext.changeViewAlphaWithAnim
import com.zendarel.sharkbrowser.ext.hideViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.ext.showViewOnYWithAnim
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.widget.FloatLoadingDialog
import com.zendarel.sharkbrowser.widget.ReaderSettingDialog
import com.calsavik.base.GAManager
import com.calsavik.base.util.RxBus

import net.telsario.novelreader.factory.ChapterData
import net.telsario.novelreader.factory.PageLoader
import net.telsario.novelreader.prefs.ReaderPrefs
import net.telsario.novelreader.widget.PageView

import com.zendarel.sharkbrowser.db.DaoHelper

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.min

/**
 * Listens to its own views through onClick, and to page taps and swipes through the PageView touch
 * listener set up in initView.
 */
class NovelReaderActivity : BaseActivity(), View.OnClickListener {

    //来自电量变化与时间变化的广播接收器
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    /**
     * Taken from the PageView in onCreate; every use is null-safe, so calls made before then do
     * nothing.
     */
    private var loader: PageLoader? = null // 阅读器
    private var url: String? = null // 当前阅读网址
    private var js: String? = null // 当前自定义脚本
    /**
     * -1 means the book has no bookshelf entry, and the bookshelf button then offers to add it;
     * any other value sends the user straight to the shelf.
     */
    private var localId: Long = -1 // 阅读书籍在数据库中的id

    //for UI interaction
    private var settingDialog: ReaderSettingDialog? = null
    private var loadingDialog: FloatLoadingDialog? = null
    private var commonDialog: CommonDialog? = null
    //for loading data
    private var webView: WebView? = null // 开启一个离屏webView加载解析数据
    /**
     * Set when a chapter arrives with an empty preUrl; after that requestPrevious returns early
     * and prePage refuses to turn past the first page.
     */
    private var isFirstDataLoaded: Boolean = false //是否已经读到小说开头
    /**
     * Set when a chapter arrives with an empty nextUrl; after that requestNext returns early and
     * nextPage refuses to turn past the last page.
     */
    private var isLastDataLoaded: Boolean = false //是否已经读到小说最新章节
    /**
     * True from onPageStarted to onPageFinished; all three request methods return early while it
     * is set, so a new load cannot replace a page that is still loading.
     */
    private var isPreLoad: Boolean = false //是否正在预加载
    /**
     * Set when a following chapter returns parseError "1"; while true, preLoad no longer calls
     * requestNext.
     */
    private var isLoadingData: Boolean = false
    private var loadToNeedPermissionChapter: Boolean = false
    // 解析和加载失败的章节数据
    private var noneDataChapterBean: ChapterData? = null
    // 章节加载失败标志
    private var currentLoadFail: Boolean = false

    /**
     * Read when onPageFinished builds the getNovelData call, so it must be set before
     * requestDataByUrl; onNovelData branches on the JSON "type" field using the same three values.
     */
    private var getType: Int = 0 // -1:加载上一章 0:加载当前 1:加载下一章
    /**
     * Trimmed title of the last finished page; when the book is added to the shelf, the book name
     * is cut from it.
     */
    private var webTitle: String = ""

    /**
     * Loads the page before the first chapter the loader holds, taken from that chapter's preLink;
     * nothing is requested when the list is empty, and a null preLink is dropped inside
     * requestDataByUrl.
     */
    private fun requestPrevious() {
        if (isPreLoad) return
        if (isFirstDataLoaded) return
        getType = -1
        val firstChapterUrl =
            loader?.getChapterList()?.takeIf { it.isNotEmpty() }?.first()?.preLink ?: return
        requestDataByUrl(firstChapterUrl)
    }

    /**
     * Creates the dialog on first use and reuses the same instance for every later call.
     */
    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = FloatLoadingDialog(this)
        }
        loadingDialog?.show()
    }

    /**
     * Opened with cancelAble false. Confirming posts the failed chapter's url as a ToUrlEvent,
     * returns RESULT_OK with the original intent and closes the reader.
     */
    private fun showNovelNeedPermissionDialog() {
        noneDataChapterBean?.let {
            showCommonDialog(
                getString(R.string.novelNeedPermissionPrompt),
                getString(R.string.iKnow),
                getString(R.string.toWebsite),
                false,
                object : CommonDialog.BtnClickCallback {
                    override fun onCancelBtnClick(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onConfirmBtnClick(dialog: Dialog) {
                        dialog.dismiss()
                        RxBus.post(ToUrlEvent(it.url))
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            )
        }
    }

    /**
     * Created lazily once; every call passes the current background colour and the stored theme
     * index.
     */
    private fun showSettingDialog() {
        if (settingDialog == null) settingDialog = ReaderSettingDialog(this)
        settingDialog?.showDialog(getReaderThemeColor(), ReaderPrefs.getReaderTheme(SharkApp.instance))
    }

    /**
     * Recolours both tool boxes and the dividers on every call, because the theme or night mode
     * may have changed since the menu was last shown. Only the bottom box is shown or hidden. It
     * becomes VISIBLE when the slide-in starts and GONE only when the slide-out ends, so a second
     * call within the 300 ms of a hide still takes the hide branch.
     */
    private fun toggleMenu() {
        findViewById<LinearLayout>(R.id.topToolBox).setBackgroundColor(getReaderThemeColor())
        findViewById<LinearLayout>(R.id.btmToolBox).setBackgroundColor(getReaderThemeColor())
        initNightBtn()
        if (ReaderPrefs.isNightMode(SharkApp.instance)) {
            findViewById<View>(R.id.divider_3).setBackgroundColor(Color.parseColor("#4A5257"))
            findViewById<View>(R.id.divider_4).setBackgroundColor(Color.parseColor("#4A5257"))
        } else {
            findViewById<View>(R.id.divider_3).setBackgroundColor(Color.parseColor("#DADADA"))
            findViewById<View>(R.id.divider_4).setBackgroundColor(Color.parseColor("#DADADA"))
        }
        if (findViewById<LinearLayout>(R.id.btmToolBox).visibility == View.GONE) {
            findViewById<LinearLayout>(R.id.btmToolBox).showViewOnYWithAnim(
                300,
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        findViewById<LinearLayout>(R.id.btmToolBox).visibility = View.VISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
        } else {
            findViewById<LinearLayout>(R.id.btmToolBox).hideViewOnYWithAnim(
                300,
                object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<LinearLayout>(R.id.btmToolBox).visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {}
                }
            )
        }
    }

    /**
     * 将接受者解绑
     */
    private fun unRegisterReceiver() {
        unregisterReceiver(receiver)
    }

    /**
     * Night mode wins over the theme. Otherwise themes 1 to 5 map to reader_bg_1 to reader_bg_5,
     * and any other value keeps the reader_bg_3 default; for example, theme 0 gives reader_bg_3.
     */
    private fun getReaderThemeColor(): Int {
        var color: Int = ContextCompat.getColor(this, R.color.reader_bg_3)
        if (ReaderPrefs.isNightMode(SharkApp.instance)) {
            color = ContextCompat.getColor(this, R.color.reader_bg_night)
        } else {
            when (ReaderPrefs.getReaderTheme(SharkApp.instance)) {
                1 -> color = ContextCompat.getColor(this, R.color.reader_bg_1)
                2 -> color = ContextCompat.getColor(this, R.color.reader_bg_2)
                3 -> color = ContextCompat.getColor(this, R.color.reader_bg_3)
                4 -> color = ContextCompat.getColor(this, R.color.reader_bg_4)
                5 -> color = ContextCompat.getColor(this, R.color.reader_bg_5)
            }
        }
        return color
    }

    /**
     * Without extras or without a "url" extra, no chapter is requested and the reader stays empty;
     * localId falls back to -1.
     */
    private fun initData() {
        intent?.extras?.run {
            url = getString("url")
            js = getString("js")
            localId = getLong("localId", -1)
            url?.run { requestCurrent(this) }
        }
    }

    /**
     * Swaps the night button's top icon and text colour to match ReaderPrefs. setBounds is needed
     * because setCompoundDrawables draws a drawable at its own bounds, which are empty unless set.
     */
    private fun initNightBtn() {
        if (ReaderPrefs.isNightMode(SharkApp.instance)) {
            ContextCompat.getDrawable(this, R.drawable.icon_novel_night_pressed)!!.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                findViewById<TextView>(R.id.nightBtn).setCompoundDrawables(null, this, null, null)
                findViewById<TextView>(R.id.nightBtn).setTextColor(Color.parseColor("#66464a59"))
            }
        } else {
            ContextCompat.getDrawable(this, R.drawable.novel_tool_night)!!.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                findViewById<TextView>(R.id.nightBtn).setCompoundDrawables(null, this, null, null)
                findViewById<TextView>(R.id.nightBtn).setTextColor(ContextCompat.getColor(this@NovelReaderActivity, R.color.textcolor_common_gray))
            }
        }
    }

    /**
     * Must run before initData, since it creates the WebView that requestDataByUrl loads into.
     */
    private fun initView() {
        findViewById<TextView>(R.id.loadingText).text =
            getString(R.string.pleaseWaitWhenDataLoading)
        findViewById<ImageButton>(R.id.loadingBackBtn).setOnClickListener(this)
        findViewById<ImageView>(R.id.guideView).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.loaderView).setBackgroundColor(getReaderThemeColor())
        if (ReaderPrefs.isNightMode(SharkApp.instance)) {
            findViewById<View>(R.id.divider_5).setBackgroundColor(Color.parseColor("#4A5257"))
        } else {
            findViewById<View>(R.id.divider_5).setBackgroundColor(Color.parseColor("#DADADA"))
        }
        findViewById<ImageButton>(R.id.backBtn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.exitReaderModeBtn).setOnClickListener(this)
        findViewById<TextView>(R.id.previousChapterBtn).setOnClickListener(this)
        findViewById<TextView>(R.id.nextChapterBtn).setOnClickListener(this)
        findViewById<TextView>(R.id.menuBtnCategory).setOnClickListener(this)
        findViewById<TextView>(R.id.menuBtnSetting).setOnClickListener(this)
        findViewById<TextView>(R.id.nightBtn).setOnClickListener(this)
        findViewById<TextView>(R.id.bookShelfBtn).setOnClickListener(this)
        initNightBtn()
        // While the bottom menu is open, a touch only closes it and both page turns return false,
        // so no page is turned under the menu.
        findViewById<PageView>(R.id.pageView).setTouchListener(object : PageView.TouchListener {
            override fun cancel() {

            }

            override fun onTouch(): Boolean {
                if (findViewById<LinearLayout>(R.id.btmToolBox).visibility == View.VISIBLE) {
                    toggleMenu()
                }
                return true
            }

            override fun center() {
                if (findViewById<LinearLayout>(R.id.btmToolBox).visibility == View.GONE) {
                    toggleMenu()
                }
            }

            override fun prePage(): Boolean {
                if (findViewById<LinearLayout>(R.id.btmToolBox).visibility == View.VISIBLE) return false
                loader?.run {
                    // Refuses to go back only when the loader is on its first page and the book's
                    // first chapter is known to be loaded; otherwise the page view may turn, and
                    // the loader handles the chapter boundary.
                    if (mIsFirstPage && isFirstDataLoaded) {
                        val pageTip = getString(R.string.isFirstPageAlready)
                        showToast(pageTip)
                        return false
                    }
                    return true
                } ?: return true
            }

            override fun nextPage(): Boolean {
                if (findViewById<LinearLayout>(R.id.btmToolBox).visibility == View.VISIBLE) return false
                loader?.run {
                    if (mIsLastPage && isLastDataLoaded) {
                        val pageTip = getString(R.string.isLastPageAlready)
                        showToast(pageTip)
                        return false
                    }
                    return true
                } ?: return true
            }

            override fun startPullDown(progress: Float) {

            }

            override fun stopPullDown(isNext: Boolean) {

            }
        })

        // Created once and never attached to the layout. JavaScript is enabled because the chapter
        // data is extracted by script, and ReaderFinder is exposed to that script under the name
        // "reader".
        if (webView == null) {
            webView = WebView(this)
            webView!!.resumeTimers()
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.domStorageEnabled = true
            webView!!.addJavascriptInterface(ReaderFinder(), "reader")
            webView!!.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    isPreLoad = true
                }

                // The custom script is injected first, so getNovelData must be defined by it.
                // getType is read at this moment, not when the load was requested.
                override fun onPageFinished(view: WebView?, url: String?) {
                    view?.run {
                        webTitle = title.trim()
                        webView?.loadJs(js)
                        webView?.loadJs("getNovelData($getType)")
                    }
                    isPreLoad = false
                }

                // Only marks the failure; the effect shows when the next current-chapter JSON with
                // parseError "1" arrives.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    currentLoadFail = true
                }
            }
        }
    }

    /**
     * Runs 300 ms after each parsed chapter. The next chapter has priority: the previous one is
     * requested only when no next-chapter request is due, for example when isLastDataLoaded is
     * true or the loader does not need a following page.
     */
    private fun preLoad() {
        loader?.run {
            loadToNeedPermissionChapter = true
            if (mNeedPreLoadNextPage && !isLastDataLoaded && !isLoadingData) requestNext() else if (mNeedPreLoadPreviousPage && !isFirstDataLoaded) requestPrevious()
        }
    }

    /**
     * Paired with unRegisterReceiver in onDestroy; registration happens last in onCreate.
     */
    private fun registerReceiver() {
        val filter = IntentFilter()
        //监听电量变化的广播对应的Action"android.intent.action.BATTERY_CHANGED"
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        //监听时间变化的广播对应的Action"android.intent.action.TIME_TICK"
        filter.addAction(Intent.ACTION_TIME_TICK)
        registerReceiver(receiver, filter)
    }

    /**
     * Follows the nextLink of the last chapter the loader holds; when the list is empty it returns
     * before any request, although getType is already 1.
     */
    private fun requestNext() {
        if (isPreLoad) return
        if (isLastDataLoaded) return
        getType = 1
        val chapterList = loader?.getChapterList()?.takeIf { it.isNotEmpty() }  ?: return
        val lastChapterUrl = chapterList.last().nextLink
        requestDataByUrl(lastChapterUrl)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.backBtn -> finish()
            R.id.exitReaderModeBtn -> {
                // Cancelable dialog. Confirming turns no-image mode off, posts the current
                // chapter's url, records the analytics event, returns RESULT_OK and finishes; the
                // posted url is skipped when there is no current chapter.
                showCommonDialog(getString(R.string.noReadProgressWhenCloseReaderMode),getString(R.string.cancel),getString(R.string.sure),true,object : CommonDialog.BtnClickCallback{
                    override fun onCancelBtnClick(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onConfirmBtnClick(dialog: Dialog) {
                        SettingsManager.setNoImageMode(false)
                        loader?.run {
                            val currentUrl = getCurrentChapter()?.url
                            if (currentUrl != null) RxBus.post(ToUrlEvent(currentUrl))
                        }
                        GAManager.Builder()
                                .setCategory(getString(R.string.ga_click_readmode))
                                .setAction(getString(R.string.ga_click_readmode_exit))
                                .submit()
                        setResult(Activity.RESULT_OK,intent)
                        finish()
                        dialog.dismiss()
                    }
                })
            }
            R.id.guideView -> findViewById<ImageView>(R.id.guideView).visibility = View.GONE
            R.id.loadingBackBtn -> finish()
            // The loader moves between chapters it already holds; fetching new ones stays with
            // preLoad.
            R.id.previousChapterBtn -> loader?.toPreviousChapter()
            R.id.nextChapterBtn -> loader?.toNextChapter()
            // Posts the current chapter's category page and closes the reader. toggleMenu still
            // runs afterwards, and when there is no current chapter it is the only effect.
            R.id.menuBtnCategory -> {
                loader?.run {
                    val chapter = getCurrentChapter()
                    if (chapter != null) {
                        RxBus.post(ToUrlEvent(chapter.categoryUrl))
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
                toggleMenu()
            }
            R.id.menuBtnSetting -> {
                showSettingDialog()
                toggleMenu()
            }
            R.id.nightBtn -> {
                // Passes the stored theme and the opposite of the stored night flag to the loader;
                // initNightBtn then reads the night flag from ReaderPrefs again.
                loader?.setTheme(ReaderPrefs.getReaderTheme(SharkApp.instance), !ReaderPrefs.isNightMode(SharkApp.instance))
                initNightBtn()
                toggleMenu()
            }
            R.id.bookShelfBtn -> {
                // Book not on the shelf: both buttons open BookShelfActivity and close the reader,
                // but only confirm saves the book first.
                if (localId == -1L) {
                    showCommonDialog(getString(R.string.pleaseAddBookToBookShelf),getString(R.string.cancel),getString(R.string.addToBookShelf),true,object : CommonDialog.BtnClickCallback {
                        override fun onCancelBtnClick(dialog: Dialog) {
                            dialog.dismiss()
                            startActivity(Intent(this@NovelReaderActivity, BookShelfActivity::class.java))
                            toggleMenu()
                            finish()
                        }

                        override fun onConfirmBtnClick(dialog: Dialog) {
                            loader?.run {
                                // With no current chapter the callback returns at once, so the
                                // dialog stays open and nothing is saved.
                                val chapter = getCurrentChapter() ?: return
                                // Spaces become commas first, so any title with a space is cut at
                                // its first word; otherwise the first of these separators found is
                                // used: comma, full-width comma, colon, full-width colon, hyphen.
                                // Example: "Moon River - Site" becomes "Moon,River,-,Site" and
                                // then "Moon". A title that starts with a separator yields an
                                // empty name, and the chapter title is used instead.
                                var novelName = webTitle
                                    .replace(" ", ",")
                                    .run {
                                        when {
                                            indexOf(",") != -1 -> {
                                                split(",")[0]
                                            }
                                            indexOf("，") != -1 -> {
                                                split("，")[0]
                                            }
                                            indexOf(":") != -1 -> {
                                                split(":")[0]
                                            }
                                            indexOf("：") != -1 -> {
                                                split("：")[0]
                                            }
                                            indexOf("-") != -1 -> {
                                                split("-")[0]
                                            }
                                            else -> webTitle
                                        }
                                    }
                                // sortNumber is the count taken before the insert, so with 3 saved
                                // books the new one gets 3 and sorts after them.
                                val session = DBManager.daoSession!!
                                val bean = NovelBean().apply {
                                    url = chapter.url
                                    allowdel = 1
                                    logo = ""
                                    name =
                                        if (novelName.isEmpty()) chapter.title else novelName
                                    state = 1
                                    currentPageIndex = 0
                                    currentReadChapterUrl = chapter.url
                                    sortNumber = session.novelBeanDao.count().toInt()
                                }
                                val novelBeanDao = session.novelBeanDao
                                DaoHelper.insert(novelBeanDao, bean)
                                showToast(getString(R.string.addSuccess))
                                dialog.dismiss()
                                startActivity(Intent(this@NovelReaderActivity, BookShelfActivity::class.java))
                                toggleMenu()
                                finish()
                            }

                        }
                    })

                } else {
                    // Book already saved (localId set), so the shelf opens without asking.
                    startActivity(Intent(this, BookShelfActivity::class.java))
                    toggleMenu()
                    finish()
                }
            }
        }
    }

    /**
     * The loader must be taken before initView wires the touch callbacks that read it, and
     * initView must run before initData, whose request needs the WebView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_novel_reader)
        loader = findViewById<PageView>(R.id.pageView).pageLoader
        initView()
        initData()
        registerReceiver()
    }

    /**
     * Unregistering the receiver matches registerReceiver in onCreate; the offscreen WebView is
     * destroyed here too.
     */
    override fun onDestroy() {
        super.onDestroy()
        unRegisterReceiver()
        webView?.destroy()
    }

    private inner class ReaderFinder {
        @JavascriptInterface
        fun onNovelData(result: String) {
            runOnUiThread(Runnable {
                try {
                // Every field is read with a getter that throws when the key is missing. The catch
                // then absorbs the JSONException, so nothing from that message is applied: no
                // insert, no dialog dismissal and no preLoad.
                val json = JSONObject(result)
                val originTitle = json.getString("chapterTitle")
                // <br> tags from the page HTML become line breaks for the plain-text page layout.
                val content = json.getString("content").replace("<br>", "\n")
                val url = json.getString("url")
                val preUrl = json.getString("preUrl")
                val nextUrl = json.getString("nextUrl")
                val categoryUrl = json.getString("categoryUrl")
                val type = json.getInt("type")
                val parseError = json.getString("parseError")
                val chapterBean = ChapterData(
                    bookID = "",
                    url = url,
                    preLink = preUrl,
                    nextLink = nextUrl,
                    categoryUrl = categoryUrl,
                    title = originTitle.substring(0, min(15, originTitle.length)),
                    content = content,
                    pages = ArrayList(),
                    0
                )
                // Type 0 is the chapter opened from the intent. A parse error there with no load
                // failure shows the permission dialog; with a load failure, an error toast shows
                // and the reader closes 500 ms later.
                when (type) {
                    0 -> if (parseError == "0") {
                        loader?.insertChapter(chapterBean)
                        if (preUrl.isEmpty()) isFirstDataLoaded = true
                        if (nextUrl.isEmpty()) isLastDataLoaded = true
                    } else if (parseError == "1") {
                        noneDataChapterBean = chapterBean
                        if (!currentLoadFail) {
                            loader?.let {
                                showNovelNeedPermissionDialog()
                                isLoadingData = true
                            }
                        } else {
                            val pageTip = getString(R.string.loadError)
                            showToast(pageTip)
                            Handler().postDelayed({
                                finish()
                            }, 500)
                        }
                    }
                    -1 -> if (parseError == "0") {
                        // Preceding chapter; it uses the two-argument insertChapter with false,
                        // unlike the other branches, and only the start-of-book flag can change
                        // here.
                        loader?.insertChapter(chapterBean, false)
                        if (preUrl.isEmpty()) isFirstDataLoaded = true
                    }
                    1 -> if (parseError == "0") {
                        loader?.insertChapter(chapterBean)
                        // Following chapter parsed. currentLoadFail is cleared only after 500 ms,
                        // while the end-of-book flag is set at once.
                        Handler().postDelayed({
                            currentLoadFail = false
                        }, 500)
                        if (nextUrl.isEmpty()) isLastDataLoaded = true
                    } else if (parseError == "1") {
                        noneDataChapterBean = chapterBean
                        // A following chapter that fails to parse stops further next-chapter
                        // preloads by setting isLoadingData, but only when the page itself loaded
                        // without error.
                        if (!currentLoadFail) isLoadingData = true
                    }
                }
                loadingDialog?.run {
                    if (isShowing) dismiss()
                }
                // Runs after every message that parsed, whatever its type or parseError, so
                // chapters keep being fetched until the loader needs no more or both edges are
                // reached.
                Handler().postDelayed({ preLoad() }, 300)
                } catch (e: JSONException) {
                }
            })
        }
    }

    /**
     * A null url is ignored. stopLoading cancels any page still loading, so only the newest
     * request reaches onPageFinished.
     */
    private fun requestDataByUrl(url: String?) {
        url ?: return
        webView?.stopLoading()
        webView?.loadUrl(url)
    }

    /**
     * Uses an in-layout TextView rather than a system toast. An empty message is dropped, and the
     * same text already on screen is not restarted, so repeated edge swipes do not reset the fade;
     * the view is set GONE when the fade ends.
     */
    private fun showToast(message: String) {
        if (message.isEmpty()) return
        if (findViewById<TextView>(R.id.toastView).run {
                text == message && visibility == View.VISIBLE
            }
        ) return
        findViewById<TextView>(R.id.toastView).run {
            text = message
            visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.toastView).apply {
            clearAnimation()
            changeViewAlphaWithAnim(2f, 0f, 2000, object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<TextView>(R.id.toastView).visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
        }
    }

    /**
     * Opens the chapter with getType 0; it is ignored while another page is loading.
     */
    private fun requestCurrent(url: String) {
        if (isPreLoad) return
        getType = 0
        requestDataByUrl(url)
    }

    /**
     * One CommonDialog is reused for every prompt, so msg and cancelAble in the constructor only
     * matter on the first call; later calls apply them through the setters. While the dialog is
     * showing, a new call is ignored, and its listener and texts are not applied.
     */
    private fun showCommonDialog(msg: String,cancelBtnText:String,confirmBtnText:String,cancelAble: Boolean = true,listener: CommonDialog.BtnClickCallback) {
        if (commonDialog == null) {
            commonDialog = CommonDialog(this,cancelAble,msg)
        }
        if (!commonDialog!!.isShowing) {
            commonDialog!!.setBtnClickCallback(listener)
            commonDialog!!.show()
            commonDialog!!.setTitleText(resources.getString(R.string.prompt))
            commonDialog!!.setMessageText(msg)
            commonDialog!!.setCancelAble(cancelAble, false)
            commonDialog!!.setCancelBtnText(cancelBtnText)
            commonDialog!!.setConfirmBtnText(confirmBtnText)
        }
    }
}
