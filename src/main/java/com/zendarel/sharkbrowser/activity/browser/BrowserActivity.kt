/*
 * Runs the browser screen. A splash fragment covers the content while InitRunnable runs on its own
 * thread, and when the splash finishes the activity builds the home page, the tab manager, the
 * SharkBrowser coordinator and the presenter, in that order, before it reads the launch intent.
 * Taps, long presses and edge drags on the bottom bar go through onClick to the active tab or the
 * coordinator. switchToMain, switchToTab and updateTab put either the home page or the active
 * tab's web view into the sharkBrowserBox container, then refresh the bar's colors and its back
 * and forward arrows. Results from the search, scan, bookmark and reader screens come back through
 * onActivityResult as URLs to load. Most entry points first check mSharkBrowser or tabManager for
 * null, because both stay null until tab setup has run.
 */
package com.zendarel.sharkbrowser.activity.browser

import androidx.customview.widget.ViewDragHelper
import com.zendarel.sharkbrowser.widget.browser.BrowserRootLayout
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookShelfActivity
import com.zendarel.sharkbrowser.activity.BookmarkAndWebHistoryActivity
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.activity.SearchActivity
import com.zendarel.sharkbrowser.activity.SplashFragment
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.constant.Enums
import com.zendarel.sharkbrowser.data.emus.AboutUSHint
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.HomePageMode
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.dialog.ShowTabPages
import com.zendarel.sharkbrowser.event.VideoStatusEvent
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.getColorRes
import com.zendarel.sharkbrowser.ext.getDrawableResId
import com.zendarel.sharkbrowser.ext.popFragment
import com.zendarel.sharkbrowser.ext.toHomeBookMarkBean
import com.zendarel.sharkbrowser.ext.toUrl
import com.zendarel.sharkbrowser.fragment.HomeBgSettingFragment
import com.zendarel.sharkbrowser.manager.BrowserActionDispatcher
import com.zendarel.sharkbrowser.manager.GuideManager
import com.zendarel.sharkbrowser.manager.LocalNovelReaderManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserAsyncTask
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.browser.BrowserMenu
import com.zendarel.sharkbrowser.module.browser.TimingRefreshWeb
import com.zendarel.sharkbrowser.module.browser.BrowserPresenter
import com.zendarel.sharkbrowser.module.browser.BrowserSplitScreen
import com.zendarel.sharkbrowser.module.browser.BrowserTabManager
import com.zendarel.sharkbrowser.module.browser.BrowserUiController
import com.zendarel.sharkbrowser.module.browser.SharkBrowser
import com.zendarel.sharkbrowser.module.browser.SharkBrowserController
import com.zendarel.sharkbrowser.module.browser.SharkBrowserImpl
import com.zendarel.sharkbrowser.module.browser.SharkFrameLayout
import com.zendarel.sharkbrowser.module.home.BrowserHomePage
import com.zendarel.sharkbrowser.module.novelreader.NovelHelp
import com.zendarel.sharkbrowser.module.novelreader.NovelSearchRecommendFragment
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.zendarel.sharkbrowser.widget.Add2FileDialog
import com.zendarel.sharkbrowser.widget.CheckUaDialog
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.widget.CommonNoTitleDialog
import com.zendarel.sharkbrowser.widget.HomeMenuDialog
import com.zendarel.sharkbrowser.widget.HomeMoreToolDialog
import com.zendarel.sharkbrowser.widget.ScanResultDialog
import com.zendarel.sharkbrowser.widget.SearchAppWidget
import com.zendarel.sharkbrowser.widget.ShowSnifferDialog
import com.zendarel.sharkbrowser.widget.WebAccountDialog
import com.zendarel.sharkbrowser.widget.WebMenuCopyLinkDialog
import com.calsavik.base.util.RxBus
import com.calsavik.base.util.permisson.FloatWindowManager
import com.calsavik.ext.logTagged
import com.umeng.analytics.MobclickAgent
import net.telsario.videosdk.player.VideoPlayer
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import unnamed.StatusBarHelper
import com.zendarel.sharkbrowser.db.DaoHelper
import java.net.URLEncoder

/**
 * Acts as the click listener for the bottom bar's five boxes. It is also the UI controller that
 * the tab manager calls to show the home page or a tab, and the listener that the background
 * setting fragment calls with the chosen wallpaper.
 */
class BrowserActivity : BaseActivity(), View.OnClickListener, BrowserUiController, HomeBgSettingFragment.OnHomeBackgroundSetting {

    /**
     * Made on the first shoCopyLinkDialog call and reused afterwards.
     */
    private var webMenuCopyLinkDialog: WebMenuCopyLinkDialog? = null
    /**
     * Made on first use and reused; code outside the activity reaches it through showConfirmDialog
     * and getCommonNoTitleDialog.
     */
    private var bookmarkRepetitionDialog: CommonNoTitleDialog? = null
    /**
     * Set by a back press that finds nothing to go back to, and cleared 1500 ms later; a second
     * such press inside that window ends the process.
     */
    private var readyToQuit = false
    private var lastReqNewsTime = 0L
    /**
     * A new dialog is made on each showBottomDialog call, unless the previous one is still
     * showing.
     */
    private var add2FileDialog: Add2FileDialog? = null
    /**
     * Made together with browserMenu on the first showHomeMenu call after tabManager exists;
     * dismissBottonMenu sets it back to null.
     */
    var mHomeMenuDialog: HomeMenuDialog? = null
    /**
     * The home menu's click handler; it is replaced each time the menu dialog is rebuilt.
     */
    private var browserMenu: BrowserMenu? = null
    /** One timed refresh per activity: a later tap on 定时刷新 finds the running one. */
    val timingRefresh by lazy { TimingRefreshWeb(this) }
    /**
     * Assigned in initBrowserWebTab and null before that. Lifecycle callbacks use that null to
     * skip their work while the splash is showing.
     */
    private var browserCoordinator: SharkBrowser? = null
    /**
     * Written only in initBrowserWebTab, and readable from outside through the public getter.
     */
    var tabManager: BrowserTabManager? = null
        private set
    /**
     * Created in initBrowserWebTab. onDestroy and synchronousBrightness check isInitialized,
     * because the activity can end before it is ever set.
     */
    private lateinit var presenter: BrowserPresenter
    /**
     * Assigned in initBrowser before any tab exists; the tab manager and the coordinator both take
     * it as a constructor argument.
     */
    lateinit var browserHomePage: BrowserHomePage
    private lateinit var browserControllerImpl: SharkBrowserImpl
    private var commonDialog: CommonDialog? = null
    /**
     * Replaced on every showSnifferDialog call and set back to null after any of its actions.
     */
    private var snifferDialog: ShowSnifferDialog? = null
    private var moreToolDialog: HomeMoreToolDialog? = null
    private var webAccountDialog: WebAccountDialog? = null
    private var scanResultDialog: ScanResultDialog? = null

    /**
     * Holds the widget data strings, the intent extra keys and the request codes for
     * startActivityForResult, plus static helpers for code that holds the activity.
     */
    companion object {
        const val TAG = "BrowserActivity"

        /**
         * The TYPE_ values are compared with the intent's dataString in openWidgetTarget.
         */
        const val TYPE_NOVEL = "novel"

        const val TYPE_DOWNLOAD = "download"

        const val TYPE_SEARCH = "search"

        const val TYPE_QRCODE = "qrcode"

        /**
         * The extra key a result screen uses to return a URL to load.
         */
        const val KEY_URL = "url"

        /**
         * A boolean extra; when it is true in a result, the home page's updateSe is called.
         */
        const val KEY_UPDATE_SE = "updateSe"

        const val REQ_SEARCH = 0x1001

        const val REQ_BOOKMARK_HISTORY = 0x1002

        const val REQ_QR_SCAN = 0x1003

        const val REQ_PERMISSION = 0x1004

        const val REQ_RESERVED = 0x1005

        const val REQ_EDIT_HOME_BOOKMARK = 0x1006

        const val REQ_NOVEL_SHELF = 0x1007

        const val REQ_TO_NOVEL_READER = 0x1008

        const val REQ_BOOKSHELF_RESULT = 0x1009

        const val REQ_PAGE_RESULT = 0x1010

        /**
         * onActivityResult answers this code by opening the bookmark and history screen.
         */
        const val REQ_PERMISSION_RESULT_DUMMY = 100

        /**
         * A result with this code that is not OK still turns on the reader's auto mode, provided
         * overlay permission has been granted.
         */
        const val REQ_FLOAT_WINDOW = 0x4567
        /**
         * On a fresh start, tab setup waits this long after the home page is added.
         */
        const val DELAY_MS = 500L

        /**
         * Returns null while the splash is up, because tabs are not set up yet.
         */
        fun getBrowser(activity: BrowserActivity): SharkBrowser? = activity.mSharkBrowser

        fun showConfirmDialog(activity: BrowserActivity, msg: String, listener: CommonNoTitleDialog.BtnClickCallback) {
            activity.showbookmarkRepetitionDialog(msg, listener)
        }

        fun getCommonNoTitleDialog(activity: BrowserActivity): CommonNoTitleDialog? = activity.bookmarkRepetitionDialog

    }

    /**
     * Throws UninitializedPropertyAccessException if read before initBrowser assigns
     * browserControllerImpl.
     */
    val mBrowserImpl: SharkBrowserImpl
        get() = browserControllerImpl

    fun getBrowserController(): SharkBrowserController = browserControllerImpl

    /**
     * Null when there is no browser, no kingWeb, or no current URL.
     */
    fun currentUrl(): String? = mSharkBrowser?.kingWeb?.currentUrl

    fun loadUrl(url: String) {
        mSharkBrowser?.loadUrl(url)
    }

    /**
     * Sends saved bookmarks to the cloud; type 1 means they were saved as home bookmarks.
     */
    fun syncBookmarks(list: List<BookmarkBean>, type: Int = 0) {
        if (type == 1) {
            presenter.updateHomeBookmark(list.map { it.toHomeBookMarkBean() })
        } else {
            presenter.updateBookmark(list)
        }
    }

    val mBrowserMenu: BrowserMenu?
        get() = browserMenu

    val mSharkBrowser: SharkBrowser?
        get() = browserCoordinator

    /**
     * Unlike tabManager, which can be null, this getter throws a RuntimeException when it is read
     * before initBrowserWebTab has run.
     */
    val mTabManager: BrowserTabManager
        get() {
            if (tabManager == null){
                throw RuntimeException("未在mMultTabManager实例化后调用")
            }
            return tabManager!!
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.setVisibleStatusBar(this, true)
        StatusBarHelper.transparentStatusBar(this)
        setContentView(R.layout.activity_browser)
        // Runs InitRunnable on a plain thread, at the same time as the splash.
        Thread(InitRunnable).start()
        // The splash covers android.R.id.content and calls handleLaunchIntent when it finishes, so
        // all browser setup waits for the splash.
        addFragment(this, android.R.id.content, SplashFragment {
            handleLaunchIntent()
        })
    }

    /** This screen once the browser is set up (null during the splash), for the reader's changes. */
    fun synchronousBrightness(): BrowserActivity? = if (::presenter.isInitialized) this else null

    /**
     * Throws if it is called before initBrowserWebTab has created the presenter.
     */
    fun menuPresenter(): BrowserPresenter = presenter

    /** The reader opens in landscape: the bottom bar gives it the whole height. */
    fun onLandScapeMode() = mBrowserImpl.hideBottomToolbar()

    /**
     * The controller is built first, because the home page's constructor takes it.
     */
    private fun initBrowser() {
        loadHomeWallpaper()
        logTagged(TAG, "onCreate")
        browserControllerImpl = SharkBrowserImpl(this)
        browserHomePage = BrowserHomePage(this, supportFragmentManager, mBrowserImpl)
        // When page recovery is on, not skipped, and tabs are saved, the tabs are built and
        // restored at once, and the home page is added hidden over the root 600 ms later.
        // Otherwise the home page goes into the tab container first, and the tabs follow DELAY_MS
        // later.
        if (SettingsManager.getPageRecover() && !SettingsManager.isTabRestoreSkipped() && SettingsManager.hasTabsToRestore()) {
            initBrowserWebTab()
            tabManager?.restoreBrowserData()
            tabManager?.postDelayed({
                val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                browserHomePage.visibility = View.INVISIBLE
                findViewById<SharkFrameLayout>(R.id.mRootLayout).addView(browserHomePage, params)
            },600)
        } else {
            val multTabContainer = findViewById<FrameLayout>(R.id.sharkBrowserBox)
            multTabContainer.addView(browserHomePage)
            browserHomePage.postDelayed({
                initBrowserWebTab()
            }, DELAY_MS)
        }
        // Listeners are registered at once, even though the tabs may be built later, so every
        // handler they reach has to allow tabManager to be null.
        registerEventAndListener()
        updateBackAndForwardButton()
        updateMeueRetDot()
        setNightMode(BrowserHelper.isNightMode())
        BrowserAsyncTask(this)
    }

    private fun initBrowserWebTab() {
        // Order matters here: SharkBrowser needs the tab manager, and the presenter needs both.
        // The tab manager's view is added over the root layout.
        tabManager = BrowserTabManager(this, browserHomePage,
                findViewById<ConstraintLayout>(R.id.bottomBar),
                findViewById<FrameLayout>(R.id.sharkBrowserBox), this@BrowserActivity, mBrowserImpl)
        findViewById<SharkFrameLayout>(R.id.mRootLayout).addView(tabManager)

        browserCoordinator = SharkBrowser(this, browserHomePage, tabManager!!, mBrowserImpl)
        presenter = BrowserPresenter(this, browserCoordinator, browserControllerImpl, tabManager!!)
    }

    private fun loadHomeWallpaper() {
        // The background id is read off the main thread. It is applied only by day and only when
        // the home mode is not Default, and the dark flag is true for every mode except
        // CostomLight.
        doAsync {
            val bgId = BrowserHelper.getHomeBackgroundId()
            uiThread { activity ->
                if (!BrowserHelper.isNightMode() && BrowserHelper.getHomePageMode() != HomePageMode.Default) {
                    activity.onBackgroundChanged(bgId, BrowserHelper.getHomePageMode() != HomePageMode.CostomLight)
                }
            }
        }
    }

    /**
     * 处理启动Activity时的Intent事件
     */
    private fun handleLaunchIntent() {
        // Runs once the splash ends and builds the browser before anything reads the intent.
        initBrowser()
        val handler = Handler()
        handler.postDelayed({
        }, DELAY_MS + 300)
        // The widget target is opened at once from the intent data. dispatcherIntentData then
        // keeps retrying with the handler until the browser exists.
        openWidgetTarget(intent?.dataString)
        dispatcherIntentData(handler)
    }

    /** The home-screen widget's buttons: scan, search, the bookshelf or the download list. */
    private fun openWidgetTarget(dataString: String?) {
        // A null data string, or any other value, does nothing. The search and bookshelf screens
        // return their results through onActivityResult with REQ_SEARCH or REQ_NOVEL_SHELF.
        when (dataString) {
            TYPE_QRCODE -> {
                //二维码扫一扫
                browserControllerImpl.toQrCodeScan()
            }
            TYPE_SEARCH -> {
                //搜索
                val manager = Intent(this, SearchActivity::class.java)
                    startActivityForResult(manager,
                            REQ_SEARCH)
            }

            TYPE_NOVEL -> {
                //小说
                    val manager = Intent(this, BookShelfActivity::class.java)
                    startActivityForResult(manager,
                            REQ_NOVEL_SHELF)
            }
            TYPE_DOWNLOAD -> {
                //下载列表
                FileManagerActivity.start(this, FileManagerActivity.PAGE_NONE)
            }
        }
    }

    private fun restorePlayerState() {
        // The overlay window plays on over other apps, and with 后台播放 on the player plays on.
        if (PlayerManager.isSystemWindow() || PlayerManager.playsOnBackground()) return
        // Else the player is paused and hidden on pause unless it is full screen.
        if (!PlayerManager.isFullScreenIn()) {
            if (!PlayerManager.isFullScreenIn()) {
                PlayerManager.pause()
                PlayerManager.hide()
                // Posts a VideoStatusEvent so that other RxBus subscribers learn the player was
                // paused and hidden.
                RxBus.post(VideoStatusEvent(Enums.VideoStatus.TOP2IN))
            }
        }
    }

    private fun registerEventAndListener(){
        // Called once from initBrowser, possibly before tabs exist, so every handler here reaches
        // the tabs through tabManager?.
        findViewById<FrameLayout>(R.id.previousBox).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.nextBox).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.menuBox).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.toHomeBox).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.webCountBox).setOnClickListener(this)
        // When the root's width changes, the web view gets the same width and is laid out again on
        // a later turn of the main loop.
        findViewById<SharkFrameLayout>(R.id.mRootLayout)?.setOnSizeChanged { w, _, _, _ ->
            mSharkBrowser?.getMSimpleWebView()?.layoutParams?.width = w
            mSharkBrowser?.getMSimpleWebView()?.post {
                mSharkBrowser?.getMSimpleWebView()?.requestLayout()
            }
        }
        BrowserHelper.attachActivity(this)
        // A drag from the left or right edge of a page goes back or forward, as the bottom bar's
        // buttons do, while the swipe setting is on.
        findViewById<BrowserRootLayout>(R.id.browserRootBox).setGestureListener(object : BrowserRootLayout.GestureListener {
            // Returning false blocks the drag. That happens when there is no tab yet, the tab is
            // on the home page, the swipe setting is off, or there is no history step in that
            // direction. For example, a left-edge drag on a page with back history starts, and a
            // right-edge drag with no forward history does not.
            override fun dragStartedEnable(edgeFlags: Int, view: ImageView): Boolean {
                val tab = tabManager?.getActiveTab() ?: return false
                if (tab.isHome || !SettingsManager.getSwipeBackNext()) return false
                return if (edgeFlags == ViewDragHelper.EDGE_LEFT) tab.canGoBack() else tab.canGoForward()
            }
            override fun dragDeltaXEnable(edgeFlags: Int, dragStartedEnable: Boolean) = dragStartedEnable
            // Custom drags are allowed only while the web sets its full-screen drag flag; a
            // missing web counts as false.
            override fun dragCustomEnable() = mSharkBrowser?.kingWeb?.mFullScrrenDragEnable == true
            override fun onViewMaxPositionArrive(edgeFlags: Int, view: ImageView) {}
            // Releasing the drag at its far point clicks the matching bar box, so the swipe goes
            // through the same enabled checks as a tap.
            override fun onViewMaxPositionReleased(edgeFlags: Int, view: ImageView) {
                findViewById<View>(if (edgeFlags == ViewDragHelper.EDGE_LEFT) R.id.previousBox else R.id.nextBox).performClick()
            }
        })

        findViewById<FrameLayout>(R.id.webCountBox).setOnLongClickListener {
            tabManager?.showTabs()
            true
        }
        // A long press on back opens the history page of the bookmark screen; any URL it returns
        // is loaded in onActivityResult.
        findViewById<FrameLayout>(R.id.previousBox).setOnLongClickListener {
            val bundle = Bundle()
            bundle.putInt("KEY_SELECT_PAGE", BookmarkAndWebHistoryActivity.HISTORY_PAGE)
             startActivityForResult(Intent(this, BookmarkAndWebHistoryActivity::class.java).apply {
                putExtras(bundle)
            }, REQ_BOOKMARK_HISTORY)
            true
        }
        // A long press on forward lists the active web's pages. When there is no tab or web, the
        // listener returns false and leaves the event unconsumed.
        findViewById<FrameLayout>(R.id.nextBox).setOnLongClickListener {
            tabManager?.getActiveTab()?.getKingWeb()?.let { web ->
                ShowTabPages(this, web.getKingWebData()) { url ->
                    web.loadUrl(url)
                }.show()
                true
            }?:false
        }
    }

    private fun showHomeMenu() {
        // The dialog and its handler are made once, and only after tabManager exists; until then
        // the show call below has nothing to show. The flag passed is true when there is no active
        // tab or it is on the home page.
        if (mHomeMenuDialog == null && tabManager != null){
            mHomeMenuDialog = HomeMenuDialog(this)
            browserMenu = BrowserMenu(this, tabManager!!, mSharkBrowser, mBrowserImpl, presenter)
            mHomeMenuDialog?.setMenuClickCallback(browserMenu)
        }
        mHomeMenuDialog?.show(tabManager?.getActiveTab()?.isHome != false)
    }

    private fun exitOnDoubleBack() {
        // The first press shows a toast and arms readyToQuit for 1500 ms. A second press inside
        // that time clears the web view's children, reports the kill to analytics and exits the
        // process.
        if (readyToQuit){
            if (mSharkBrowser != null) {
                mSharkBrowser?.getMSimpleWebView()?.removeAllViews()
            }
            MobclickAgent.onKillProcess(this)
            System.exit(0)
            finish()
        }else{
            readyToQuit = true
            Toast.makeText(this, R.string.doubleClickToQuit,
                    Toast.LENGTH_SHORT).show()
            Handler().postDelayed({ readyToQuit = false }, 1500)
        }
    }

    private fun updateBackAndForwardButton(){
        // Both arrows stay disabled while no tab exists.
        findViewById<ImageView>(R.id.previous).isEnabled = tabManager?.getActiveTab()?.canGoBack()?:false
        findViewById<ImageView>(R.id.next).isEnabled = tabManager?.getActiveTab()?.canGoForward()?:false
    }

    fun showBottomDialog(){
        if (add2FileDialog?.isShowing == true){
            return
        }
        // Its action opens the file manager and clears fileManagerNotify, which is one of the
        // sources of the menu red dot in updateMeueRetDot.
        add2FileDialog = Add2FileDialog(this, "已加入至文件管理,", "点击查看") {
            FileManagerActivity.start(this)
            SettingsManager.fileManagerNotify = false
        }
        add2FileDialog?.show()

        // When the player is full screen in landscape, the full-screen window flag is added again
        // after the dialog shows.
        if (PlayerManager.isFullScreenIn() && (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                    requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)){
            window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    fun showBottonMenu(){
        // Unset, the tier defaults to MENU, so on a fresh install this check is true.
        val currentUpdateTips = SettingsManager.getInt("key_aboutusupdate",
                AboutUSHint.MENU.tier)

        val isShowLandscapeGuide = currentUpdateTips >= AboutUSHint.MENU.tier

        val isShowYtxPlugguide = SettingsManager.getInt("key_landscape_raddot_guide") == 0
        val isShowPlugguide = SettingsManager.getInt("key_pugin_center_guide") == 0
        val isShowBackgroundGuide = SettingsManager.getInt("key_costom_background_guide") == 0

        // If any hint is pending, opening the menu hides the red dot, sets the three guide keys to
        // 1 and writes the SETTING tier for the about-us key, all before the menu shows. For
        // example, key_pugin_center_guide still at 0 is enough.
        if (isShowLandscapeGuide || isShowYtxPlugguide || isShowPlugguide || isShowBackgroundGuide) {
            findViewById<ImageView>(R.id.menuRedDot)?.visibility = View.GONE
            SettingsManager.put("key_aboutusupdate", AboutUSHint.SETTING.tier)
            SettingsManager.put("key_landscape_raddot_guide", 1)
            SettingsManager.put("key_pugin_center_guide", 1)
            SettingsManager.put("key_costom_background_guide", 1)
        }
        showHomeMenu()
    }

    fun updateBottomBarBackground(){
        // The bar is left alone while a split screen is showing.
        if (BrowserSplitScreen.hasSplitScreen() && BrowserSplitScreen.isSplitScreenShowing) {
            return
        }
        val activeTab = tabManager?.getActiveTab()
        // On a web page the bar is the day color in day mode and transparent in night mode. On the
        // home page it is transparent. Its icons and labels stay dark only by day, on a web page
        // or in the Default home mode.
        if (activeTab != null && !activeTab.isHome) {
            findViewById<ConstraintLayout>(R.id.bottomBar).setBackgroundColor(ContextCompat.getColor(this, if (!BrowserHelper.isNightMode())
                        R.color.day
                    else
                        R.color.transparent
                )
            )
            setBottomBarTheme(!BrowserHelper.isNightMode())
            return
        }
        findViewById<ConstraintLayout>(R.id.bottomBar).setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
        setBottomBarTheme(BrowserHelper.getHomePageMode() == HomePageMode.Default && !BrowserHelper.isNightMode())
    }

    fun updateMeueRetDot() {
        val currentUpdateTips = SettingsManager.getInt("key_aboutusupdate",
                AboutUSHint.MENU.tier)

        // The dot shows when the file manager has news, when the about-us tier is at least MENU
        // (the default when unset), or when either of two guides is still 0.
        val isShowRedDot = SettingsManager.fileManagerNotify || currentUpdateTips >= AboutUSHint.MENU.tier
                || SettingsManager.getInt("key_landscape_raddot_guide") == 0
                || SettingsManager.getInt("key_pugin_center_guide") == 0
        SettingsManager.getInt("key_costom_background_guide")

        // The visibility is applied through post, on a later turn of the view's main loop.
        findViewById<ImageView>(R.id.menuRedDot).post {
            findViewById<ImageView>(R.id.menuRedDot).visibility = if (isShowRedDot) View.VISIBLE else View.GONE
        }
    }

    override fun switchToMain() {
        // Does nothing if the home page is already in the tab container.
        if (browserHomePage.parent == findViewById<FrameLayout>(R.id.sharkBrowserBox)){
            return
        }
        // The active web is paused and loses focus before it is hidden behind the home page.
        val curantKingWbe = tabManager?.getActiveTab()?.getKingWeb()
        curantKingWbe?.pause()
        curantKingWbe?.curWebView?.clearFocus()
        logTagged("switchToMain", "parent is Null:${browserHomePage.parent == null}")
        // If another parent holds the home page, for example the root where initBrowser added it
        // hidden, the page is detached and made visible.
        if (browserHomePage.parent != null && browserHomePage.parent != findViewById<FrameLayout>(R.id.sharkBrowserBox)) {
            val v = browserHomePage.parent as? ViewGroup
            v?.removeView(browserHomePage)

            browserHomePage.visibility = View.VISIBLE
        }
        // The container is emptied before the home page is added, so the page is its only child.
        if (browserHomePage.parent == null) {
            findViewById<FrameLayout>(R.id.sharkBrowserBox).removeAllViews()
            findViewById<FrameLayout>(R.id.sharkBrowserBox).addView(browserHomePage)
        }
        browserHomePage.bringToFront()
        // After that the tab is marked as on the home page, the bar and arrows are refreshed, tab
        // data is saved and the web is told the home page is showing.
        tabManager?.getActiveTab()?.getKingWeb()?.floatWindowManager?.floatingButtonHideOnWindow(true)
        tabManager?.getActiveTab()?.setIsInHomePage(true)
        updateBottomBarBackground()
        updateBackAndForwardButton()
        tabManager?.saveTabData()
        curantKingWbe?.onHomeShown()
        SettingsManager.setWebPageShowing(false)
    }

    /**
     * Both dialogs are also set to null, so the next open makes new ones, and showHomeMenu
     * rebuilds its handler too.
     */
    fun dismissBottonMenu() {
        if (mHomeMenuDialog?.isShowing == true) {
            mHomeMenuDialog?.dismiss()
        }
        mHomeMenuDialog = null
        if (moreToolDialog?.isShowing == true) {
            moreToolDialog?.dismiss()
        }
        moreToolDialog = null
    }

    fun isBackHome() {
        // The flag is recorded only when the active tab is on the home page; this method never
        // sets it back to false.
        if (tabManager?.getActiveTab()?.isHome == true){
            SettingsManager.setBackHome(true)
        }
    }

    override fun getRootLayoutView(): ViewGroup {
        return findViewById<FrameLayout>(R.id.homePageLayout)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logTagged(TAG, "onActivityResult:$data")
        logTagged(TAG, "onActivityResult intent:${intent.toString()}")
        // Results that are not OK end here. The one exception is the float-window request: if
        // overlay permission is now granted, the reader's auto mode is turned on without a toast.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQ_FLOAT_WINDOW && FloatWindowManager.hasFloatWindowPermission(this)) {
                tabManager?.getActiveTab()?.getKingWeb()?.novelReadManager?.setAuTo(showToast = false, fromFloatWindow = true)
            }
            return
        }
        // Opens the bookmark and history screen, whose own result comes back as
        // REQ_BOOKMARK_HISTORY.
        if (requestCode == REQ_PERMISSION_RESULT_DUMMY) {
            startActivityForResult(Intent(this,
                    BookmarkAndWebHistoryActivity::class.java),
                    REQ_BOOKMARK_HISTORY)
            return
        } else if (requestCode == REQ_PAGE_RESULT) {
            data?.let {
                it.extras?.let { bundle ->
                    bundle.getString(KEY_URL)?.let { url ->
                        mSharkBrowser?.openNewTab(url)
                    }
                }
            }
            data?.let {
                it.extras?.let { bundle ->
                    bundle.getString("qr_scan_result")?.let { content ->
                        if (content.isNotEmpty() && Patterns.WEB_URL.matcher(content).matches()){
                            mSharkBrowser?.loadUrl(content.toUrl())
                        }else{
                            showScanResultDialog(if (content == "") "无结果" else content)
                        }
                    }
                }
            }
            return
        }


        when (requestCode) {
            // Scanned text that matches a web URL is loaded in the current tab through toUrl. Any
            // other text goes to the result dialog, and an empty result shows a fixed message. For
            // example, "example.com" matches and is loaded, while "hello world" goes to the
            // dialog.
            REQ_QR_SCAN -> {
                data?.let {
                    it.extras?.let { bundle ->
                        bundle.getString("qr_scan_result")?.let { content ->
                            if (content.isNotEmpty() && Patterns.WEB_URL.matcher(content).matches()){
                                mSharkBrowser?.loadUrl(content.toUrl())
                            }else{
                                showScanResultDialog(if (content == "") "无结果" else content)
                            }
                        }
                    }
                }
            }
            // Each of these screens can return a URL to load in the current tab and a flag asking
            // the home page to refresh.
            REQ_SEARCH, REQ_BOOKMARK_HISTORY, REQ_NOVEL_SHELF, REQ_BOOKSHELF_RESULT -> {
                data?.let {
                    it.extras?.let { bundle ->
                        bundle.getString(KEY_URL)?.let { url -> mSharkBrowser?.loadUrl(url) }
                    }
                }
                data?.let {
                    it.extras?.let { bundle ->
                        if (bundle.getBoolean(KEY_UPDATE_SE, false)) {
                            browserHomePage.updateSe()
                        }
                    }
                }
            }

            // The home page reads the changes from the returned intent itself.
            REQ_EDIT_HOME_BOOKMARK -> data?.let { browserHomePage.updateHomeBookMark(it) }
            // The reader's result goes to the browser first, and cloud data is synced after it.
            REQ_TO_NOVEL_READER -> {
                data?.apply {
                    mSharkBrowser?.onNovelReaderResult(this)
                    presenter.syncCloudData()
                }
            }
            else -> {

            }
        }
    }


    private fun showScanResultDialog(result: String?){
        // A null result shows nothing; the dialog is made once and reused.
        result?.let {
            if (scanResultDialog == null){
                scanResultDialog = ScanResultDialog(this)
            }
            scanResultDialog?.show(it)
        }
    }

    override fun onBackPressed() {
        // Presses made during the home animation are ignored.
        if (BrowserHelper.isToMainLayerAnim()) {
            return
        }
        val readerFragment = tabManager?.getActiveTab()?.getKingWeb()?.novelReadManager?.getCurrNovelFragment()
        val isNotNovelSearch = if (supportFragmentManager.fragments.isNotEmpty()) {
            supportFragmentManager.fragments.last() !is NovelSearchRecommendFragment
        } else {
            true
        }
        // If no reader fragment is open and the top fragment is not the novel search one, the
        // press tries popFragment and ends when that returns false. With a reader or novel search
        // fragment on top, popFragment is not called.
        if (readerFragment == null && isNotNovelSearch && !popFragment(this@BrowserActivity)) {
            return
        }
        // Outside full screen the browser steps back. If it cannot, or has not been built yet, the
        // double-press exit runs instead. In full screen the player leaves full screen.
        val windowState = PlayerManager.playerHolder()?.getIjkPlayer()?.currentWindowState
        // 播放器处于 1003 窗口状态时由播放器处理返回
        if (windowState == null || windowState != VideoPlayer.WINDOW_FULLSCREEN) {
            val browser = mSharkBrowser
            if (browser == null) {
                exitOnDoubleBack()
                return
            }
            if (!browser.goBack()) {
                exitOnDoubleBack()
            }
            return
        }
        PlayerManager.exitFullScreen()
    }

    override fun onClick(v: View?) {
        // Open browser menus close on any bar tap, even during the home animation.
        mSharkBrowser?.dismissMenus()
        if (BrowserHelper.isToMainLayerAnim()) {
            return
        }
        when (v!!.id) {
            R.id.menuBox -> {
                tabManager?.getActiveTab()?.getKingWeb()?.dismissPopups()
                showBottonMenu()
            }
            R.id.nextBox -> {
                // Forward does nothing while the arrow is disabled; updateBackAndForwardButton
                // sets that state from the tab's history.
                val isEnableRight = findViewById<ImageView>(R.id.next).isEnabled

                if (!isEnableRight) {
                    return
                }
                if (mBrowserImpl.isCanGoForward) {
                    tabManager?.getActiveTab()?.goForward()
                    return
                }
                if (System.currentTimeMillis() - lastReqNewsTime > 2000) {
                    lastReqNewsTime = System.currentTimeMillis()
                }
            }
            R.id.previousBox -> {
                // This reads the enabled state of the box, not of the arrow image as the forward
                // branch does.
                val isLeftEnable = findViewById<FrameLayout>(R.id.previousBox).isEnabled
                if (!isLeftEnable){
                    return
                }
                // With no page left to go back to, the tab goes back to the home page.
                if (tabManager?.getActiveTab()?.goBack() == false) {
                    mSharkBrowser?.goHome()
                }
            }
            R.id.toHomeBox -> {
                // On the home page this tap reloads the home data instead of navigating.
                if (tabManager?.getActiveTab()?.isHome == true) {
                    browserHomePage.loadData()
                    return
                }
                mSharkBrowser?.goHome()
            }
            R.id.webCountBox -> {
                tabManager?.showTabs()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PlayerManager.release()
        // The presenter may never have been created if the activity ended during the splash.
        if (::presenter.isInitialized) {
            presenter.dispose()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        logTagged(TAG, "onNewIntent:$intent")
        // The action dispatcher receives the intent first, with a null browser if none has been
        // built.
        BrowserActionDispatcher.onReceiveBrowserAction(intent, mSharkBrowser)
        // Finds downloaded txt files marked unseen (IsSee 1). If there are any, the reader opens
        // the last-read book when its path is still in the table, and the first unseen file
        // otherwise.
        val notSeeNovelList = DBManager.daoSession!!.downloadFileBeanDao.queryBuilder()
                .where(DownloadFileBeanDao.Properties.IsSee.eq(1)).build().list()
                .filter {
                    it.localPath.endsWith("txt") && it.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                }
        val lastReadNovel = DBManager.daoSession!!.downloadFileBeanDao.queryBuilder()
                .where(DownloadFileBeanDao.Properties.LocalPath.eq(SettingsManager.getLastBookPath())).build().list()
        if (notSeeNovelList.isNotEmpty()) {
            if (lastReadNovel.isNotEmpty()) {
                LocalNovelReaderManager.jumpLocalNovelReader(this, lastReadNovel[0])
            } else {
                LocalNovelReaderManager.jumpLocalNovelReader(this, notSeeNovelList[0])
            }
            logTagged("MainActivity", "readelyEnter$intent")
        }
        // Every file found is then marked seen, so a later intent does not open the reader for it
        // again.
        val session = DBManager.daoSession
        notSeeNovelList.forEach {
            it.setIsSee(0)
            DaoHelper.update(session!!.downloadFileBeanDao, it)
        }
        // A URL extra loads in the current tab here, whereas dispatcherIntentData opens a new tab
        // at launch. Empty and javascript: URLs are refused.
        intent?.extras?.let { extras ->
            if (extras.containsKey("URL")) {
                val url = extras.getString("URL")
                if (url != null && url.isNotEmpty() && isLoadableIntentUrl(url)) {
                    mSharkBrowser?.loadUrl(url)
                }
            }
        }
        // Selected text and widget data are handled too, so a running browser reacts as it does at
        // launch.
        openSelectedText(intent)
        openWidgetTarget(intent?.dataString)
    }

    override fun onPause() {
        super.onPause()
        // Skipped until the browser exists.
        if (mSharkBrowser == null) {
            return
        }
        // The player is paused first, then the tab. restorePlayerState then decides whether
        // playback carries on, and the web is paused last.
        PlayerManager.onPause()
        tabManager?.getActiveTab()?.pause()
        restorePlayerState()
        mBrowserImpl.pauseWeb()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry is checked.
        if (requestCode == REQ_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The camera opens only after the first permission is granted.
            mBrowserImpl.gotoCamera()
        }
    }

    override fun onRestart() {
        super.onRestart()
        logTagged("MainActivity", intent?.toString() ?: "")
    }

    override fun onResume() {
        super.onResume()
        // Attached again before the null check, so helper calls find this activity even during the
        // splash.
        BrowserHelper.attachActivity(this)
        if (mSharkBrowser == null) {
            return
        }
        // The coordinator's web resumes only when a player exists and is not full screen; the
        // active tab's resume below runs either way.
        val windowState = PlayerManager.playerHolder()?.getIjkPlayer()?.currentWindowState
        if (windowState != null && windowState != VideoPlayer.WINDOW_FULLSCREEN) {
            mSharkBrowser?.kingWeb?.resume()
        }
        tabManager?.getActiveTab()?.resume()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun switchToTab() {
        val curantKingWbe = tabManager?.getActiveTab()?.getKingWeb()
        //删除现有的视图
        findViewById<FrameLayout>(R.id.sharkBrowserBox).removeAllViews()
        if (curantKingWbe?.parent != null) (curantKingWbe.parent as? ViewGroup)?.removeView(curantKingWbe) //移除WebView
        curantKingWbe?.resume()
        curantKingWbe?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<FrameLayout>(R.id.sharkBrowserBox).addView(curantKingWbe)
        tabManager?.getActiveTab()?.setIsInHomePage(false)
        updateBottomBarBackground()
        updateBackAndForwardButton()
        SettingsManager.setWebPageShowing(true)
    }

    override fun updateTab() {
        // Unlike switchToTab, a web already inside the container stays in place and keeps its
        // layout params. Only a web in another parent is moved, and the container is cleared only
        // when the web has to be added.
        tabManager?.getActiveTab()?.getKingWeb()?.let { activeTab ->
            tabManager?.getActiveTab()?.setIsInHomePage(false)
            val parent = activeTab.parent
            //删除现有的其他视图
            if (parent != null && activeTab.parent != findViewById<FrameLayout>(R.id.sharkBrowserBox)) {
                val v =
                        activeTab.parent as? ViewGroup
                v?.removeView(activeTab) //移除WebView
            }

            //将WebView添加到容器中
            if (activeTab.parent == null) {
                // Existing FrameLayout params are kept; any other kind is replaced with full size.
                val params = if (activeTab.layoutParams is FrameLayout.LayoutParams) {
                    activeTab.layoutParams as FrameLayout.LayoutParams
                } else {
                    FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
                }
                if (findViewById<FrameLayout>(R.id.sharkBrowserBox).childCount > 0) {
                    findViewById<FrameLayout>(R.id.sharkBrowserBox).removeAllViews()
                }
                findViewById<FrameLayout>(R.id.sharkBrowserBox).addView(activeTab, params)
                updateBackAndForwardButton()
                updateBottomBarBackground()
            }
            //恢复销进行状态
            activeTab.resume()
            //当前标签为分屏标签时
            if (tabManager?.getSplitScreenTab() == tabManager?.getActiveTab()) {
                activeTab.post { activeTab.requestLayout() }
            }

            SettingsManager.setWebPageShowing(true)
        }

    }

    private fun isLoadableIntentUrl(url: String): Boolean {
        // A URL with no scheme passes, and only a javascript scheme, in any letter case, is
        // refused. For example, " JavaScript:void(0)" trims to scheme "JavaScript" and fails,
        // while "example.com" has no scheme and passes.
        val scheme = Uri.parse(url.trim()).scheme ?: return true
        return !scheme.equals("javascript", ignoreCase = true)
    }

    /**
     * darkMode true clears any tint so the icons keep their own dark colors, and the labels are
     * dark. false tints the icons and labels white, and the tab count on the window icon dark.
     */
    private fun setBottomBarTheme(darkMode: Boolean) {
        // The work goes to the UI thread through doAsync, so the colors change a turn after the
        // call, not during it.
        doAsync {
            uiThread { activity ->
                val iconColor = if (darkMode) null else ContextCompat.getColor(activity, R.color.white)
                listOf(R.id.previous, R.id.next, R.id.menu, R.id.toHome, R.id.web).forEach { id ->
                    val icon = activity.findViewById<ImageView>(id)
                    if (iconColor == null) {
                        icon?.clearColorFilter()
                    } else {
                        icon?.setColorFilter(iconColor)
                    }
                }
                // Each box's TextView children take the label color, except the tab count.
                val textColor = ContextCompat.getColor(activity, if (darkMode) R.color.menu_btn_text_color_default else R.color.menu_btn_text_color_light)
                listOf(R.id.previousBox, R.id.nextBox, R.id.menuBox, R.id.toHomeBox, R.id.webCountBox).forEach { id ->
                    val box = activity.findViewById<ViewGroup>(id)
                    (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<TextView>()
                        .filter { it.id != R.id.webCount }.forEach { it.setTextColor(textColor) }
                }
                // The tab count takes the opposite color, so it stays readable on the window icon.
                activity.findViewById<TextView>(R.id.webCount).setTextColor(ContextCompat.getColor(activity,
                        if (darkMode) R.color.menu_btn_text_color_light else R.color.menu_btn_text_color_default))
            }
        }
    }

    private fun dispatcherIntentData(handler: Handler) {
        // Retries every 700 ms until the browser exists, because the tabs can be set up DELAY_MS
        // after the splash ends.
        if (mSharkBrowser == null) {
            handler.postDelayed({
                dispatcherIntentData(handler)
            }, 700)
            return
        }
        window.setBackgroundDrawable(ContextCompat.getDrawable((this), R.color.white))

        // Stops if the activity has been destroyed while it waited.
        if (isDestroyed) {
            return
        }
        GuideManager.homeScreenGuide(findViewById<SharkFrameLayout>(R.id.mRootLayout), this) {
        }

        // In no-trace mode FLAG_SECURE is set, which blocks screenshots and recent-apps previews
        // of the window.
        if (BrowserTabManager.isNonTraceModeEnabled()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        // 第3次启动时提示添加搜索小部件
        doAsync {
            // Asks only on the third start and on API 26 or newer, where requestPinAppWidget
            // exists, and only when no search widget is placed yet.
            if (SettingsManager.getInt("key_app_start_times") == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val installeds = AppWidgetManager.getInstance(this@BrowserActivity)
                        .getAppWidgetIds(ComponentName(this@BrowserActivity.packageName, SearchAppWidget::class.java.name))
                if (installeds.isNotEmpty()) {
                    return@doAsync
                }
                AppWidgetManager.getInstance(this@BrowserActivity).requestPinAppWidget(ComponentName(this@BrowserActivity.packageName, SearchAppWidget::class.java.name), null, null)
            }
        }

        // Only one launch action runs: a URL extra opens a new tab, otherwise selected text is
        // searched, and otherwise the code below runs.
        val intentUrl: String? = intent?.extras?.getString("URL")

        if (intentUrl != null && intentUrl.isNotEmpty() && isLoadableIntentUrl(intentUrl)) {
            mSharkBrowser?.openNewTab(intentUrl)
            return
        }

        if (openSelectedText(intent)) {
            return
        }

        // The action dispatcher runs, and then the last novel chapter, if one is stored, opens in
        // reader mode.
        BrowserActionDispatcher.onReceiveBrowserAction(intent, mSharkBrowser)
        val lastChaterUrl = NovelHelp.getLastChapterUrl()

        logTagged("lastChaterUrl", "lastChaterUrl:$lastChaterUrl")
        if (lastChaterUrl.isNotEmpty()) {
            tabManager?.getActiveTab()?.getKingWeb()?.novelReadManager?.enterReaderModeByUrl(lastChaterUrl)
        }
    }

    /**
     * Text selected in another app (PROCESS_TEXT), at the start or while the browser runs, is
     * searched in a new tab, URL-encoded: "R&D #2" gives word=R%26D+%232. False when the intent
     * carries no text.
     */
    private fun openSelectedText(intent: Intent?): Boolean {
        val process = intent?.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)
        if (process == null || process.isEmpty()) {
            return false
        }
        val baiduUrl = "https://m.baidu.com/s?from={key}&word={keyword}"
                .replace("{key}", SettingsManager.getBaiduKey())
                .replace("{keyword}", URLEncoder.encode(process.toString(), "utf-8"))
        mSharkBrowser?.openNewTab(baiduUrl)
        // Ends the top activity after the search tab opens, unless that is the browser itself.
        SharkApp.currentActivity()?.takeIf { it !== this }?.finish()
        return true
    }

    fun setNightMode(nightModeOn: Boolean) {
        // 2: 夜间模式，1: 日间模式
        if (nightModeOn) {
            BrowserHelper.applyThemeMode(2, this)
        }else{
            BrowserHelper.applyThemeMode(1, this)
        }
        if (nightModeOn) {
            findViewById<SharkFrameLayout>(R.id.mRootLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.mainBaseTopNight))
            findViewById<FrameLayout>(R.id.homePageLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.mainBaseTopNight))
            findViewById<ImageView>(R.id.homeBackground).visibility = View.GONE
        } else {
            findViewById<SharkFrameLayout>(R.id.mRootLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.mainBaseTopDay))
            // By day the home page layer stays clear, so that the wallpaper behind it shows.
            findViewById<FrameLayout>(R.id.homePageLayout).setBackgroundColor(Color.TRANSPARENT)
            findViewById<ImageView>(R.id.homeBackground).visibility = View.VISIBLE
        }
        // Pages, tabs and the bottom bar are refreshed on every switch.
        run {
            mSharkBrowser?.applyNightMode()
            tabManager?.onNightModeChange()
            tabManager?.tabController?.updateTabs()
            updateBottomBarBackground()
        }
        // By day, a home mode other than Default applies the wallpaper again, which also resets
        // the bar theme through applyThemeMode.
        if (!nightModeOn && BrowserHelper.getHomePageMode() != HomePageMode.Default){
            onBackgroundChanged(BrowserHelper.getHomeBackgroundId(), BrowserHelper.getHomePageMode() != HomePageMode.CostomLight)
        }
    }

    fun showSnifferDialog(url: String) {
        // A new dialog is made on every call. The download actions pick an empty format for links
        // containing .m3u8 in any case and mp4 otherwise; for example, "a.M3U8?x" gets an empty
        // format.
        snifferDialog = ShowSnifferDialog(this,url)
        snifferDialog?.show()
        snifferDialog?.setUrlClickCallback(object : ShowSnifferDialog.BtnClickCallback{
            override fun onUrlclick(url: String) {
                val fileFormat = if (url.contains(".m3u8", true)) "" else "mp4"
                mBrowserImpl.toDownload(url, fileFormat, false)
                snifferDialog = null
            }
        })
        snifferDialog?.setUrlLongClick(object : ShowSnifferDialog.LongCallBack{
            override fun onCopyClick() {
                mSharkBrowser?.copyToClipboard(url)
                Toast.makeText(this@BrowserActivity, "链接已复制到粘贴板", Toast.LENGTH_SHORT).show()
                snifferDialog = null
            }

            override fun onDownloadClick() {
                val fileFormat = if (url.contains(".m3u8", true)) "" else "mp4"
                mBrowserImpl.toDownload(url, fileFormat, false)
                snifferDialog = null
            }

            override fun onOpenBackgroundClick() {
                mSharkBrowser?.openInBackground(url)
                snifferDialog = null
            }

            override fun onOpenNewWindow() {
                mSharkBrowser?.openNewTab(url)
                snifferDialog = null
            }

            override fun onPlayClick() {
                mSharkBrowser?.getMSimpleWebView()?.loadUrl(url)
                snifferDialog = null
            }
        })
    }

    fun showCheckUaDialog(callback: CheckUaDialog.BtnClickCallback) {
        // A new dialog is made on every call, and its callback is set after show.
        val checkUa = CheckUaDialog(this)
        checkUa.show()
        checkUa.setBtnClickCallback(callback)
    }

    fun showMoreToolMenu(clickCallback: HomeMoreToolDialog.MenuClickCallback){
        // Made once; the callback is replaced on every call.
        if (moreToolDialog == null){
            moreToolDialog = HomeMoreToolDialog(this)
        }
        moreToolDialog?.show(tabManager?.getActiveTab()?.isHome != false)
        moreToolDialog!!.setMenuClickCallback(clickCallback)
    }

    fun showCommonDialog(title: String?, msg: String,
                         cancelBtnText: String?, confirmBtnText: String?,
                         cancelAble: Boolean, listener: CommonDialog.BtnClickCallback) {
        // The dialog is built once with the first message and cancel flag. Later calls set the
        // title, message, cancel flag and button texts again, and null texts fall back to string
        // resources.
        if (commonDialog == null){
            commonDialog = CommonDialog(this, cancelAble, msg)
        }
        commonDialog!!.setBtnClickCallback(listener)
        commonDialog!!.show()
        commonDialog!!.setTitleText(title?:this.resources.getString(R.string.prompt))
        commonDialog!!.setMessageText(msg)
        commonDialog!!.setCancelAble(cancelAble)
        commonDialog!!.setCancelBtnText(cancelBtnText?:this.resources.getString(R.string.cancel))
        commonDialog!!.setConfirmBtnText(confirmBtnText?:this.resources.getString(R.string.sure))
    }

    fun shoCopyLinkDialog(pointX: Float, pointY: Float) {
        if (webMenuCopyLinkDialog == null){
            webMenuCopyLinkDialog = WebMenuCopyLinkDialog(this)
        }
        // The coordinates are truncated to whole pixels.
        webMenuCopyLinkDialog?.showDialog(
            pointX.toInt(),
            pointY.toInt()
        )
    }

    fun showWebAccountDialog(
        host: String,
        account: String,
        pwd: String,
        update: Boolean
    ) {
        if (webAccountDialog == null){
            webAccountDialog = WebAccountDialog(this)
        }
        // A call made while the dialog is showing is dropped, so the account already shown stays.
        if (webAccountDialog?.isShowing == true) return
        webAccountDialog?.showDialog(host, account, pwd, update)
    }

    fun showbookmarkRepetitionDialog(msg: String, listener: CommonNoTitleDialog.BtnClickCallback){
        // Uses the same reuse pattern as showCommonDialog, with fixed button texts.
        if (bookmarkRepetitionDialog == null){
            bookmarkRepetitionDialog = CommonNoTitleDialog(this, true, msg)
        }
        bookmarkRepetitionDialog!!.setBtnClickCallback(listener)
        bookmarkRepetitionDialog!!.show()
        bookmarkRepetitionDialog!!.setMessageText(msg)
        bookmarkRepetitionDialog!!.setCancelAble(true)
        bookmarkRepetitionDialog!!.setCancelBtnText(this.resources.getString(R.string.cancel))
        bookmarkRepetitionDialog!!.setConfirmBtnText(this.resources.getString(R.string.cover))
    }

    private fun applyThemeMode(defaultMode: Boolean, isDark: Boolean) {
        // Dark icons are used for the Default mode, for a dark background, or while a web page
        // shows. Only a light custom background on the home page gets white icons.
        val themeIsDark = if (defaultMode || isDark){
            true
        } else{
            val activeTab = tabManager?.getActiveTab()
            activeTab != null && !activeTab.isHome
        }

        setBottomBarTheme(themeIsDark)

        // The divider takes its light color in that same single case.
        val divideLineBgColor = if (!defaultMode && !isDark) R.color.divideLineBgColor_light else R.color.divideLineBgColor
        findViewById<TextView>(R.id.bottomDivider)?.post {
            findViewById<TextView>(R.id.bottomDivider).setBackgroundColor(getColorRes(divideLineBgColor))
        }
        // Status bar visibility follows isDark, and both home page views, including the
        // split-screen one if present, switch their light mode.
        StatusBarHelper.setVisibleStatusBar(this, isDark)
        browserHomePage.switchBgLightMode()
        BrowserSplitScreen.getSplitScreen()?.getHomePageView()?.switchBgLightMode()

    }

    override fun onBackgroundChanged(bg: Int, isDark: Boolean) {
        // bg is compared with the Default ordinal. The theme is applied before the image, so the
        // bar matches even when no image is set.
        val isDefaultMode = bg == HomePageMode.Default.ordinal
        applyThemeMode(isDefaultMode, isDark)
        if (isDefaultMode){
            findViewById<ImageView>(R.id.homeBackground).visibility = View.GONE
            return
        }
        if (findViewById<ImageView>(R.id.homeBackground).visibility != View.VISIBLE){
            findViewById<ImageView>(R.id.homeBackground).visibility = View.VISIBLE
        }
        // 10 为自定义背景
        if (bg == 10){
            // The custom image is loaded from the stored URI with no memory or disk cache, so a
            // file replaced at the same URI loads fresh. A half-size thumbnail shows first.
            val uri = SettingsManager.getString("key_uri_home_page_costom_bg")
            val options = RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
            Glide.with(this)
                    .load(uri)
                    .thumbnail(0.5f)
                    .apply(options)
                    .into(findViewById<ImageView>(R.id.homeBackground))
            return
        }
        // Ids below 10 name a drawable by pattern, so 3 gives bg_home_3; larger values are used
        // directly as a resource id.
        if (bg < 10) {
            findViewById<ImageView>(R.id.homeBackground).setImageResource(getDrawableResId("bg_home_$bg"))
        }else{
            findViewById<ImageView>(R.id.homeBackground).setImageResource(bg)
        }
    }
}
