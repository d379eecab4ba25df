/*
 * Hosts every browser tab as a KingWeb child of a horizontal LinearLayout (webBox) inside a
 * horizontal scroll view, each child sized to the screen width, and tracks which one is current.
 * mCurrentWebState is shared by the gesture listener, addNewWeb, goBack and stateChange: it is
 * STATE_FULL while one tab fills the screen, STATE_WINDOW in the scrollable overview, and
 * STATE_ANIMING while stateChange is fading between them. On construction initView either rebuilds
 * tabs from the WebData list kept by SettingsManager or opens a tab on the local home asset page,
 * and saveSharkData writes that list back after each state change. Tabs report selection, removal
 * and touch handling through the KingWebController callbacks, and changes flow on to
 * SharkBrowserController.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.fragment.app.FragmentManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.module.browser.SharkBrowserController
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.WebData
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.ext.LogUtils
import com.zendarel.sharkbrowser.ext.changeViewAlphaWithAnim
import com.zendarel.sharkbrowser.ext.dpToPx
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.ext.hideViewByChangeWidth
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.ext.moveViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.setWebTheme
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.ext.subString
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.manager.ThemeManager
import com.zendarel.sharkbrowser.widget.ScrollableHorizontalScrollView

/**
 * A null mBrowserController is tolerated everywhere: each use goes through ?. so events are simply
 * not reported.
 */
class SharkBrowser(
        context: Context?,
        fragmentManager: FragmentManager,
        private var mBrowserController: SharkBrowserController?
) : FrameLayout(context), KingWeb.KingWebController {

    /**
     * 当前web
     */
    private var mCurrentWeb: KingWeb? = null

    /**
     * Starts full-screen; addNewWeb silently does nothing while this is STATE_ANIMING, and goBack
     * treats any value other than STATE_FULL as a request to return to full view.
     */
    private var mCurrentWebState = STATE_FULL

    /**
     * One home page view shared by every tab: it is handed to each KingWeb constructor, and many
     * methods here simply delegate to it.
     */
    private var mHomePageView: BrowserHomeTwoPage = BrowserHomeTwoPage(context, fragmentManager, mBrowserController)

    /**
     * Only addNewWeb checks this cap (it refuses the 21st child with a toast); tabs added through
     * addNewWebInBackground are not counted against it.
     */
    private val mMaxTabNum = 20

    /**
     * Kept so webPageFind can detach the previous watcher before attaching a new one, leaving a
     * single watcher driving the search.
     */
    private var mFindWatcher: TextWatcher? = null

    init {
        // The layout must be inflated before any findViewById below, so initView runs first in
        // construction.
        initView(context)
    }

    /**
     * Example: page recovery on, start-with-blank off, last tab not closed takes the first branch
     * and restores every saved tab; any other mix first opens one home tab and then decides
     * whether more is needed.
     */
    private fun initView(context: Context?) {
        View.inflate(context, R.layout.view_shark_browser, this)
        // All three conditions must hold for a full restore; the else path always begins with a
        // fresh home tab at index 0.
        if (SettingsManager.getPageRecover() && !SettingsManager.isStartWithBlank() && !SettingsManager.isLastTabClosed()) {
            restoreBrowserData()
            addBrowerListener()
        } else {
            addNewWeb(null)
            if (SettingsManager.isStartWithBlank()) {
                addBrowerListener()
            } else {
                // Precedence here is (webDatas != null && size > 1) || !isLastTabClosed(), all
                // under !getPageRecover(); e.g. recovery off with three saved tabs reports
                // onNoTabs and installs no gesture listener on this path (restoreData adds one).
                val webDatas = SettingsManager.loadTabDatas()
                if (!SettingsManager.getPageRecover() && (webDatas != null && webDatas.size > 1 || !SettingsManager.isLastTabClosed()))
                    mBrowserController?.onNoTabs()
                else if (webDatas != null && webDatas.isNotEmpty()) {
                    // With recovery on and exactly one saved tab the home tab opened above is kept
                    // as is; otherwise restoreNoData replaces it.
                    if (webDatas.size == 1 && SettingsManager.getPageRecover()) {
                        addBrowerListener()
                    } else {
                        restoreNoData(webDatas)
                        addBrowerListener()
                    }
                } else {
                    addBrowerListener()
                }
            }
        }
    }

    /**
     * Gesture codes: 1 means a drag toward going back and 2 toward going forward, matching
     * canGoBack/goBack and canGoForward/goForward below.
     */
    private fun addBrowerListener() {
        findViewById<BrowserRootLayout>(R.id.browserRootBox).setGestureListener(object : BrowserRootLayout.GestureListener {
            // Uses !!, so this throws if no tab has become current yet.
            override fun dragCustomEnable(): Boolean = mCurrentWeb!!.mFullScrrenDragEnable

            override fun dragStartedEnable(i: Int, view: ImageView): Boolean {
                // Edge drags only start in full view, with the swipe-navigation setting on and at
                // least one tab present.
                if (mCurrentWebState == STATE_FULL) {
                    if (SettingsManager.getSwipeBackNext()) {
                        val webBox = findViewById<LinearLayout>(R.id.webBox)
                        if (webBox.childCount == 0)
                            return false
                        // getVpScrollState never yields null (it falls back to false), so this
                        // block only matters when the home pager reports true; then a tab showing
                        // its home page refuses the drag.
                        getVpScrollState()?.let {
                            if (it) {
                                if (mCurrentWeb?.isHomePageShowing()!!)
                                    return false
                            }
                        }
                        return when (i) {
                            1 -> canGoBack()
                            2 -> canGoForward()
                            else -> false
                        }

                    }
                    return false
                }
                return false
            }

            override fun onViewMaxPositionArrive(i: Int, view: ImageView) {
            }

            // Releasing past the maximum position performs the navigation that dragStartedEnable
            // checked was possible.
            override fun onViewMaxPositionReleased(i: Int, view: ImageView) {
                when (i) {
                    1 -> {
                        goBack()
                    }
                    2 -> {
                        goForward()
                    }
                }
            }

            override fun dragDeltaXEnable(i: Int, rangeFactor: Boolean): Boolean {
                // Evaluated on every call, even when the early return below is taken; it throws
                // through !! when there is no current tab.
                val webPageHorizontalSliding = isWebPageHorizontalSliding()
                // On the home page the drag is allowed when the pager is on page 0 and the drag is
                // a back drag, or on page 1 and a forward drag; otherwise the timing check
                // decides.
                if (rangeFactor && mCurrentWeb?.isHomePageShowing()!!
                        && (getShowPage() == 0 && 1 == i ||
                                getShowPage() == 1 && 2 == i)) {
                    return rangeFactor
                }
                return webPageHorizontalSliding
            }
        })
    }

    fun restoreData() {
        // Tears down and rebuilds all tabs from saved data, then installs the gesture listener.
        restoreBrowserDataTwo()
        addBrowerListener()
    }

    /**
     * Example: three saved tabs with index 1 checked adds saved tabs 0 and 2 at children 0 and 1,
     * then inserts a tab with no data at index 1, giving [0, new, 2]. webDatas must be non-null
     * (!!); initView only calls this with a non-empty list.
     */
    private fun restoreNoData(webDatas: List<WebData>?) {
        // Clears the home tab that initView added just before.
        findViewById<LinearLayout>(R.id.webBox).removeAllViews()
        val checkedPosition = webDatas!!.indexOfFirst { it.isCurrentChecked }
        val position = if (checkedPosition < 0) 0 else checkedPosition
        for (i in webDatas.indices) {
            if (i != position) {
                addNewWebInBackground(webDatas[i], mInBackGround = true)
            }
        }
        addNewWebInBackground(null, position, false)
        // The child indexes match the saved indexes because the checked slot was inserted back at
        // its own position.
        val otherWebs = (0 until webDatas.size).filter { it != position }.map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) }
        otherWebs.map { it as KingWeb }.forEach { it.setState(KingWeb.STATE_BROWSE, false) }
        val checkedWeb = findViewById<LinearLayout>(R.id.webBox).getChildAt(position) as KingWeb
        // The checked tab starts with an empty WebView holder; its content is restored in the
        // layout callback below.
        checkedWeb.findViewById<WebFrameLayout>(R.id.webViewBox).removeAllViews()
        // Runs once after first layout: a tab with a positive mLastCrestPosition reloads when its
        // title equals the WebView's original or current URL, otherwise restores the saved Bundle
        // (which must be non-null); a tab with a blank title loads its URL or reloads and clears
        // mIsNeedLoadUrl.
        checkedWeb.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (checkedWeb.mLastCrestPosition > 0) {
                    if (checkedWeb.mCurrentTitle == checkedWeb.mWebView.originalUrl) {
                        checkedWeb.mWebView.reload()
                    } else if (checkedWeb.mCurrentTitle == checkedWeb.mWebView.url) {
                        checkedWeb.mWebView.reload()
                    } else {
                        checkedWeb.mWebView.restoreState(webDatas[position].bundle!!)
                    }
                } else {
                    if (checkedWeb.mCurrentTitle.isNullOrBlank()) {
                        if (checkedWeb.mLastUrl.isBlank()) {
                            checkedWeb.gotoUrl()
                        } else {
                            checkedWeb.mWebView.reload()
                        }
                        checkedWeb.mIsNeedLoadUrl = false
                    }
                }
                checkedWeb.setState(KingWeb.STATE_BROWSE, true)
                // Removed only at the end of the callback so it does not run again on later
                // layouts.
                checkedWeb.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        // Handler() binds to the current thread's Looper; the back/forward refresh runs once, 1000
        // ms later, on whichever tab is current then.
        Handler().postDelayed({
            currentWeb()?.changeBackAndForward()
        }, 1000)
    }

    /**
     * Every existing child is hidden and destroyed first; only when the loop reaches the last
     * index are views removed and tabs rebuilt from saved data. With no children the loop body
     * never runs and nothing is rebuilt.
     */
    private fun restoreBrowserDataTwo() {
        val childCount = findViewById<LinearLayout>(R.id.webBox).childCount
        for (i in 0 until childCount) {
            val web = findViewById<LinearLayout>(R.id.webBox).getChildAt(i) as KingWeb
            mHomePageView.resetPosition()
            web.visibility = View.GONE
            web.destroyView()
            // The child count is unchanged during the loop because children are only hidden here,
            // so this matches exactly once, on the final iteration.
            if (i == findViewById<LinearLayout>(R.id.webBox).childCount - 1) {
                findViewById<LinearLayout>(R.id.webBox).removeAllViews()
                mCurrentWeb = null
                val webDatas = SettingsManager.loadTabDatas()
                if (webDatas == null || webDatas.isEmpty()) {
                    addNewWeb(null)
                } else {
                    val checkedPosition = webDatas.indexOfFirst { it.isCurrentChecked }
                    val position = if (checkedPosition < 0) 0 else checkedPosition
                    for (j in webDatas.indices) {
                        if (j != position) {
                            addNewWebInBackground(webDatas[j], mInBackGround = true)
                        }
                    }
                    // Unlike restoreNoData, the checked tab here receives its own saved WebData.
                    addNewWebInBackground(webDatas[position], position, false)
                    val otherWebs = (0 until webDatas.size).filter { it != position }.map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) }
                    otherWebs.map { it as KingWeb }.forEach { it.setState(KingWeb.STATE_BROWSE, false) }
                    val checkedWeb = findViewById<LinearLayout>(R.id.webBox).getChildAt(position) as KingWeb
                    // The listener is removed first, then the checked tab is made current with an
                    // instant scroll and the final tab count is reported.
                    checkedWeb.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            checkedWeb.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            checkedWeb.setState(KingWeb.STATE_BROWSE, true)
                            setCurrentWeb(checkedWeb, true)
                            mBrowserController?.onWebCountChanged(webDatas.size)
                        }
                    })
                }
                mHomePageView.resetPosition()
            }
        }
    }

    /**
     * Example: four saved tabs with none checked gives position 0; tabs 1 to 3 are appended as
     * children 0 to 2, then tab 0 is inserted at index 0, restoring the saved order. The
     * controller sees counts 1 to 4 as tabs are added, then 4 again after layout.
     */
    private fun restoreBrowserData() {
        val webDatas = SettingsManager.loadTabDatas()
        if (webDatas == null || webDatas.isEmpty()) {
            addNewWeb(null)
        } else {
            val checkedPosition = webDatas.indexOfFirst { it.isCurrentChecked }
            val position = if (checkedPosition < 0) 0 else checkedPosition
            for (i in webDatas.indices) {
                if (i != position) {
                    addNewWebInBackground(webDatas[i], mInBackGround = true)
                }
            }
            addNewWebInBackground(webDatas[position], position, false)
            val otherWebs = (0 until webDatas.size).filter { it != position }.map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) }
            otherWebs.map { it as KingWeb }.forEach { it.setState(KingWeb.STATE_BROWSE, false) }
            val checkedWeb = findViewById<LinearLayout>(R.id.webBox).getChildAt(position) as KingWeb
            checkedWeb.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    checkedWeb.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    checkedWeb.setState(KingWeb.STATE_BROWSE, true)
                    setCurrentWeb(checkedWeb, true)
                    mBrowserController?.onWebCountChanged(webDatas.size)
                }
            })
            Handler().postDelayed({
                currentWeb()?.changeBackAndForward()
            }, 1000)
        }

    }


    fun updateWeather() {
        mHomePageView.updateWeather()
    }

    fun updateSe() {
        mHomePageView.updateSe()
    }

    /**
     * Home pager page index; dragDeltaXEnable compares it with 0 and 1.
     */
    fun getShowPage(): Int = mHomePageView.showPage

    /**
     * 获取当前web
     */
    fun currentWeb(): KingWeb? {
        // Falls back to the first child when nothing is current; returns null when webBox is empty
        // or that child is not a KingWeb.
        if (mCurrentWeb == null) {
            mCurrentWeb = findViewById<LinearLayout>(R.id.webBox).getChildAt(0) as? KingWeb
        }
        return mCurrentWeb
    }

    /**
     * 添加新标签页 href="file:///android_asset/fingertip.html"
     */
    @JvmOverloads
    fun addNewWeb(webData: WebData?, isFullWindow: Boolean = false) {
        // The tab cap is checked before the animation guard, so only the cap shows a toast.
        if (findViewById<LinearLayout>(R.id.webBox).childCount >= mMaxTabNum) {
            showToast(context, resources.getString(R.string.tabMax))
            return
        }
        if (mCurrentWebState == STATE_ANIMING)
            return
        // The previous tab is deselected; isFullWindow picks browse over view state for it.
        mCurrentWeb?.setState(if (isFullWindow) KingWeb.STATE_BROWSE else KingWeb.STATE_VIEW, false)
        val web = KingWeb(context, mHomePageView, webData, mBrowserController)
        // A tab opened without data starts on the local home asset page.
        if (webData == null)
            web.mCurrentUrl = "file:///android_asset/fingertip.html"
        web.setState(KingWeb.STATE_BROWSE, true)
        web.kingWebController = this
        // Appended after every existing tab, at index childCount.
        findViewById<LinearLayout>(R.id.webBox).addView(web, findViewById<LinearLayout>(R.id.webBox).childCount)
        val webParams = web.layoutParams as LinearLayout.LayoutParams
        webParams.width = web.context.screenWidth()
        webParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        web.layoutParams = webParams
        // The new tab becomes current only after it has been laid out, because setCurrentWeb
        // scrolls to its left edge, which is known only then; the count is reported immediately.
        web.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                web.viewTreeObserver.removeOnGlobalLayoutListener(this)
                setCurrentWeb(web)
            }
        })
        mBrowserController?.onWebCountChanged(findViewById<LinearLayout>(R.id.webBox).childCount)
        Handler().postDelayed({
            currentWeb()?.changeBackAndForward()
        }, 1000)
    }

    /**
     * 在后台添加新标签页
     */
    private fun addNewWebInBackground(webData: WebData?, position: Int = findViewById<LinearLayout>(R.id.webBox).childCount, mInBackGround: Boolean) {
        // The default position is read at call time, so tabs are appended; there is no tab-cap or
        // animation check and the current tab does not change.
        val web = KingWeb(context, mHomePageView, webData, mBrowserController, mInBackGround)
        web.kingWebController = this
        findViewById<LinearLayout>(R.id.webBox).addView(web, position)
        val webParams = web.layoutParams as LinearLayout.LayoutParams
        webParams.width = web.context.screenWidth()
        webParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        web.layoutParams = webParams
        mBrowserController?.onWebCountChanged(findViewById<LinearLayout>(R.id.webBox).childCount)
    }

    /**
     * 在后台加开新标签页
     */
    fun openInBackground(url: String?) {
        // A null URL is ignored; the tab is built from the URL with an empty second WebData value.
        url ?: return
        addNewWebInBackground(WebData(url, "", false), mInBackGround = true)
    }

    /**
     * 在新窗口打开链接
     */
    fun openInNewWindow(url: String?) {
        url ?: return
        // Opens as the new current tab, subject to the cap and animation checks in addNewWeb.
        addNewWeb(WebData(url, "", false))
    }

    fun openInNewWindow(url: String?, isFullWindow: Boolean) {
        url ?: return
        // isFullWindow decides whether the tab being left goes to browse or view state.
        addNewWeb(WebData(url, "", false), isFullWindow)
    }

    /**
     * 复制此链接url
     */
    fun copyLinkToClipboard(url: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Sets the URL as the primary clip through ClipboardManager's text property.
        clipboard.text = url
    }

    /**
     * 删除标签页
     */
    private fun removeWeb(kingWeb: KingWeb, isRemoveChecked: Boolean, isLastOne: Boolean, removedPosition: Int) {
        // Example: four tabs with the current one at index 1 removed makes the former index 2 (now
        // index 1) current; removing the current last tab at index 3 makes index 2 current.
        // Removing a non-current tab leaves mCurrentWeb unchanged.
        kingWeb.destroyView()
        findViewById<LinearLayout>(R.id.webBox).removeView(kingWeb)
        // The browser never stays empty: removing the only tab opens a fresh home tab.
        if (findViewById<LinearLayout>(R.id.webBox).childCount == 0) {
            addNewWeb(null)
            mHomePageView.resetPosition()
        } else if (isRemoveChecked) {
            mCurrentWeb = findViewById<LinearLayout>(R.id.webBox).getChildAt(if (isLastOne) findViewById<LinearLayout>(R.id.webBox).childCount - 1 else removedPosition) as? KingWeb
            mCurrentWeb?.checkSelf()
            mCurrentWeb?.setState(KingWeb.STATE_VIEW, true)
        }
        mBrowserController?.onWebCountChanged(findViewById<LinearLayout>(R.id.webBox).childCount)
    }

    /**
     * 有动画删除标签页
     */
    private fun removeWebWithAnim(kingWeb: KingWeb) {
        // Index, current-ness and last-ness are captured before any width change because they are
        // used after the view is gone.
        val removedPosition = findViewById<LinearLayout>(R.id.webBox).indexOfChild(kingWeb)
        val isRemoveChecked = kingWeb == currentWeb()
        val isLastOne = removedPosition == findViewById<LinearLayout>(R.id.webBox).childCount - 1
        // The rightmost tab is removed at once, without the shrink animation.
        if (isLastOne) {
            removeWeb(kingWeb, isRemoveChecked, isLastOne, removedPosition)
            return
        }
        try {
            kingWeb.hideViewByChangeWidth(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator?) {
                    val value = animation!!.animatedValue as Float
                    val params = kingWeb.layoutParams
                    params.width = value.toInt()
                    kingWeb.layoutParams = params
                    // Removal waits for the animated width to reach exactly 0f.
                    if (value == 0f) {
                        removeWeb(kingWeb, isRemoveChecked, isLastOne, removedPosition)
                    }
                }
            })
        } catch (e: Exception) {
            // If starting the animation throws, the tab is removed without it.
            removeWeb(kingWeb, isRemoveChecked, isLastOne, removedPosition)
            e.printStackTrace()
        }
    }


    /**
     * Each tab fades over 300 + 20·i ms, so with five tabs durations run 300 to 380 ms and the
     * highest index ends last. Only that tab's end callback removes all views, clears mCurrentWeb
     * and opens a fresh home tab; an empty webBox starts nothing.
     */
    fun clearAllWeb() {
        val childCount = findViewById<LinearLayout>(R.id.webBox).childCount
        for (i in 0 until childCount) {
            val web = findViewById<LinearLayout>(R.id.webBox).getChildAt(i) as KingWeb
            web.changeViewAlphaWithAnim(1f, 0f, (300 + (i * 20)).toLong(), object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    mHomePageView.resetPosition()
                    web.visibility = View.GONE
                    web.destroyView()
                    // The child count is still the original one here because no views are removed
                    // until this final callback.
                    if (i == findViewById<LinearLayout>(R.id.webBox).childCount - 1) {
                        findViewById<LinearLayout>(R.id.webBox).removeAllViews()
                        mCurrentWeb = null
                        addNewWeb(null)
                        mHomePageView.resetPosition()
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
        }
    }


    /**
     * 回到主页
     */
    fun toHome() {
        // The three log lines only record visibility of the current tab's cover, home box and
        // novel box.
        currentWeb()?.closeLongMenu()
        LogUtils.log(this, "cover${currentWeb()?.findViewById<ImageView>(R.id.cover)?.visibility}")
        LogUtils.log(this, "homepage${currentWeb()?.findViewById<FrameLayout>(R.id.homePageBox)?.visibility}")
        LogUtils.log(this, "novelFragmentBox${currentWeb()?.findViewById<FrameLayout>(R.id.novelFragmentBox)?.visibility}")
        // Every tab's home box is made visible, not only the current one.
        val webList = (0 until findViewById<LinearLayout>(R.id.webBox).childCount).map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
        webList.forEach {
            it.findViewById<FrameLayout>(R.id.homePageBox).visibility = View.VISIBLE
        }
        // When the current tab has no home box, it is not visible, or read mode is on, the tab's
        // WebView is marked back-capable but not forward-capable and loads the local home asset
        // page; otherwise the shared home page view is restored.
        if (currentWeb()?.findViewById<FrameLayout>(R.id.homePageBox) == null || currentWeb()?.findViewById<FrameLayout>(R.id.homePageBox)?.visibility != View.VISIBLE
                || currentWeb()?.mIsReadMode == true) {
            currentWeb()?.mWebView?.canBack = true
            currentWeb()?.mWebView?.canForward = false
            currentWeb()?.showHomePage(true)
            currentWeb()?.gotoUrl("file:///android_asset/fingertip.html")
            return
        }
        mHomePageView.restoration()
    }

    /**
     * 通过url跳转
     */
    fun toUrl(url: String) {
        currentWeb()?.gotoUrl(url)
        // Any destination other than the local home asset page pauses home page video.
        if (url != "file:///android_asset/fingertip.html") {
            pauseTabVideo()
        }
    }

    fun getNovelReaderUrl(): String? {
        // Reads mCurrentWeb directly, so this is null until a tab has been made current, even when
        // tabs exist.
        return mCurrentWeb?.getNovelReaderUrl()
    }

    fun getNovelReaderTitle(): String? {
        return mCurrentWeb?.getNovelReaderTitle()
    }

    /**
     * 回退
     */
    fun goBack(): Boolean {
        // In overview or mid-animation, back returns the current tab to full view and reports
        // true; in full view it asks the tab, and any exception yields false.
        closePageFind()
        var goBack = false
        if (mCurrentWebState != STATE_FULL) {
            setCurrentWeb(mCurrentWeb)
            goBack = true
        } else if (currentWeb() != null) {
            currentWeb()?.closeLongMenu()
            try {
                goBack = currentWeb()?.goBack()!!
            } catch (e: Exception) {

            }
        }
        return goBack
    }

    fun canGoBack(): Boolean {
        // Throws through !! when there is no tab.
        return currentWeb()?.thisCanGoBack()!!
    }

    /**
     * 前进
     */
    fun goForward(): Boolean {
        closePageFind()
        currentWeb()?.closeLongMenu()
        // Unlike goBack, exceptions are not caught here, and !! throws when there is no tab.
        return currentWeb()?.goForward()!!
    }

    fun canGoForward(): Boolean {
        return currentWeb()?.thisCanGoForWord()!!
    }

    fun pause() {
        // Only the current tab is paused or resumed here.
        currentWeb()?.pause()
    }

    fun resume() {
        currentWeb()?.resume()
    }

    /**
     * 刷新页面
     */
    fun refresh() {
        // Reloads only when the current tab has a browser WebView.
        currentWeb()?.browserWeb()?.reload()
    }

    /**
     * 暂停在主页的webView视频
     */
    fun pauseTabVideo() {
        mHomePageView.doWindowPause()
    }

    /**
     * 退出编辑模式
     */
    fun exitHomeBookmarkEditMode() {
        mHomePageView.exitHomeBookmarkEditMode()
    }

    /**
     * 进入编辑模式
     */
    fun toHomeBookmarkEditMode() {
        mHomePageView.toHomeBookmarkEditMode()
    }

    /**
     * 无图模式
     */
    fun setImageBlock(block: Boolean) {
        (0 until findViewById<LinearLayout>(R.id.webBox).childCount).map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }.forEach { it.blockImage(block) }
    }

    /**
     * 黑夜模式，切换当前web背景
     */
    fun changeWebBg(isChangeBg: Boolean) {
        // Only the current tab is dimmed (0.6) in night mode or restored (1); the icon is hidden
        // only while dimmed.
        if (isChangeBg && SettingsManager.isNightMode()) {
            findViewById<ImageView>(R.id.sharkIcon).visibility = View.GONE
            mCurrentWeb?.webNightBg(0.6f)
        } else {
            findViewById<ImageView>(R.id.sharkIcon).visibility = View.VISIBLE
            mCurrentWeb?.webNightBg(1f)
        }

    }

    fun saveSharkData(url: String) {
        // Saves every tab's data in child order, even an empty list; the page-showing flag is
        // written only when at least one tab exists, and is false for the home asset URL, which
        // stateChange always passes.
        val webList = (0 until findViewById<LinearLayout>(R.id.webBox).childCount).map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
        val webDatas = webList.map { it.kingWebData }
        SettingsManager.saveTabDatas(webDatas)
        if (webDatas.isEmpty()) {
            return
        }
        SettingsManager.setWebPageShowing(url != "file:///android_asset/fingertip.html")
    }

    /**
     * 添加首页收藏夹
     */
    fun updateHomeBookMark(data: Intent) {
        mHomePageView.updateHomeBookMark(data)
    }

    fun updateHomeBookMark(data: HomeBookmarkBean) {
        mHomePageView.updateHomeBookMark(data)
    }


    /**
     * 刷新书签
     */
    fun notifyData() {
        mHomePageView.loadData()
    }

    /*
        切换当前Web-并滚到当前web
    */
    fun setCurrentWeb(mWeb: KingWeb? = mCurrentWeb, immediately: Boolean = false) {
        // The default mWeb is read at call time; with a null tab only the 500 ms back/forward
        // refresh below runs.
        if (mWeb != null) {
            if (mCurrentWeb != mWeb) {
                mCurrentWeb = mWeb
            }
            setWebTheme(mWeb.mWebView, ThemeManager.currentTheme())
            // The first argument to onWebSelected is always an empty string here; the tab is
            // identified by its WebView index.
            mBrowserController?.onWebSelected("", mWeb.mWebView.index)
            // immediately chooses an instant scroll (restores use it) over a smooth one.
            if (immediately)
                findViewById<ScrollableHorizontalScrollView>(R.id.scrollView).scrollTo(mWeb.left, 0)
            else
                findViewById<ScrollableHorizontalScrollView>(R.id.scrollView).smoothScrollTo(mWeb.left, 0)
            // Zero delay still defers the switch to full view until after the current message,
            // when the scroll has been started.
            Handler().postDelayed({
                stateChange(STATE_FULL)
            }, 0)
        }
        Handler().postDelayed({
            currentWeb()?.changeBackAndForwardSelect()
        }, 500)
    }

    fun changeBoxBg() {
        val webList = (0 until findViewById<LinearLayout>(R.id.webBox).childCount).map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
        webList.forEach {
            // Applies to every tab, not only the current one.
            it.webViewPageNightJs()
            it.changeSearchEditColor()
        }

    }

    fun changedBoxNightMode() {
        val webList = (0 until findViewById<LinearLayout>(R.id.webBox).childCount).map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
        webList.forEach {
            // Resumes every tab's WebView, including those paused by pauseBoxView.
            it.mWebView.onResume()
            it.refreshNightMode()
        }
    }

    fun pauseBoxView() {
        val webList = (0 until findViewById<LinearLayout>(R.id.webBox).childCount).map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
        webList.forEach {
            if (it != mCurrentWeb) {
                // Every WebView except the current tab's is paused.
                it.mWebView.onPause()
            }
        }
    }

    fun stateChange(state: Int) {
        // These two steps run even when the state is unchanged; values other than STATE_WINDOW and
        // STATE_FULL do nothing beyond them.
        currentWeb()?.closeLongMenu()
        mHomePageView.refreshScreenShot()
        if (mCurrentWebState == state)
            return
        // To overview: every tab gets rounded corners, moves toward view state (selected only for
        // the current tab) and a 20 dp right margin, then the scroll view fades 1 to 0.7 over 200
        // ms.
        if (state == STATE_WINDOW) {
            pause()
            val webList = (0 until findViewById<LinearLayout>(R.id.webBox).childCount).map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
            webList.forEach {
                it.refreshNightMode()
                it.setCorner(true)
                it.setState(KingWeb.STATE_BROWSERTOVIEW, it == mCurrentWeb)
                val webParams = it.layoutParams as LinearLayout.LayoutParams
                webParams.rightMargin = context.dpToPx(20)
                it.layoutParams = webParams
            }
            // Posted so the scroll to the current tab uses positions after the new margins are
            // laid out.
            findViewById<ScrollableHorizontalScrollView>(R.id.scrollView).post({
                mCurrentWeb?.let {
                    findViewById<ScrollableHorizontalScrollView>(R.id.scrollView).scrollTo(it.left, 0)
                }
            })
            findViewById<ScrollableHorizontalScrollView>(R.id.scrollView).changeViewAlphaWithAnim(1f, 0.7f, 200, object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // The state becomes STATE_WINDOW only when the fade ends; between start and
                    // end it is STATE_ANIMING.
                    mCurrentWebState = STATE_WINDOW
                    val webList = (0 until findViewById<LinearLayout>(R.id.webBox).childCount).map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
                    webList.forEach {
                        it.refreshNightMode()
                        it.setState(KingWeb.STATE_VIEW, it == mCurrentWeb)
                    }
                    saveSharkData("file:///android_asset/fingertip.html")
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                    mCurrentWebState = STATE_ANIMING
                    findViewById<ScrollableHorizontalScrollView>(R.id.scrollView).setEnableScrolling(true)
                    mBrowserController?.onWindowAnimStart()
                }
            })
        } else if (state == STATE_FULL) {
            // To full view: tabs move toward browse state and lose their corners; margins return
            // to 0 and the state becomes STATE_FULL only when the 0.7 to 1 fade ends.
            resume()
            val webList = (0 until findViewById<LinearLayout>(R.id.webBox).childCount).map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
            webList.forEach {
                it.setState(KingWeb.STATE_VIEWTOBROWSE, it == mCurrentWeb)
                it.setCorner(false)
            }
            findViewById<ScrollableHorizontalScrollView>(R.id.scrollView).changeViewAlphaWithAnim(0.7f, 1f, 200, object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    mCurrentWebState = STATE_FULL
                    val webList = (0 until findViewById<LinearLayout>(R.id.webBox).childCount).map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }
                    webList.forEach {
                        val webParams = it.layoutParams as LinearLayout.LayoutParams
                        webParams.rightMargin = context.dpToPx(0)
                        it.layoutParams = webParams
                        it.setState(KingWeb.STATE_BROWSE, it == mCurrentWeb)
                    }
                    saveSharkData("file:///android_asset/fingertip.html")
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                    mCurrentWebState = STATE_ANIMING
                    // Horizontal scrolling is disabled so the full-screen tab cannot be swiped
                    // away.
                    findViewById<ScrollableHorizontalScrollView>(R.id.scrollView).setEnableScrolling(false)
                    mBrowserController?.onFullAnimStart()
                }
            })
        }
    }

    override fun onWebChecked(web: KingWeb?) {
        // The tab is made current first; the controller is told about URL, back/forward ability
        // and title only when URL, browser WebView and title are all non-null.
        setCurrentWeb(web)
        currentWeb()?.mCurrentUrl ?: return
        currentWeb()?.browserWeb() ?: return
        currentWeb()?.mCurrentTitle ?: return
        mBrowserController?.onUrlChanged(currentWeb()?.mCurrentUrl!!, currentWeb()?.browserWeb()?.canGoBack()!!, currentWeb()?.browserWeb()?.canGoForward()!!)
        mBrowserController?.onTitleChanged(currentWeb()?.mCurrentTitle!!, currentWeb()?.mCurrentUrl ?: "")
    }

    override fun onWebOperate(operating: Boolean) {
        // While a tab reports it is being operated, horizontal tab scrolling is turned off.
        findViewById<ScrollableHorizontalScrollView>(R.id.scrollView).setEnableScrolling(!operating)
    }

    override fun onWebRemoved(kingWeb: KingWeb) {
        removeWebWithAnim(kingWeb)
    }

    fun refreshCurrentFragment() {
        mHomePageView.refreshCurrentFragment()
    }

    fun changeWebBG() {
        // The URL is reported whenever it is non-null, including the home page.
        if (mCurrentWeb?.mCurrentUrl != null) {
            mBrowserController?.onCurrentUrlChanged(mCurrentWeb?.mCurrentUrl!!)
        }
        // A null current tab also enters this branch, but then no WebView exists and no script
        // runs; for a real page the script switches its theme to match night mode.
        if (mCurrentWeb?.mCurrentUrl != "file:///android_asset/fingertip.html") {
            if (SettingsManager.isNightMode()) {
                mCurrentWeb?.mWebView?.also { loadJs(it, "window.\$UCThemeManager['Theme'].changeTheme('NightMode', true);") }
            } else {
                mCurrentWeb?.mWebView?.also { loadJs(it, " window.\$UCThemeManager['Theme'].changeTheme('Classic', true);") }
            }
        }
        mHomePageView.switchBgLightMode()
    }

    fun closePageFind() {
        // Clearing the field also fires the find watcher if one is attached, which searches with
        // an empty string.
        mCurrentWeb?.mWebView?.clearMatches()
        val editText = findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit)
        editText.text.clear()
        if (findViewById<LinearLayout>(R.id.rlPageFind).visibility == View.VISIBLE) {
            // The bar is hidden after 200 ms, and only if it was visible at call time.
            Handler().postDelayed({
                findViewById<LinearLayout>(R.id.rlPageFind).visibility = View.GONE
            }, 200)
        }
    }

    fun setShowOrHide(show: Boolean, rootViewVisibleHeight: Int, visibleHeight: Int) {
        if (show) {
            // Example: with rootViewVisibleHeight 2000 px, visibleHeight 1200 px and 48 dp = 144
            // px, the find bar moves to -656 px; hiding moves it back to 0 over 100 ms.
            if (findViewById<LinearLayout>(R.id.rlPageFind).visibility == View.VISIBLE)
                findViewById<LinearLayout>(R.id.rlPageFind).moveViewOnYWithAnim(-(rootViewVisibleHeight - visibleHeight - context!!.dpToPx(48)).toFloat(), 200, null)
        } else {
            if (findViewById<LinearLayout>(R.id.rlPageFind).visibility == View.VISIBLE)
                findViewById<LinearLayout>(R.id.rlPageFind).moveViewOnYWithAnim(0f, 100, null)
            // Focusability is turned off here and turned back on by the field's click listener in
            // webPageFind.
            findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit).isFocusable = false
        }
    }

    fun webPageFind() {
        mBrowserController?.showInput(findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit))
        // The WebView is captured once: after switching tabs, search keeps targeting this one
        // until webPageFind runs again.
        val web = mCurrentWeb?.mWebView
        findViewById<LinearLayout>(R.id.rlPageFind).visibility = View.VISIBLE
        mFindWatcher?.let { findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit).removeTextChangedListener(it) }
        // Each text change searches again with the trimmed text.
        val findWatcher = object : TextWatcher {
            override fun afterTextChanged(edit: Editable?) {
                web?.findAllAsync(findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit).text.toString().trim())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }
        mFindWatcher = findWatcher
        findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit).addTextChangedListener(findWatcher)
        // Click and find listeners replace any set by an earlier call, so they do not stack; the
        // keyboard is closed first when a match count is showing.
        findViewById<View>(R.id.view).findViewById<RelativeLayout>(R.id.findNext).setOnClickListener({
            if (findViewById<View>(R.id.view).findViewById<LinearLayout>(R.id.findNumLayout).visibility == View.VISIBLE) {
                mBrowserController?.closeInput(findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit))
            }
            web?.findNext(true)
        })
        findViewById<View>(R.id.view).findViewById<RelativeLayout>(R.id.findPre).setOnClickListener({
            if (findViewById<View>(R.id.view).findViewById<LinearLayout>(R.id.findNumLayout).visibility == View.VISIBLE)
                mBrowserController?.closeInput(findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit))
            web?.findNext(false)
        })
        findViewById<View>(R.id.view).findViewById<RelativeLayout>(R.id.findClose).setOnClickListener({
            web?.clearMatches()
            mBrowserController?.closeInput(findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit))
            closePageFind()
        })
        // activeMatchOrdinal is zero-based: the third of seven matches shows 3 and 7; with no
        // matches the count row is INVISIBLE, still holding its space.
        web?.setFindListener { activeMatchOrdinal, numberOfMatches, isDoneCounting ->
            if (numberOfMatches != 0) {
                findViewById<View>(R.id.view).findViewById<LinearLayout>(R.id.findNumLayout).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.view).findViewById<LinearLayout>(R.id.findNumLayout).visibility = View.INVISIBLE
            }
            findViewById<View>(R.id.view).findViewById<TextView>(R.id.currentNum).text = (activeMatchOrdinal + 1).toString()
            findViewById<View>(R.id.view).findViewById<TextView>(R.id.totalNum).text = numberOfMatches.toString()
        }
        findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit).setOnClickListener({
            val findEdit = findViewById<View>(R.id.view).findViewById<EditText>(R.id.findEdit)
            findEdit.isFocusable = true
            findEdit.isFocusableInTouchMode = true
            findEdit.requestFocus()
            mBrowserController?.showInput(findEdit)
        })
    }

    fun changeHomeIconBg() {
        mHomePageView.setHomeIconBg()
    }

    fun vpIsScroll(isScroll: Boolean) {
        mHomePageView.setVpScrollEnable(isScroll)
    }

    fun getVpScrollState(): Boolean? {
        // The elvis fallback means this never returns null despite the nullable type.
        return mHomePageView.getVpScrollState() ?: false
    }

    fun homeVpIsScroll(isScroll: Boolean) {
        mHomePageView.homeVpIsScroll(isScroll)
    }

    fun onPassTheAudit() {
        mHomePageView.onPassTheAudit()
    }

    fun doPageTranslate() {
    }

    fun doKingWebChange(tag: String) {
        var drot = true
        val firstWeb = findViewById<LinearLayout>(R.id.webBox).getChildAt(0) as KingWeb
        (0 until findViewById<LinearLayout>(R.id.webBox).childCount).map { findViewById<LinearLayout>(R.id.webBox).getChildAt(it) as KingWeb }.forEach {
            if (it.tag == tag) {
                drot = false
            }
        }
    }

    fun isWebPageHorizontalSliding(): Boolean{
        // Only a deltaX timestamp at most 60 ms old counts as sliding: 40 ms ago gives true, 75 ms
        // gives false. Throws through !! when there is no current tab.
        var time = System.currentTimeMillis() - mCurrentWeb?.deltaXData!!.timeStamp
        var rangeFactor = (time) <= 60
        val scale = mCurrentWeb?.scale
        // an Int compared with the Float scale is never equal, so only the decimal digits decide
        if ((SharkApp.instance.dpToPx(1) as Any) != scale && scale.toString().contains(".")) {
            // A null scale prints as text without a dot and skips this check; otherwise any
            // non-zero character in the fractional part returned by subString(2, length) clears
            // the flag.
            scale.toString().split(".").let {
                if (it.size > 1) {
                    val text = it[1].subString(2, it[1].length)
                    for (index in text.indices) {
                        if (text[index] != '0')
                            rangeFactor = false
                    }
                }
            }
        }
        return rangeFactor
    }
    /**
     * Only equality of these three values matters; mCurrentWebState holds one of them at all
     * times.
     */
    companion object {
        val STATE_WINDOW = 1001
        val STATE_FULL = 1002
        val STATE_ANIMING = 1003
    }

}
