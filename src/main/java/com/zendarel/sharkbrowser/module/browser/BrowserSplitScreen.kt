/*
 * Adds a second pane below the main browser container, giving each pane half of the container's
 * saved full height, and shows either a home page or the active tab's KingWeb in the pane's own
 * container. The companion keeps a single instance: openSplitScreen tears down any existing one,
 * builds a new view, injects the container, controller and tab manager, and only then calls
 * initView, because setup reads those lateinit fields. Dragging the handle moves pixels from one
 * pane to the other. Touches on the root layout tell the tab manager which pane has focus, and
 * exitSplitScreen restores the container to full height and clears the instance.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.module.home.BrowserHomePage
import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import com.calsavik.ext.ContextUtils
import com.calsavik.ext.logTagged
import kotlin.properties.Delegates

class BrowserSplitScreen(context: Context) : FrameLayout(context), BrowserUiController {
    private lateinit var mHomePage: BrowserHomePage
    private lateinit var mMainContainer: FrameLayout
    private var lastY: Int = 0
    private lateinit var mBrowserImpl: SharkBrowserController
    private lateinit var mMultTabManager: BrowserTabManager

    companion object {
        /**
         * The only live split screen; openSplitScreen sets it and exitSplitScreen sets it back to
         * null, so hasSplitScreen follows that lifecycle.
         */
        private var instance: BrowserSplitScreen? = null

        /**
         * Set to true on open and by touches inside the split pane; set to false by touches above
         * it and on exit.
         */
        var isSplitScreenShowing = false
            private set

        fun getSplitScreen(): BrowserSplitScreen? {
            return instance
        }

        fun hasSplitScreen(): Boolean {
            return getSplitScreen() != null
        }

        /**
         * Full container height, recorded only when no split exists; reading it before the first
         * assignment throws IllegalStateException, because it uses Delegates.notNull.
         */
        private var mMainContainerHight by Delegates.notNull<Int>()

        fun openSplitScreen(context: Context, mainContainer: FrameLayout, browserImpl: SharkBrowserController, multTabManager: BrowserTabManager) {
            // When a split is being replaced, the saved height is kept, since exitSplitScreen only
            // requests a layout and the container's height is still its split value at this point.
            if (getSplitScreen() != null) {
                //如果有分屏view
                getSplitScreen()?.exitSplitScreen()
                //退出分屏
            } else {
                //保存分屏之前的容器高度
                mMainContainerHight = mainContainer.height
            }
            //分屏正在显示
            isSplitScreenShowing = true
            // The instance is stored before its fields are set, because the following lines reach
            // it through getSplitScreen().
            instance = BrowserSplitScreen(context)
            getSplitScreen()?.mMainContainer = mainContainer
            getSplitScreen()?.mBrowserImpl = browserImpl
            getSplitScreen()?.mMultTabManager = multTabManager
            getSplitScreen()?.initView()

        }

    }
    /**
     * 设置事件
     */
    private fun initEvent() {
        val splitScreenDrag = findViewById<ImageView>(R.id.splitScreenDrag)
        // Uses rawY (screen coordinates), because the handle moves as the panes resize and
        // view-relative coordinates would shift under the finger. Example: down at 800 and move to
        // 830 gives movedY 30, so the main pane grows by 30 px and this pane shrinks by 30 px.
        splitScreenDrag.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastY = event.rawY.toInt()
                    v.isPressed = true
                }
                MotionEvent.ACTION_MOVE -> {
                    val eventY = event.rawY.toInt()
                    val movedY = eventY - lastY
                    logTagged("splitScreenDrag","movedY:$movedY")
                    updateSplitScreenHeight(movedY)
                    lastY = eventY
                }
                MotionEvent.ACTION_UP -> {
                    v.isPressed = false
                    // Posted so the web views are laid out again after the layout pass that the
                    // last drag step triggers.
                    post(object : Runnable{
                        override fun run() {
                            if (mMainContainer.childCount > 0 && (mMainContainer.getChildAt(0) is KingWeb)){
                                (mMainContainer.getChildAt(0) as KingWeb?)?.requestLayout()
                                (mMainContainer.getChildAt(0) as? KingWeb)?.curWebView?.requestLayout()
                            }
                            val activeTab = mMultTabManager.getActiveTab()
                            activeTab?.getKingWeb()?.requestLayout()
                            mMultTabManager.getActiveTab()?.getKingWeb()?.curWebView?.requestLayout()
                        }
                    })
                }
            }
            // Consuming every event keeps the following MOVE and UP events coming to this
            // listener.
            true
        }

        //关闭事件
        findViewById<ImageView>(R.id.splitScreenClose)
            .setOnClickListener {
                exitSplitScreen()
                mMultTabManager.tabAdapterExitSplitScreen()
            }

        //分屏打开时触摸 关闭tabmanager
        val parent = (context as FragmentActivity).findViewById<View>(R.id.mRootLayout)
        if (parent is SharkFrameLayout) {
            parent.setOnInterceptTouchEvent(object : SharkFrameLayout.OnInterceptTouchListener{
                override fun onInterceptTouchEvent(ev: MotionEvent) {
                    val splitScreen = getSplitScreen()
                    if (splitScreen != null) {
                        val location = IntArray(2)
                        this@BrowserSplitScreen.getLocationOnScreen(location)
                        // A touch below this view's bottom edge changes nothing. A touch inside it
                        // gives this pane focus (onSplitScreenTab(false)), and a touch above it
                        // gives the main container focus (onSplitScreenTab(true)).
                        if (ev.rawY > location[1] + this@BrowserSplitScreen.height) {
                            // 触摸地方在底部
                        } else if (ev.rawY > location[1]) {
                            isSplitScreenShowing = true
                            mMultTabManager.onSplitScreenTab(false)
                        } else {
                            // 触摸地方在顶部
                            isSplitScreenShowing = false
                            mMultTabManager.onSplitScreenTab(true)
                        }
                    }
                }

            })
        }
    }


    private fun initView() {
        initSplitScreenLayout()
        initEvent()
    }



    /**
     *分屏view初始化
     */
    private fun initSplitScreenLayout() {

        inflate(context, R.layout.layout_split_screen, this)
        // Example: a saved height of 1600 px gives 800 px to the main container and 800 px to this
        // view.
        val splitScreenHeight = mMainContainerHight / 2
        val params = mMainContainer.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.TOP
        logTagged("initViewewrwer", "height:$splitScreenHeight")
        params.height = splitScreenHeight
        mMainContainer.layoutParams = params
        mMainContainer.requestLayout()

        mHomePage = BrowserHomePage(context, (context as FragmentActivity).supportFragmentManager, mBrowserImpl)
        val splitTab = mMultTabManager.getSplitScreenTab()
        // A home split tab shows the home page; anything else, including a null tab, shows the
        // active tab's web view.
        if (splitTab?.isHome == true) { //是分屏tab
            switchToMain()
        } else {
            switchToTab()
        }
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, splitScreenHeight)
        layoutParams.gravity = Gravity.BOTTOM
        // Keeps this pane 44 dp above the bottom of the parent.
        layoutParams.bottomMargin = ContextUtils.dpToPx(44f)
        setLayoutParams(layoutParams)
        val parent = mMainContainer.parent

        (parent as? ViewGroup)?.addView(this)
        // Posted so the floating windows of both tabs are repositioned after the new heights are
        // laid out.
        post(object : Runnable{
            override fun run() {
                val activeTab = mMultTabManager.tabController.currentBrowserTab

                activeTab?.getKingWeb()?.floatWindowManager?.updateFloatWindowsY()
                val splitScreenTab = mMultTabManager.getSplitScreenTab()

                splitScreenTab?.getKingWeb()?.floatWindowManager?.updateFloatWindowsY()
            }

        })
        (mMultTabManager.homePageView as? BrowserHomePage)?.setAppBarLayoutScrollEnable(true)
    }

    private fun updateBottomBarBackground() {
        if (context is BrowserActivity) {
            (context as BrowserActivity).updateBottomBarBackground()
        }
    }

    /**
     * Adds the home page only once, brings it to the front, pauses the active web view, detaches
     * it from the split container and marks the tab hidden.
     */
    override fun switchToMain() {
        if (mHomePage.parent == null) {
            findViewById<FrameLayout>(R.id.splitScreenContainer)
                .addView(mHomePage)
        }

        mHomePage.bringToFront()

        val activeTab = mMultTabManager.getActiveTab()
        val activeKingWeb = activeTab?.getKingWeb()

        activeKingWeb?.pause()

        findViewById<FrameLayout>(R.id.splitScreenContainer).removeView(activeKingWeb)

        mMultTabManager.getActiveTab()?.isHidden = true

        updateBottomBarBackground()
    }

    fun getHomePageView(): BrowserHomePage? {
      return mHomePage
    }

    override fun getRootLayoutView(): ViewGroup {
       return findViewById<FrameLayout>(R.id.splitScreenContainer)
    }
    override fun updateTab() {
        val activeTab = mMultTabManager.getActiveTab()
        val activeKingWeb = activeTab?.getKingWeb()

        // Clears the container, then detaches the active web view from wherever it sits, because a
        // view may have only one parent and addView would otherwise throw.
        findViewById<FrameLayout>(R.id.splitScreenContainer).removeAllViews()

        //试着从上一次父容器中移除
        val parent = activeKingWeb?.parent
        if (parent != null) {
            (parent as? ViewGroup)?.removeView(activeKingWeb)
        }
        activeKingWeb?.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        findViewById<FrameLayout>(R.id.splitScreenContainer).addView(activeKingWeb)
        activeKingWeb?.resume()
        mMultTabManager.getActiveTab()?.isHidden = false
        updateBottomBarBackground()

    }

    /**
     *隐藏主页 (显示网页)
     */
    override fun switchToTab() {

        if (mHomePage.parent != null) {
            findViewById<FrameLayout>(R.id.splitScreenContainer).removeView(mHomePage)
        }
        val activeTab = mMultTabManager.getActiveTab()
        val activeKingWeb = activeTab?.getKingWeb()

        val parent = activeKingWeb?.parent
        if (parent != null) {
            // The web view is taken from its old parent only when the split container is empty. If
            // it stays attached elsewhere, the check below skips adding it here.
            if (findViewById<FrameLayout>(R.id.splitScreenContainer).childCount == 0) {
                //没有子view,才移除 原本容器的父容器
                (parent as ViewGroup).removeView(activeKingWeb)
            }
        }
        if (activeKingWeb?.parent == null) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            findViewById<FrameLayout>(R.id.splitScreenContainer).addView(activeKingWeb, params)
        }
        //异步恢复网页
        if (activeKingWeb != null) {
            // Resume is posted so it runs after the view has been attached.
            activeKingWeb.post(WebRefreshRunnable(activeKingWeb))
        }
        mMultTabManager.getActiveTab()?.isHidden = false
        updateBottomBarBackground()

    }

    /**
     *退出分屏
     *
     */
    fun exitSplitScreen() {
        val params = mMainContainer.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.BOTTOM
        params.height = FrameLayout.LayoutParams.MATCH_PARENT
        mMainContainer.layoutParams = params
        mMainContainer.requestLayout()


        isSplitScreenShowing = false
        // Drops this view's own children before this view is detached from the parent.
        removeAllViews()
        val parent = mMainContainer.parent

        if (parent is ViewGroup) {
            parent.removeView(this)
        }

        val activeTab = mMultTabManager.getActiveTab()
        val activeKingWeb = activeTab?.getKingWeb()

        //需要延时状态刷新webView
        activeKingWeb?.postDelayed(
            object : Runnable {
                override fun run() {
                    mMultTabManager.getActiveTab()?.getKingWeb()?.reloadPage()
                }
            },
            0
        )

        mMainContainer.requestLayout()
        //释放实例
        instance = null
        //释放时，就显示TabManageView
        mMultTabManager.onSplitScreenTab(true)
        updateBottomBarBackground()
        (mMultTabManager.homePageView as? BrowserHomePage)?.setAppBarLayoutScrollEnable(false)
    }

    private fun updateSplitScreenHeight(movedY: Int) {
        // Stops either pane shrinking below 120 px while still allowing it to grow. Example: main
        // height 110 with movedY -5 returns here, but movedY +5 goes through.
        if (mMainContainer.height < 120 && movedY < 0 || this.height < 120 && movedY > 0) {
            return
        }

        var params = mMainContainer.layoutParams
        // New sizes come from the current measured heights, so the panes trade exactly movedY
        // pixels.
        params.height = mMainContainer.height + movedY
        mMainContainer.layoutParams = params

        var tabsParams = this.layoutParams
        tabsParams.height = this.height - movedY

        this.layoutParams = tabsParams
    }

    /**
     * show=true hides this pane and gives the main container the full height. show=false shows the
     * pane again, and the main container gets the saved full height minus this view's current
     * height, which keeps any dragged size. Example: 1600 - 700 = 900.
     */
    fun onTabManagerShow(show: Boolean) {
        var splitScreenParams : FrameLayout.LayoutParams
        if (show) {
            //分屏view 隐藏

            this.visibility = View.GONE
            //主窗口 撑满屏
            splitScreenParams = mMainContainer.layoutParams as FrameLayout.LayoutParams
            // Here the layout params must be FrameLayout.LayoutParams, or the cast throws
            // ClassCastException.
            splitScreenParams.gravity = Gravity.BOTTOM
            splitScreenParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            mMainContainer.layoutParams = splitScreenParams
            mMainContainer.requestLayout()

        } else {
            this.visibility = View.VISIBLE
            //显示分屏为恢复高度
            val splitScreenHeight = mMainContainerHight - this.height

            //修改主窗口约束
            splitScreenParams = mMainContainer.layoutParams as FrameLayout.LayoutParams
            splitScreenParams.gravity = Gravity.TOP
            logTagged("initViewewrwer", "height:$splitScreenHeight")
            splitScreenParams.height = splitScreenHeight
            mMainContainer.layoutParams = splitScreenParams

            var bottomBarParams = this.layoutParams as FrameLayout.LayoutParams
            bottomBarParams.gravity = Gravity.BOTTOM
            this.layoutParams = bottomBarParams


            val parent = mMainContainer.parent
            (parent as? ViewGroup)?.requestLayout()
        }
    }

}
