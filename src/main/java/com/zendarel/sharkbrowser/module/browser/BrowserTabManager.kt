/*
 * Shows the open browser tabs as a full-screen card stack and keeps tab selection, creation and
 * removal in step between a tab controller (the tab list) and a tab adapter (the cards). Two sets
 * of controller and adapter exist, one for normal browsing and one for non-trace mode, and the
 * shared companion flag nonTraceMode decides which set every call reaches. After any change the
 * active tab is usually moved to the end of the list, made current, and the UI controller switches
 * between the home page and the web page. Split screen swaps that UI controller. Tab state is
 * saved to settings off the UI thread, and cookies are saved and restored when non-trace mode is
 * switched.
 */
package com.zendarel.sharkbrowser.module.browser

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.data.KingTabData
import com.zendarel.sharkbrowser.data.WebData
import com.zendarel.sharkbrowser.data.emus.HomePageMode
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.dao.SearchBeanDao
import com.zendarel.sharkbrowser.dialog.BottomDialog
import com.zendarel.sharkbrowser.ext.getDrawableResId
import com.calsavik.ext.screenHeight
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.GuideManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.home.BrowserHomePage
import com.zendarel.sharkbrowser.module.webwidget.DefaultWebViewFactory
import com.zendarel.sharkbrowser.module.webwidget.WebViewFactory
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logTagged
import com.zendarel.sharkbrowser.db.dbDeleteAll
import com.zendarel.sharkbrowser.db.dbQuery
import unnamed.StatusBarHelper

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.uiThread

import kotlinx.android.synthetic.main.layout_pagers_manager.view.*

import java.io.File
import kotlin.jvm.internal.Ref
import java.io.FileFilter
import java.net.URI

/**
 * Overlay layout for the tab manager. It also acts as the BrowserTabController callback target for
 * tabs, the stack view and the split screen, so most tab events come back through this class.
 */
class BrowserTabManager(
    private val mAct: FragmentActivity,      //上下文
    private val mHomePageView: BrowserHomePage, //主页view
    private val mBottomBar: View,           //底部bar
    private val mMainContainer: FrameLayout,//主容器
    private val browserUiController: BrowserUiController,   //底部UI控制
    private val mBrowserController: SharkBrowserController  //控制器
) : FrameLayout(mAct),    //底层 FrameLayout
    BrowserTabController {                  //Tab事件监听

    //无痕模式Tab控制器
    private var mTabController: BrowserTabPresenter? = null
    //动画标灯
    private var mIsAnimating = false
    //页面显示状态
    private var mTabManagerVisible = false

    //TAG数量达到上限弹窗
    private var mTagLimitDialog: BottomDialog? = null

    //当前选中的tab
    private var mActiveTab: BrowserTab? = null
    //屏幕右半边Tab
    private var mSplitScreenTab: BrowserTab? = null

    //多Tab管理适配器
    private var mDefaultTabAdapter: BrowserTabAdapter? = null
    //无痕模式多Tab管理适配器
    private var mNonTraceModeTabAdapter: BrowserTabAdapter? = null

    //web工厂
    private lateinit var mFactory: WebViewFactory

    //无痕模式Cookies集合,用于切换时交换Cookies
    internal var mNonTraceModeAfterCookies = mutableMapOf<String, MutableList<String>>()

    /**
     * nonTraceMode is read from settings once, when the class is loaded, and is then shared by
     * every instance. Only applyNonTraceMode changes it afterwards, and it writes the new value
     * back to settings at the same time.
     */
    companion object {
        /**
         * 是否开启了无痕模式
         */
        private var nonTraceMode = SettingsManager.isNonTraceMode()
        /**
         * 是否开启了无痕模式
         */
        fun isNonTraceModeEnabled(): Boolean {
            return nonTraceMode
        }

        fun isNonTraceMode(): Boolean = nonTraceMode

        fun isPrivacyMode(): Boolean = nonTraceMode

        /**
         * 无痕模式下不使用网页缓存
         */
        fun shouldDisableCache(): Boolean = nonTraceMode

        // The inverse of the shared flag: the cache stays on only outside non-trace mode.
        fun isCacheEnabled(): Boolean = !nonTraceMode
    }

    //最大可打开的Tab数量
    private val mMaxTabNum = 25
    //控制器
    private var currentUiController: BrowserUiController = browserUiController

    // 代理一个默认Tab控制器
    private val mDefaultTabControllerDelegate : BrowserTabPresenter  by lazy { BrowserTabStackAlt(mAct, this, mBrowserController) }

    ///////////////////////////////////////////////////////////////////////////
    // BrowserTabManager
    ///////////////////////////////////////////////////////////////////////////

    init {
        // The order matters. initView inflates the layout that supplies mStackView and the
        // buttons, and the later steps attach the adapter and listeners to those views.
        initView()
        initMultTabManager()
        initEvent()
        initData()
    }

    /**
     * 初始化主页
     */
    private fun initHomePageView() {
        // A home page view that already has a width has been laid out, so it is not added again.
        // Otherwise it is added hidden and fills this layout.
        if(mHomePageView.width != 0) return
        val mainPH = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mHomePageView.visibility = View.INVISIBLE
        addView(mHomePageView, mainPH)
    }

    /**
     * 初始化多Tab管理控件
     */
    private fun initMultTabManager() {
        // mFactory is lateinit. It is set here during init, so webViewFactory can be read safely
        // once construction is done.
        mFactory = DefaultWebViewFactory(mAct)
        mDefaultTabAdapter = BrowserTabAdapter(mAct, this)
        // getMTabAdapter picks the adapter by mode. In normal mode it returns the adapter created
        // on the line above.
        mStackView.setAdapter(getMTabAdapter())
    }

    /**
     * 初始化Tab管理器控件
     */
    private fun initView() {
        View.inflate(mAct, R.layout.layout_pagers_manager, this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(ContextCompat.getColor(mAct, R.color.browserTabManagerBg))
        // The manager starts hidden. showTabs makes it visible.
        visibility = View.GONE
        incognitoMode.setTextColor(ContextCompat.getColorStateList(context, R.color.white))
    }

    /**
     * 初始化事件监听
     */
    private fun initEvent() {
        //新建tag按钮
        mAddPager.setOnClickListener {
            // In non-trace mode each new tab first clears all cookies, so it does not inherit
            // cookies from other incognito tabs. The callback form of removeAllCookies needs API
            // 21.
            if (isNonTraceModeEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().removeAllCookies { }
                }
            }
            addTab(true)

        }
        //现在是否开启无痕模式
        incognitoMode.setOnClickListener {
            applyNonTraceMode()
        }
        exitTabManager.setOnClickListener {
            // With no tabs left, pressing exit creates a tab, which animates the home page in,
            // instead of hiding an empty manager.
            if (getMTabController().tabCount == 0) { // 是否有Tab
                addTab(true)
            } else {
                hideTabs(true)
            }
        }
        //恢复tab正常打开
        restoreTag.setOnClickListener {
            refreshCurrentTab()
        }
        //删除所有Tab
        deleteAllTag.setOnClickListener {
            // The confirmation sits at the bottom and cannot be cancelled, so it closes only
            // through its two buttons.
            val dialog = Dialog(context, R.style.commonDialog)
            dialog.setContentView(R.layout.dialog_tabmanager_close_all)
            dialog.window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window?.attributes?.gravity = Gravity.BOTTOM
            dialog.setCancelable(false)
            dialog.findViewById<TextView>(R.id.tabManagerCloseAll).setOnClickListener {
                dialog.dismiss()
                addTabAfterClear()
            }
            dialog.findViewById<TextView>(R.id.tabManagerCloseAllCancel).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
        }
        //tab管理Stack视图选中及监听
        mStackView.setOnChildDismissedListener(object : BrowserStackView.OnChildDismissedListener {
            // The dismiss animation is already finished here, so the tab is removed by position.
            // Removing the last tab creates a fresh one, so the browser keeps at least one tab. In
            // every other case the restore guide may be shown.
            override fun onChildDismissed(position: Int) {
                logTagged("onChildDismissed", "index:" + position + "-" + getMTabController().getTab(position)?.title
                )
                removeTabAt(position)
                if (getMTabController().browserTabs.isEmpty()) {
                    addTab(true)
                }else{
                    showRestoreGuide()
                }
            }

            // Swiping either half of the split screen ends split mode and clears the split marker
            // on the cards. A value of -1 means no card is marked.
            override fun onChildSwipeStart(position: Int) {
                val selectedTab = getMTabController().getTab(position)
                if (selectedTab != null) {
                    if(BrowserSplitScreen.hasSplitScreen() && (selectedTab == mActiveTab || selectedTab == mSplitScreenTab)){
                        BrowserSplitScreen.getSplitScreen()?.exitSplitScreen()
                        getMTabAdapter().setSplitScreen(-1)
                        return
                    }
                }
            }
        })
    }

    /**
     * 初始加载
     */
    private fun initData() {
        // At startup this runs only in non-trace mode. It reloads the saved normal-mode cookie map
        // on a background thread. An empty or missing map leaves the current field unchanged.
        if (nonTraceMode) {
            doAsync {
                // A TypeToken keeps the generic map type, because the type arguments are erased at
                // runtime and Gson needs them to build MutableList values.
                val mapType = object : TypeToken<MutableMap<String, MutableList<String>>>() {}.type
                GsonHolder.gson?.fromJson<MutableMap<String, MutableList<String>>>(SettingsManager.getString("key_mnontracemodeaftercookies"), mapType)?.let {
                    if (it.isNotEmpty()) {
                        mNonTraceModeAfterCookies = it
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Logic
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 设置临时背景
     */
    private fun setTempBgWallpaper(homePageView: View){
        // A background id of 10 loads a drawable from the file path stored in settings. The
        // default mode uses a plain white drawable. Any other id maps to a resource named
        // bg_home_<id>, so id 3 resolves to bg_home_3.
        val currentBg = BrowserHelper.getHomeBackgroundId()
        if (currentBg == 10) {
            homePageView.background = Drawable.createFromPath(SettingsManager.getString("key_uri_home_page_costom_bg"))
        } else {
            val resId = if (currentBg == HomePageMode.Default.ordinal) {
                R.drawable.bg_white
            } else {
                activity.getDrawableResId("bg_home_$currentBg")
            }
            homePageView.background = ContextCompat.getDrawable(context, resId)
        }
    }

    /**
     * 当多tab正在处理时
     */
    private fun isBusy(): Boolean {
        // True while the stack view or the bottom-to-top animation is running. Taps and show/hide
        // requests are dropped during that time.
        return mStackView.isAnimating() || mIsAnimating
    }

    /**
     * 恢复到当前标签页
     */
    private fun refreshCurrentTab(){
        // Restores the tab removed most recently. Nothing happens if no tab was removed or if that
        // tab is already last in the list.
        val cTab = getMTabController().lastRemovedTab
        if (cTab != null) {
            if(getMTabController().browserTabs.last() != cTab){
                if(mStackView.isAnimating()){
                    return
                }
                // The remembered tab is cleared before it is restored, so a second tap cannot
                // restore it again. Example: C is swiped away from [A,B,C], leaving [A,B].
                // Restoring appends C, giving [A,B,C], and C becomes current at position 2.
                getMTabController().resetLastRemoveTad()
                mActiveTab = cTab
                getMTabController().restoreTab(cTab)
                getMTabController().moveTabToEnd(cTab)
                getMTabAdapter().appendItem(cTab, false)
                getMTabController().setCurrentTab(cTab)
                getMTabAdapter().setCurrent(getMTabController().currentPosition)
                mStackView.scrollToLast()
            }
        }
    }

    /**
     * 关闭全部Tag并新建一个标签页，这里延迟150ms新建
     */
    private fun addTabAfterClear(){
        // Views, adapter items and the controller's tabs are cleared in that order. The
        // replacement tab is created 150 ms later through postDelayed.
        mStackView.removeAllViews()
        getMTabAdapter().setItems(listOf())
        getMTabController().clearTabs()
        postDelayed({
            addTab(true)
        }, 150)
    }

    /**
     * 无痕浏览模式，存储刚进入的cookie
     */
    private fun saveWebViewAllCookies() {
        // API 24 and up: cookies are flushed to disk, then dataDir is searched for a directory
        // whose name contains "webview", holding exactly one "Default" directory that holds
        // exactly one file named "Cookies". If several match, the last one found wins. Below API
        // 24 no file is found and the method returns at the null check.
        var mCookieFile: File? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CookieManager.getInstance().flush()
            context.dataDir.listFiles().forEach {
                if (it.isDirectory && it.name.contains("webview")) {
                    it.listFiles(FileFilter { dir -> dir.isDirectory && dir.name == "Default" })?.let { file ->
                        if (file.size == 1) {
                            file[0].listFiles(FileFilter { cookies -> cookies.name == "Cookies" })?.let { cookieFiles ->
                                if (cookieFiles.size == 1) {
                                    mCookieFile = cookieFiles[0]
                                }
                            }
                        }
                    }
                }
            }
        }
        mCookieFile ?: return
        // The cookies are stored per host, then cleared so the incognito pages start without them.
        doAsync(task = SaveWebViewCookiesAction(this, Ref.ObjectRef<File?>().apply { element = mCookieFile }))
    }

    /**
     * 开启关闭无痕模式
     */
    private fun applyNonTraceMode() {
        // Toggles non-trace mode. The stack view is emptied first because it will be bound to the
        // other mode's adapter.
        mStackView.removeAllViews()
        val enableNonTrace = !nonTraceMode
        if (enableNonTrace) { //开启无痕
            incognitoMode.setTextColor(ContextCompat.getColorStateList(context, R.color.mainColor))
            nonTraceModeText.visibility = View.VISIBLE
            mBottomBar.findViewById<ImageView>(R.id.menu).setImageResource(R.drawable.bg_tab_menu_ys)
            // FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail while
            // non-trace mode is on.
            mAct.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)    //隐藏app缩略图
            saveWebViewAllCookies()
        }else{  //关闭无痕
            // This must run before nonTraceMode flips, because the getters pick objects by that
            // flag. Here they still return the incognito adapter and controller, so only the
            // incognito tabs are dropped.
            getMTabAdapter().setItems(listOf())
            getMTabController().clearTabs()
            nonTraceModeText.visibility = View.GONE
            incognitoMode.setTextColor(ContextCompat.getColorStateList(context, R.color.white))
            mBottomBar.findViewById<ImageView>(R.id.menu).setImageResource(R.drawable.bg_tab_menu)
            mAct.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // Incognito cookies are removed first. Then each saved host key gets its cookie
            // strings back; a host with two saved strings leads to two setCookie calls. They are
            // flushed to disk, and the map is emptied for the next session.
            clearAllCookies()
            val cookieInstance = CookieManager.getInstance()
            mNonTraceModeAfterCookies.forEach { (k, v) ->
                v.forEach {
                	cookieInstance.setCookie(k, it)
                	logTagged("cookies1111", "count:${v.size}")
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieInstance.flush()
            }
            mNonTraceModeAfterCookies.clear()
        }
        // From this line on, getMTabAdapter and getMTabController return the objects of the new
        // mode.
        nonTraceMode = enableNonTrace // 设置无痕模式标志
        SettingsManager.setNonTraceMode(nonTraceMode) //写入用户配置
        // The stack view is rebound to the adapter of the mode just entered.
        mStackView.setAdapter(getMTabAdapter())
        if(!nonTraceMode){
            // Back in normal mode, the normal controller's current tab is selected again. Saved
            // tabs are restored only when page recovery is on and the normal adapter is empty, and
            // a tab is added if none remain.
            onTabCountChanged()
            mActiveTab = getMTabController().currentBrowserTab
            mActiveTab?.run { setCurrentTab(this) }
            //是否恢复标签页
            val isRecover = SettingsManager.getPageRecover() && !SettingsManager.isNonTraceMode() && getMTabAdapter().getItemCount() == 0
            visibility = View.VISIBLE
            if(isRecover){
                restoreBrowserData()
            }
            if (getMTabAdapter().getItemCount() == 0) {
                addTab(true)
            }
        }
    }



    /**
     * 清除所有Cookie
     */
    internal fun clearAllCookies() {
        val cookieInstance = CookieManager.getInstance()
        // Cookies are cleared only if some exist. On API 21 and up the asynchronous remove is used
        // and its result is ignored. Older versions use the deprecated synchronous call.
        if (cookieInstance.hasCookies()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieInstance.removeAllCookies { }
            } else {
                @Suppress("DEPRECATION")
                cookieInstance.removeAllCookie()
            }
        }
    }
    /**
     * 显示tag个数上限弹窗
     */
    @SuppressLint("SetTextI18n")
    private fun showTagLimitDialog() {
        // The dialog is built once and reused. It borrows another dialog's layout and replaces its
        // texts. The two action buttons store 1 or 2 under key_browser_tag_setting, and addTab
        // reads that value the next time the limit is reached. Cancel stores nothing.
        if (mTagLimitDialog == null) {
            mTagLimitDialog = BottomDialog(context).apply {
                setContentView(R.layout.dialog_timing_refresh_close)
                val timingRefreshCloseRefreshTime = findViewById<TextView>(R.id.timingRefreshCloseRefreshTime)
                val timingRefreshCloseCancel = findViewById<TextView>(R.id.timingRefreshCloseCancel)
                val timingRefreshCloseStopRefresh = findViewById<TextView>(R.id.timingRefreshCloseStopRefresh)
                val timingRefreshCloseModifyTime = findViewById<TextView>(R.id.timingRefreshCloseModifyTime)
                timingRefreshCloseRefreshTime.text = "当前标签数已达上限，是否自动替换掉最早标签达到正常添加标签的效果"
                timingRefreshCloseCancel.text = "再想想"
                timingRefreshCloseStopRefresh.text = "自动替换掉最早标签"
                timingRefreshCloseModifyTime.text = "自己删除标签数量"
                timingRefreshCloseCancel.setOnClickListener {
                    mTagLimitDialog?.dismiss()
                }
                timingRefreshCloseStopRefresh.setOnClickListener {
                    SettingsManager.put("key_browser_tag_setting", 1)
                    // The setting is stored before addTab is called, so this call already takes
                    // the branch that replaces the oldest tab.
                    addTab(true)
                    mTagLimitDialog?.dismiss()
                }
                timingRefreshCloseModifyTime.setOnClickListener {
                    this@BrowserTabManager.context?.showToast("请自行删除标签页才能继续添加新的标签哦")
                    SettingsManager.put("key_browser_tag_setting", 2)
                    mTagLimitDialog?.dismiss()
                }
            }
        }
        mTagLimitDialog?.show()
    }

    ///////////////////////////////////////////////////////////////////////////
    // TabEventPresenter
    ///////////////////////////////////////////////////////////////////////////

    // 当前显示的Tab
    fun getActiveTab(): BrowserTab? {
        // While split screen is showing, the right-half tab counts as the active one.
        // Page-finished handling and the home/web switch then act on that tab.
        return if(BrowserSplitScreen.isSplitScreenShowing){
            mSplitScreenTab
        }else{
            mActiveTab
        }
    }
    // 屏幕右半边Tab
    fun getSplitScreenTab(): BrowserTab? {
        return mSplitScreenTab
    }
    // 主页
    override val homePageView: View
        get() = mHomePageView
    // 获取FragmentActivity
    override val activity: Activity
        get() = mAct
    // 获取多Tab父容器
    override fun getRootLayoutView(): ViewGroup {
        // The root layout comes from currentUiController, which is the split screen's controller
        // while split mode is active.
        return currentUiController.getRootLayoutView()
    }
    // 获取多Tab控制器
    override val tabController: BrowserTabPresenter
        get() = getMTabController()
    // 获取TabManager
    override val tabManager: BrowserTabManager
        get() = this
    // 获取WebViewFactory
    override val webViewFactory: WebViewFactory
        get() = mFactory


    ///////////////////////////////////////////////////////////////////////////
    // CustomTabAdapter
    ///////////////////////////////////////////////////////////////////////////

    // 多tab管理页面 Tab列表适配器
    private fun getMTabAdapter(): BrowserTabAdapter {
        // One adapter is created lazily for each mode and then kept. Switching modes reuses the
        // same instance, so the normal cards are still there when non-trace mode ends.
        if (!nonTraceMode) {
            if (mDefaultTabAdapter == null) {
                mDefaultTabAdapter = BrowserTabAdapter(mAct, this)
            }
            return mDefaultTabAdapter!!
        } else {
            if (mNonTraceModeTabAdapter == null) {
                mNonTraceModeTabAdapter = BrowserTabAdapter(mAct, this)
            }
            return mNonTraceModeTabAdapter!!
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // CustomTabController
    ///////////////////////////////////////////////////////////////////////////

    // Tab控制器
    private fun getMTabController(): BrowserTabPresenter {
        // The incognito controller is created on first use in non-trace mode and then kept.
        // Leaving the mode empties it with clearTabs instead of dropping it. The normal controller
        // comes from the lazy delegate.
        return if (!nonTraceMode) {
            getMDefaultTabController()
        } else {
            if (mTabController == null) {
                mTabController = BrowserTabStackAlt(mAct, this, mBrowserController)
            }
            return mTabController!!
        }
    }

    // 获取默认Tab控制器
    private fun getMDefaultTabController(): BrowserTabPresenter {
        return mDefaultTabControllerDelegate
    }

    ///////////////////////////////////////////////////////////////////////////
    // BrowserTabController
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Tab数据变化
     */
    override fun onTabDataChanged(browserTab: BrowserTab?) {
        getMTabAdapter().notifyChanged()
    }

    /**
     * 新窗口打开链接
     */
    override fun onOpenNewTab(url: String) {
        // The tab is created and updateTab runs on the UI thread, because both touch views. No
        // animation is used.
        val newWebData = WebData(url, true)
        context.runOnUiThread {
            addNewTab(newWebData)
            updateTab()
        }
    }

    /**
     * 页面加载完成后更新Tab
     */
    override fun onPageFinished(tab: BrowserTab) {
        // Only the tab on screen refreshes its thumbnail and saves state. Pages finishing in
        // background tabs are ignored here.
        if (tab == getActiveTab()) { //页面是否为当前显示的Tab
            tab.updateThumbnail()
            tab.setLoadFinished(true)
            saveTabData()
        }
    }

    /**
     * 页面改变
     */
    override fun onPageChanged() {
        saveTabData()
    }

    /**
     * 一个Tab所有页面全部关闭
     */
    override fun onRemoveTab(tab: BrowserTab, lastTab: BrowserTab) {
        // The tab leaves both the controller and the adapter. Example: if B is removed and lastTab
        // is A, then A becomes active and moves to the end. If the removed tab is lastTab itself,
        // the last tab in the list takes over.
        getMTabController().removeTab(tab)
        getMTabAdapter().removeItem(tab, false)
        if (getMTabController().tabCount == 0) { // 不需要判断空
            return
        }
        mBrowserController.onWebCountChanged(getMTabController().tabCount)
        mActiveTab = if (tab == lastTab) {
            getMTabController().browserTabs.last()
        } else {
            lastTab
        }
        getMTabController().moveTabToEnd(mActiveTab)
        getMTabController().setCurrentTab(mActiveTab)
        getMTabAdapter().setCurrent(getMTabController().currentPosition)
        updateTab()
    }

    /**
     * 关闭Tab
     */
    override fun closeTab(browserTab: BrowserTab?) {
        // Closing goes through the stack view's dismiss animation. That ends in onChildDismissed
        // and then removeTabAt.
        mStackView.dismissChild(getMTabController().getTabPosition(browserTab))
    }

    /**
     * 分屏打开Tab
     */
    override fun onSplitScreen(browserTab: BrowserTab?) {
        // The previous right-half tab's web views are laid out again before the new tab takes the
        // right half. Passing false to onSplitScreenTab makes the split screen receive home/web
        // switches and tab count updates.
        hideTabs(true)
        mSplitScreenTab?.getKingWeb()?.requestLayout()
        mSplitScreenTab?.getKingWeb()?.curWebView?.requestLayout()
        mSplitScreenTab?.getKingWeb()?.refreshLayout()
        mSplitScreenTab = browserTab
        BrowserSplitScreen.openSplitScreen(mAct, mMainContainer, mBrowserController, this)
        getMTabAdapter().setSplitScreen(getMTabController().getTabPosition(browserTab))
        onSplitScreenTab(false)
    }

    /**
     * Tab监听的回调
     */
    override fun selectTab(browserTab: BrowserTab?) {
        // Ignored while an animation runs. In split screen, picking either of the two split tabs
        // only closes the manager. Picking any other tab ends split mode first and refreshes both
        // thumbnails.
        if(isBusy()){
            return
        }
        if (BrowserSplitScreen.hasSplitScreen()) {
            if(browserTab == mActiveTab || browserTab == mSplitScreenTab){
                hideTabs(true)
                return
            }
            BrowserSplitScreen.getSplitScreen()?.exitSplitScreen()
            getMTabAdapter().setSplitScreen(-1)
            mActiveTab?.updateThumbnail()
            mSplitScreenTab?.updateThumbnail()
        }
        // Unlike setCurrentTab, this method does not move the tab to the end, so the card keeps
        // its place in the stack.
        val position = getMTabController().getTabPosition(browserTab)
        mActiveTab = browserTab
        getMTabController().setCurrentTab(mActiveTab)
        getMTabAdapter().setCurrent(getMTabController().getTabPosition(mActiveTab))
        if (mActiveTab != null && !mActiveTab!!.isHome) {
            switchToTab()
        } else {
            switchToMain()
        }
        mMainContainer.visibility = View.VISIBLE
        mBottomBar.visibility = View.VISIBLE
        // The card expands into the main container. When that finishes, the manager hides itself
        // and clears its visible flag. Meanwhile the manager's bottom bar fades out.
        mStackView.animateSelect(position,mMainContainer) {
            visibility = View.GONE
            mTabManagerVisible = false
        }
        mStackView.getSelectedChild()?.run {
            findViewById<BrowserTabCard>(R.id.tabCard).animateCollapse(false, 350, 40, null)
        }
        animateShowFromAlpha(findViewById(R.id.mTagPagersManagerBottomBar),false, true, 200, 200, null)
        saveTabData()
    }

    /**
     * 切换主页或网页
     */
    override fun switchHomePage(home: Boolean, tab: BrowserTab?) {
        // Requests from a tab other than the visible one are ignored.
        if (tab != null && getActiveTab() != tab) {
            return
        }
        if (home) {
            switchToMain()
        } else {
            switchToTab()
        }
    }

    private fun showRestoreGuide(){
        // The guide is anchored to the restore button and appears only while a removed tab can be
        // restored.
        getMTabController().lastRemovedTab?.let {
            val guide = GuideManager.GuideComponent(
                R.layout.layout_guide_tab_restore, 4, 0, 0,
                Gravity.TOP
            )
            GuideManager.showGuide(mAct, restoreTag, "key_isfirst_show_tab_restore", guide)
        }
    }

    /**
     * 隐藏Tab切换到Main模式
     */
    private fun switchToMain(){
        // The switch goes through currentUiController, so in split mode only the split pane
        // changes.
        currentUiController.switchToMain()
        getActiveTab()?.setIsInHomePage(true)
        StatusBarHelper.setStatusBarDarkFont(mAct, true)
    }

    /**
     * 隐藏Main切换到Tab模式
     */
    private fun switchToTab(){
        currentUiController.switchToTab()
        getActiveTab()?.setIsInHomePage(false)
        StatusBarHelper.setStatusBarDarkFont(mAct, true)
    }

    fun onSplitScreenTab(mainTab:Boolean){
         // True hands control back to the main UI controller. False hands it to the split screen,
         // if one exists; otherwise the current controller stays.
         if(mainTab){
             currentUiController = browserUiController
         }else{
             val splitScreen = BrowserSplitScreen.getSplitScreen()
             if(splitScreen != null){
                 currentUiController = splitScreen
             }
         }
    }

    /**
     * 取消分屏的回调
     */
    override fun onCancelSplit(browserTab: BrowserTab?) {
        BrowserSplitScreen.getSplitScreen()?.exitSplitScreen()
        getMTabAdapter().setSplitScreen(-1)
        hideTabs(true)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Animation
    ///////////////////////////////////////////////////////////////////////////

    private fun animateShowFromAlpha(
        v: View,
        show: Boolean,
        animate: Boolean,
        duration: Int,
        startDelay: Int,
        onCompleteRunnable: Runnable?
    ) {
        // When animated, only alpha changes, from 0 to 1 to show or from 1 to 0 to hide, after
        // startDelay ms. Visibility is left as it was. Without animation, visibility and alpha are
        // both set at once.
        if (animate) {
            ObjectAnimator.ofFloat(v, "alpha", if (show) 0f else 1f, if (show) 1f else 0f).apply {
                this.duration = duration.toLong()
                this.startDelay = startDelay.toLong()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        onCompleteRunnable?.run()
                    }
                })
                start()
            }
        } else {
            v.visibility = if (show) View.VISIBLE else View.GONE
            v.alpha = if (show) 1f else 0f
        }
    }

    private fun animateShowFromBottomToTop(v: View, onCompleteRunnable: Runnable) {
        // The view starts below the screen by the screen height plus the bottom bar height, at 0.3
        // scale, and moves to its place at full size in 300 ms.
        mMainContainer.visibility = View.VISIBLE
        val scaleStart = 0.3f
        val translate = ObjectAnimator.ofFloat(v, "translationY", mBottomBar.height + mAct.screenHeight().toFloat() , 0f)
        val scaleX = ObjectAnimator.ofFloat(v, "scaleX", scaleStart, 1f)
        val scaleY = ObjectAnimator.ofFloat(v, "scaleY", scaleStart, 1f)
        val transAnim = AnimatorSet()
        transAnim.play(translate).with(scaleX).with(scaleY)
        transAnim.duration = 300
        transAnim.start()
        // mIsAnimating keeps isBusy true until the animation ends. The listener is added after
        // start but still fires, because the animation ends on a later frame.
        mIsAnimating = true
        translate.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The flag is cleared before the completion runs, so a hideTabs call inside the
                // completion is not dropped as busy.
                mIsAnimating = false
                onCompleteRunnable.run()
            }
        })
    }

    ///////////////////////////////////////////////////////////////////////////
    // public operator fun
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 隐藏过渡视图
     */
    fun hideTabs(animated: Boolean) {
        // Dropped while busy. With no tabs it creates one instead of hiding. With no current
        // position, -1, the last tab is selected first so the transition has a target card.
        if (isBusy()) {
            return
        }
        if(getMTabController().browserTabs.isEmpty()){
            addTab(true)
            return
        }
        if (animated) {
            if(getMTabController().currentPosition == -1){
                setCurrentTab(getMTabController().browserTabs.last())
            }
            mStackView.animateTransition(
                getMTabController().currentPosition,
                mMainContainer,
                this,
                false
            ) {
                visibility = View.GONE
            }
            mStackView.getSelectedChild()?.run {
                findViewById<BrowserTabCard>(R.id.tabCard).animateCollapse(false, 200, 40, null)
            }
            val bottom = findViewById<View>(R.id.mTagPagersManagerBottomBar)
            // Whether to show the web page or the home page is decided only after the bottom bar
            // fade ends, using the active tab at that moment.
            animateShowFromAlpha(bottom,false, animated, 200, 40) {
                val activeTab = getActiveTab()
                if (activeTab != null && !activeTab.isHome) {
                    switchToTab()
                } else {
                    switchToMain()
                }
            }
        } else {
            visibility = View.GONE
        }
        // The status bar, container visibility and visible flag are reset whether or not the
        // change is animated.
        StatusBarHelper.setStatusBarDarkFont(mAct, true)
        StatusBarHelper.setStatusBarColor(mAct, ContextCompat.getColor(mAct, R.color.mainBaseTopDay))
        mMainContainer.visibility = View.VISIBLE
        mTabManagerVisible = false
    }

    fun getTabManagerVisible(): Boolean {
        return mTabManagerVisible
    }

    /**
     * 显示过渡视图
     */
    fun showTabs() {
        if (isBusy()) {
            return
        }
        // Thumbnails are refreshed before the adapter reloads, so the cards show the current page
        // content.
        getActiveTab()?.updateThumbnail()
        getMTabController().updateTabSnapshots()

        mTabManagerVisible = true
        // 显示Tab列表
        getMTabAdapter().refreshItems(getMTabController().browserTabs)
        visibility = View.VISIBLE
        // The manager is brought in front of the main container. The container is hidden by a post
        // after the transition ends.
        bringToFront()
        mStackView.animateTransition(
            getMTabController().currentPosition,
            mMainContainer,
            this,
            true,
            Runnable {
                mMainContainer.post {
                    mMainContainer.visibility = View.GONE
                }
                StatusBarHelper.setStatusBarDarkFont(mAct, false)
            }
        )
        val selectChild = mStackView.getSelectedChild()
        selectChild?.run {
            findViewById<BrowserTabCard>(R.id.tabCard).animateCollapse(true, 250, 40, null)
        }
        animateShowFromAlpha(findViewById(R.id.mTagPagersManagerBottomBar), true, true, 200, 40, null)
    }

    /**
     * 设置当前选中Tab
     */
    fun setCurrentTab(browserTab: BrowserTab, updateAdapter: Boolean = false) {
        mActiveTab = browserTab
        // The selected tab moves to the end, so the list runs from least to most recently
        // selected, and the tab limit in addTab removes index 0 first. A non-home tab shows the
        // web page if either the tab or its current web view has a non-empty URL. Otherwise the
        // home page is shown.
        getMTabController().moveTabToEnd(mActiveTab)
        getMTabController().setCurrentTab(mActiveTab)
        getMTabAdapter().setCurrent(getMTabController().getTabPosition(mActiveTab))
        if (updateAdapter) {
            getMTabAdapter().refreshItems(getMTabController().browserTabs)
        }
        // 当前Tab不为空 且 不为主页模式 且 存在页面
        if(mActiveTab!=null && !mActiveTab!!.isHome && mActiveTab?.currentUrl?.isNotEmpty() == true){
            switchToTab()
        }else if (mActiveTab != null && !mActiveTab!!.isHome && mActiveTab?.getKingWeb()?.curWebView?.getCurUrl()?.isNotEmpty() == true) {
            switchToTab()
        }else{
            switchToMain()
        }
    }

    // 退出分屏选中状态
    fun tabAdapterExitSplitScreen(){
        getMTabAdapter().setSplitScreen(-1)
    }
    /**
     * 设置Tab个数
     */
    fun updateTab() {
        currentUiController.updateTab()
    }

    /**
     * 新建Tab
     */
    fun addTab(animate: Boolean, params: WebData? = null) {
        //Tab的数量是否大于最大限制
        if(getMTabController().tabCount >= mMaxTabNum){
            // The limit is 25 tabs. Setting 0 asks the user, 1 destroys the tab at index 0 and
            // then continues, and 2 refuses with a toast. Any other value skips the when, and the
            // tab is added anyway.
            val settings = SettingsManager.getInt("key_browser_tag_setting")
            when(settings){
                0->{    //Tag上限后的选项
                    showTagLimitDialog()
                    return
                }
                1->{
                    getMTabController().removeTabAndDestory(0)
                    getMTabAdapter().removeItemAt(0, false)
                }
                2->{
                    context?.showToast("请自行删除标签页才能继续添加新的标签哦")
                    return
                }
            }
        }
        //关闭分屏
        if(BrowserSplitScreen.hasSplitScreen()){
            BrowserSplitScreen.getSplitScreen()?.exitSplitScreen()
            getMTabAdapter().setSplitScreen(-1)
        }
        val newTab = buildTab(params)
        onTabCountChanged()
        mActiveTab = newTab
        getMTabController().moveTabToEnd(mActiveTab)
        getMTabController().setCurrentTab(mActiveTab)
        // No params means a blank tab, so the home page is shown.
        if (params == null) {
            switchToMain()
        }
        if (animate) {
            // The home layout, the main container and the bottom bar are brought to the front in
            // that order, which leaves the bottom bar on top. The card is added to the adapter
            // only after the slide-up ends. The cast requires the activity to be a
            // BrowserActivity.
            val homeParent = (mAct as BrowserActivity).findViewById<FrameLayout>(R.id.homePageLayout)
            homeParent.bringToFront()
            mMainContainer.bringToFront()
            mBottomBar.bringToFront()
            (findViewById<View>(R.id.mTagPagersManagerBottomBar) as RelativeLayout).alpha = 0f
            animateShowFromBottomToTop(homeParent, Runnable {
                hideTabs(false) //从下往上是主页动画 隐藏标签管理器
                getMTabAdapter().appendItem(mActiveTab, false)
                getMTabAdapter().setCurrent(getMTabController().getTabPosition(mActiveTab))
            })
        }else{
            getMTabAdapter().appendItem(newTab, false)
            getMTabAdapter().setCurrent(getMTabController().getTabPosition(newTab))
        }
    }

    /**
     * 构建一个新的tag
     */
    private fun buildTab(data: WebData? = null): BrowserTab {
        return getMTabController().createNewTab(data)
    }

    /**
     * 添加缓存网页
     */
    fun addNewTab(webDatas: List<WebData>?) {
        // A null list adds nothing. Each page is added without animation and becomes active in
        // turn, so the last page in the list ends up active.
        webDatas?.forEach {
            addTab(false, it)
        }
    }

    /**
     * 添加新网页
     */
    fun addNewTab(params: WebData) {
        addTab(false, params)
    }


    ///////////////////////////////////////////////////////////////////////////
    // public operator fun onClose
    ///////////////////////////////////////////////////////////////////////////

    override fun onTabCountChanged() {
        // With zero tabs nothing is reported or saved. Otherwise the count goes to the controller,
        // the active web refreshes its state, and the tabs are saved.
        if (getMTabController().tabCount == 0) { // 不是空
            return
        }
        mBrowserController.onWebCountChanged(getMTabController().tabCount)
        mActiveTab?.getKingWeb()?.refreshState()
        saveTabData()
    }

    ///////////////////////////////////////////////////////////////////////////
    // TotalEvent
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 切换无痕模式
     */
    fun switchNonTraceMode(noTraceMode:Boolean) {
        // Turning the mode off does nothing if the incognito objects were never created. In every
        // other case the mode is toggled, whatever the argument. After the toggle, entering the
        // mode slides the manager up, and leaving it deletes stored search records flagged as
        // privacy mode.
        if(!noTraceMode && (mNonTraceModeTabAdapter == null || mTabController == null)){
            return
        }
        applyNonTraceMode()
        if (nonTraceMode) {
            nonTraceModeText.visibility = View.VISIBLE
            mTabManagerVisible = true
            visibility = View.VISIBLE
            bringToFront()
            mTagPagersManagerBottomBar.visibility = View.VISIBLE
            mTagPagersManagerBottomBar.alpha = 1f
            animateShowFromBottomToTop(this, Runnable {
                StatusBarHelper.setStatusBarDarkFont(mAct, false)
                StatusBarHelper.setStatusBarColor(mAct, ContextCompat.getColor(mAct, R.color.mainBaseTopNight))
            })
        }else{
            DBManager.daoSession?.run {
                searchBeanDao?.let{
                    val searchBeanList = it.dbQuery()
                        .where(SearchBeanDao.Properties.PrivacyMode.eq(true))
                        .build().list()
                    it.dbDeleteAll(searchBeanList)
                }
            }
        }
    }

    /**
     * 标签页是否显示
     */
    fun isShowing(): Boolean{
        // True while the manager is visible and the main container is not GONE, which holds during
        // the show and hide transitions.
        return visibility == View.VISIBLE && mMainContainer.visibility != View.GONE
    }

    /**
     * 夜间模式切换
     */
    fun onNightModeChange() {
        incognitoMode.setTextColor(ContextCompat.getColorStateList(context, R.color.white))
        exitTabManager.setTextColor(ContextCompat.getColorStateList(context, R.color.white))
        deleteAllTag.setTextColor(ContextCompat.getColorStateList(context, R.color.white))
        restoreTag.setTextColor(ContextCompat.getColorStateList(context, R.color.white))
        mAddPager.setImageResource(R.drawable.ic_menu_add)
    }

    //将标签保存到本地
    fun saveTabData(){
        // Nothing is saved in non-trace mode. Tabs without a web or without web data are skipped.
        // The list is built on the UI thread and written on a background thread.
        if(SettingsManager.isNonTraceMode()){
            return
        }
        val tabList = mutableListOf<KingTabData>()
        getMTabController().browserTabs.forEach { tab ->
            tab.getKingWeb()?.let {
                it.getKingWebData()?.let { web ->
                    tabList.add(KingTabData(tab == mActiveTab, tab.isHome, web))
                }
            }
        }
        doAsync{
            SettingsManager.saveTabDatas(tabList)
        }
    }



    /**
     * 恢复标签页
     */
    fun restoreBrowserData() {
        // Saved tabs are loaded off the UI thread and rebuilt on it. An empty or missing list
        // restores nothing.
        doAsync {
            val tabList = SettingsManager.loadTabDatas()
            if (!tabList.isNullOrEmpty()) {
                uiThread {
                    restoreTabs(tabList)
                }
            }
        }
    }

    /**
     * 恢复标签页
     */
    internal fun restoreTabs(tabList: List<KingTabData>) {
        // A tab opened while the saved tabs were loading (a link from another app at the start)
        // stays the current one, and the restored tabs come back behind it.
        val openedTab = mActiveTab
        var curTab: BrowserTab? = null
        tabList.forEach {
            // A home entry, or one without web data, gets a fresh tab. A web entry gets its pages
            // added one by one.
            val restoredTab = if (!it.isHome && it.webData != null) {
                val tab = tabController.createNewTab()
                tab.setIsInHomePage(false)
                
                // An entry whose tab has no web is skipped entirely.
                val web = tab.getKingWeb() ?: return@forEach
                var tabIndex: Int? = null
                var webIndex = 0
                var lastIndex = -1
                var lastWebIndex = it.webData.size - 1
                var lastUrl = ""
                val size = it.webData.size - 1
                for ((i, item) in it.webData.withIndex()){
                    // A non-home page that repeats the URL just before it is skipped. With URLs a,
                    // a, b, only a and b are added. Multi-window pages are added but are not
                    // tracked as current or last.
                    if (item.url == lastUrl && !item.isHome) {
                        continue
                    }
                    if (item.isMutulWindow) {
                        web.addWebPage(item)
                        continue
                    }
                    if (!item.isHome) {
                        lastUrl = item.url ?: ""
                    }
                    val index = web.addWebPage(item)
                    // addWebPage returns -1 when a page is not added. Only added pages update the
                    // last index and the checked index.
                    if (index != -1) {
                        lastIndex = index
                        lastWebIndex = i
                    }
                    if (item.isCurrentChecked && index != -1) {
                        tabIndex = index
                        webIndex = i
                    }
                    if (i == size) {
                        break
                    }
                }
                //没有选中页面
                if (tabIndex == null) {
                    val list = mutableListOf<WebData>()
                    it.webData.forEach { item ->
                        if (!item.isHome && !item.isMutulWindow) {
                            list.add(item)
                        }
                    }
                    tabIndex = lastIndex
                    webIndex = lastWebIndex
                }
                if (tabIndex == null) {
                    return@forEach
                }
                web.setCurrentWebPage(tabIndex!!, false)
                // The tab's title comes from the saved page that was chosen as current.
                tab.mTitle = it.webData[webIndex].title
                tab
            } else {
                tabController.createNewTab()
            }
            // The saved home flag overrides the earlier setIsInHomePage(false). A checked entry
            // becomes current, and a single entry is always current. If several entries are
            // checked, the later one wins.
            restoredTab.setIsInHomePage(it.isHome)
            if (it.isChecked || tabList.size == 1) {
                curTab = restoredTab
            }
        }
        logTagged("restoreBrowserData", "curTab:$curTab")
        // Otherwise the checked tab is selected, or the last tab if none is checked. setCurrentTab
        // moves the chosen tab to the end and refreshes every card.
        if (openedTab != null) {
            setCurrentTab(openedTab, true)
        } else if (curTab == null) {
            setCurrentTab(tabController.browserTabs.last(), true)
        }else{
            setCurrentTab(curTab!!, true)
        }
        // setCurrentWebPage(0, true) runs only when no tab was open before and the chosen restored
        // tab is not a home tab.
        if(openedTab == null && curTab!=null && !curTab!!.isHome){
            getActiveTab()?.getKingWeb()?.setCurrentWebPage(0, true)
        }
        onTabCountChanged()
    }

    /**
     * 删除某个Tab
     */
    private fun removeTab(tab: BrowserTab, notify: Boolean = false){
        // Works like onRemoveTab, except that the last tab in the list always becomes active.
        getMTabController().removeTab(tab)
        getMTabAdapter().removeItem(tab, false)
        if (getMTabController().tabCount == 0) {
            return
        }
        mBrowserController.onWebCountChanged(getMTabController().tabCount)
        mActiveTab = getMTabController().browserTabs.last()
        getMTabController().moveTabToEnd(mActiveTab)
        getMTabController().setCurrentTab(mActiveTab)
        getMTabAdapter().setCurrent(getMTabController().currentPosition)
    }

    /**
     * 删除某个Tab
     */
    private fun removeTabAt(index: Int){
        // isCurrent must be read before removal, because positions shift afterwards. If a tab
        // other than the current one is removed, the active tab stays and only the cards are
        // redrawn.
        val isCurrent = index == getMTabController().currentPosition
        getMTabController().removeTab(index)
        getMTabAdapter().removeItemAt(index, false)
        if (getMTabController().tabCount == 0) { // 不需要判断空
            return
        }
        if (isCurrent) {
            // Example: removing C at current position 2 from [A,B,C] leaves [A,B]. B becomes
            // active, and the adapter marks position 1.
            mActiveTab = getMTabController().browserTabs.last()
            getMTabController().moveTabToEnd(mActiveTab)
            getMTabController().setCurrentTab(mActiveTab)
            getMTabAdapter().setCurrent(getMTabController().tabCount - 1)
        }
        getMTabAdapter().notifyChanged()
        mBrowserController.onWebCountChanged(getMTabController().tabCount)
    }

}
