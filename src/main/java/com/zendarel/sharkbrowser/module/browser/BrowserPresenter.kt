/*
 * Drives the browser activity's start-up and app-wide event handling. Construction starts
 * background housekeeping (version bookkeeping, optional clearing of user data, a start counter,
 * timed history clearing), then registers a connectivity receiver and, on KitKat and later,
 * subscribes to RxBus events. Each subscription is delivered on the main thread and routes its
 * event to the activity, the home page, the browser, the tab manager, the player or the cloud sync
 * presenter. The public methods switch night mode and hand bookmark lists to CloudSyncPresenter.
 * dispose must be called once when the activity is finished; it stops the local web service, ends
 * the subscriptions and unregisters the receiver.
 */
package com.zendarel.sharkbrowser.module.browser

import android.app.Dialog
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.api.BasicCallback

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.HomePageMode
import com.zendarel.sharkbrowser.data.emus.ProtectEyeEmum
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.ext.getColorRes
import com.zendarel.sharkbrowser.ext.getVersionCode
import com.zendarel.sharkbrowser.ext.popBackStackImmediate
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.event.AdblockInstalledEvent
import com.zendarel.sharkbrowser.event.BookmarkRefreshEvent
import com.zendarel.sharkbrowser.event.BottomDialogEvent
import com.zendarel.sharkbrowser.event.NetChangeEvent
import com.zendarel.sharkbrowser.event.MenuRedDotEvent
import com.zendarel.sharkbrowser.event.JMessageLoginEvent
import com.zendarel.sharkbrowser.event.NotificationPromptEvent
import com.zendarel.sharkbrowser.event.FlagEvent
import com.zendarel.sharkbrowser.event.HomeBookmarkAddEvent
import com.zendarel.sharkbrowser.event.IndexEvent
import com.zendarel.sharkbrowser.event.NovelWindowEvent
import com.zendarel.sharkbrowser.event.OpenNewWindowEvent
import com.zendarel.sharkbrowser.event.ToUrlEvent
import com.zendarel.sharkbrowser.event.UrlViewEvent
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.manager.NotificationHelper
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.novelreader.NovelHelp
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.zendarel.sharkbrowser.constant.Enums
import com.zendarel.sharkbrowser.event.VideoStatusEvent
import com.zendarel.sharkbrowser.module.webwidget.JsInjectionManager
import com.zendarel.sharkbrowser.module.webwidget.KingWebHelper
import com.zendarel.sharkbrowser.module.webwidget.KingWebMenu
import com.zendarel.sharkbrowser.module.webwidget.KingWebMenuImpl
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.zendarel.sharkbrowser.presenter.CloudSyncPresenter
import com.zendarel.sharkbrowser.receiver.NetReceiver
import com.zendarel.sharkbrowser.widget.FloatingWindow
import com.zendarel.sharkbrowser.widget.WebMenuDialogLocation

import com.calsavik.base.util.RxBus
import com.calsavik.ext.logTagged
import com.calsavik.ext.logVerbose
import com.calsavik.ext.netAvailable
import com.calsavik.ext.wifiAvailable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable


import org.jetbrains.anko.doAsync

import unnamed.ServiceManager

/**
 * sharkBrowser may be null; every use below goes through ?. so events that need it are dropped
 * while it is null.
 */
class BrowserPresenter(
        mAct: BrowserActivity,
        private val  sharkBrowser: SharkBrowser?,
        private val mBrowserImpl: SharkBrowserImpl,
        private val mMultTabManager: BrowserTabManager
) {

    private val activity: BrowserActivity = mAct

    /**
     * Each subscription made in subscribeEvents is kept in one of these fields so dispose can end
     * it; below KitKat none is made and they stay null.
     */
    private var wifiPlayDisposable: Disposable? = null
    private var mainRefreshDisposable: Disposable? = null
    private var toUrlDisposable: Disposable? = null
    private var openNewWindowDisposable: Disposable? = null
    private var floatWindowDisposable: Disposable? = null
    private var novelWindowDisposable: Disposable? = null
    private var bookmarkDisposable: Disposable? = null
    private var jMessageLoginDisposable: Disposable? = null
    private var nightModeDisposable: Disposable? = null
    private var dataChangedDisposable: Disposable? = null
    private var redDotDisposable: Disposable? = null
    private var webMenuDisposable: Disposable? = null
    private var notificationDisposable: Disposable? = null
    private var adblockDisposable: Disposable? = null
    private var videoStatusDisposable: Disposable? = null

    /**
     * Assigned in registerNetReceiver and unregistered in dispose.
     */
    private var netReceiver: NetReceiver? = null

    /**
     * Created on the first web menu request and reused afterwards.
     */
    private var webMenuDialogLocation: WebMenuDialogLocation?=null

    /**
     * Created on first use, by a sync method or the login callback; every sync call goes through
     * this one instance.
     */
    private val cloudSyncPresenter by lazy { CloudSyncPresenter() }

    /**
     * The doAsync block runs on a background thread, so registerNetReceiver and subscribeEvents
     * run straight away on the calling thread without waiting for it.
     */
    init {
        doAsync {
            // Runs before the other start-up steps, so the stored version is checked before any
            // data is cleared.
            applyAppUpdate()
            // Checked at every presenter construction; while key_clear_data_on_exit is true
            // (default false), clearUserData runs here.
            if (SettingsManager.getBoolean("key_clear_data_on_exit",false)){
                clearUserData()
            }
            // Counts presenter constructions; for example, a stored 4 becomes 5.
            val times = SettingsManager.getInt("key_app_start_times")
            SettingsManager.put("key_app_start_times",times+1)

            val cacheTime = SettingsManager.getInt("key_history_auto_clear_time")
            val nowTime = System.currentTimeMillis()
            // cacheTime is in hours, as the history screen's picker stores it, and 0 disables
            // auto clearing. For example, 24 hours gives 86,400,000 ms. The last-clear time is
            // stored only when this branch runs, so the interval counts from the last clear, not
            // the last start.
            if (cacheTime != 0 && nowTime - SettingsManager.getLong("key_clear_history_last_time") > cacheTime * 60 * 60 * 1000L) {
                DBManager.daoSession!!.webHistoryBeanDao.deleteAll()
                SettingsManager.put("key_clear_history_last_time", nowTime)
            }
        }
        // Registered at every construction, whatever the API level, so dispose always has a
        // receiver to unregister.
        registerNetReceiver()
        // Below KitKat no events are handled and dispose skips all the null disposables.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            subscribeEvents()
        }
    }

    /**
     * 清除用户数据
     */
    private fun clearUserData(){
        // Called from the background block in init. Each kind of data is cleared only when its own
        // setting is on.
        if (SettingsManager.isClearSearchHistory()){
            DBManager.daoSession!!.searchBeanDao.deleteAll()
        }
        if (SettingsManager.isClearBrowsingHistory()){
            DBManager.daoSession!!.webHistoryBeanDao.deleteAll()
        }
        if (SettingsManager.isClearCacheOnExit()){
            SettingsManager.clearCache()
        }
        // The web storage and cookie calls are posted to the main thread; they may run after init
        // has returned.
        activity.runOnUiThread {
            if (SettingsManager.isClearWebStorage()){
                WebStorage.getInstance().deleteAllData()
            }
            if (SettingsManager.isClearCookies()){
                val cookieManager =  CookieManager.getInstance();
                // Turns cookie acceptance on, whatever it was before; this runs even below
                // Lollipop.
                cookieManager.setAcceptCookie(true);
                // The callback forms of removal and flush are used only from Lollipop; below it
                // this method removes no cookies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeSessionCookies(SessionCookiesCallback);
                    cookieManager.removeAllCookies(AllCookiesCallback);
                    // Writes the cookie store to persistent storage after the two removal
                    // requests.
                    cookieManager.flush()
                }
            }
        }
    }
    /**
     * 检测版本更新
     */
    private fun applyAppUpdate() {
        // A stored 0 is treated as a first run: the current version code is saved and the method
        // returns, so migration and the score prompt are skipped.
        val lastVersion = SettingsManager.getInt("KEY_APP_UPDATED")
        if (lastVersion == 0) {
            SettingsManager.put("KEY_APP_UPDATED", activity.getVersionCode())//初始化
            return
        }
        // For example, stored 75 and current 80: downloads are migrated, then 80 is stored and
        // key_show_app_score is set; at the next start nothing runs. If the current version is
        // also below 76 and unchanged, the stored value never rises, so migration runs at every
        // start.
        if (lastVersion < 76) {
            FileManager.migrateDownloadFiles()
        }
        // An equal or lower current version leaves both settings unchanged.
        if (activity.getVersionCode() > lastVersion) {
            SettingsManager.put("KEY_APP_UPDATED", activity.getVersionCode())
            SettingsManager.put("key_show_app_score",true)
        }

    }

    private fun registerNetReceiver(){
        netReceiver = NetReceiver()
        // Listens for the connectivity-change broadcast action.
        val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        activity.registerReceiver(netReceiver, intentFilter)
    }


    /**
     * Every subscription observes on the main thread, so handlers can touch views and dialogs
     * directly.
     */
    private fun subscribeEvents() {

        wifiPlayDisposable = RxBus.observe(NetChangeEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Playback pauses when Wi-Fi is gone while another network is still there and
                    // a video is playing. The toast depends on a setting; the pause does not.
                    if (activity.netAvailable() && !activity.wifiAvailable() && PlayerManager.instance.isPlaying()) {
                        if (PlayerManager.instance.isWifiPlayPromptEnabled()) {
                            val toast = Toast.makeText(activity, R.string.wifiDisableVideoPlayPrompt, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                        PlayerManager.instance.pause()
                    }
                }

        // The sleep timer's 退出播放 on a web video, or its countdown ending: the player and the
        // page's videos pause.
        videoStatusDisposable = RxBus.observe(VideoStatusEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .filter { it.status == Enums.VideoStatus.PAUSE_ALL }
                .subscribe {
                    // Only the current WebView of kingWeb is passed; when sharkBrowser or kingWeb
                    // is null, only the player is paused.
                    PlayerManager.instance.pause()
                    sharkBrowser?.kingWeb?.let { web -> JsInjectionManager.pauseWebVideo(web.curWebView) }
                }

        // MenuRedDotEvent subscription, kept in mainRefreshDisposable; it refreshes the menu's red
        // dot.
        mainRefreshDisposable = RxBus.observe(MenuRedDotEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    activity.updateMeueRetDot()
                }

        toUrlDisposable = RxBus.observe(ToUrlEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Loads the URL in the current browser; nothing happens while sharkBrowser is
                    // null.
                    sharkBrowser?.loadUrl(it.url)
                }

        openNewWindowDisposable = RxBus.observe(OpenNewWindowEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // inBackground chooses between opening a background tab and switching to a new
                    // tab.
                    if (it.inBackground) sharkBrowser?.openInBackground(it.url) else sharkBrowser?.openNewTab(it.url)
                }


        // NovelWindowEvent subscription, kept in floatWindowDisposable. webNovel chooses the
        // tab-based reader; otherwise the event controls the local-reading floating window.
        floatWindowDisposable = RxBus.observe(NovelWindowEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it.webNovel) {
                        // Any exception in the web-novel branch is swallowed, so a missing tab,
                        // fragment or manager leaves the screen unchanged.
                        try {
                            // A localPath equal to FloatingWindow.UPDATEBTN marks the update
                            // button rather than a file path.
                            if (it.localPath == FloatingWindow.UPDATEBTN) {//如果是更新按钮
                                //直接显示 tab
                                mMultTabManager.getActiveTab()?.getKingWeb()?.novelReadManager?.getCurrNovelFragment()?.let { it1 -> popBackStackImmediate(it1) }
                            } else {
                                //显示tab
                                mMultTabManager.hideTabs(false)
                                // The tabs are shown first. Then the active tab's float window
                                // manager gets the floating window's coordinate and the event's
                                // bookmark, or an empty NovelBookMarkBean when the event carries
                                // none.
                                mMultTabManager.getActiveTab()?.getKingWeb()?.floatWindowManager?.onNovelFloatBtnClick(FloatingWindow.getInstance().getCoordinate(), it.novelBookmark
                                        ?: NovelBookMarkBean())
                            }
                        } catch (e: Exception) {
                        }
                    } else {//本地阅读
                        // Stored before the show-or-hide choice, so it is updated even when the
                        // window is hidden.
                        mBrowserImpl.localPath = it.localPath
                        if (it.isShow) {
                            FloatingWindow.getInstance().showFloatingWindow(activity, it.localPath, it.bookName, false, "", null)
                        } else {
                            FloatingWindow.getInstance().showFloatWindow(false, false)
                        }
                    }
                }

        // index 2 turns night mode on, any other index except -1 turns it off, and -1 toggles. For
        // example, index 1 gives day; -1 while in night mode also gives day.
        nightModeDisposable = RxBus.observe(IndexEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it.index != -1) {
                        switchNightMode(it.index == 2)
                    } else {
                        switchNightMode(!BrowserHelper.isNightMode())
                    }
                }

        // BottomDialogEvent opens the activity's bottom dialog.
        dataChangedDisposable = RxBus.observe(BottomDialogEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    activity.showBottomDialog()
                }


        bookmarkDisposable = RxBus.observe(HomeBookmarkAddEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Throws if the event arrives without data. The home page adds, edits or
                    // removes the tile; a novel bookmark opens its reader only when tapped.
                    activity.browserHomePage.updateHomeBookMark(it.data!!)
                }

        // JMessageLoginEvent subscription, kept in redDotDisposable; each event starts a login and
        // a novel sync.
        redDotDisposable = RxBus.observe(JMessageLoginEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    loginAndLoadNovels()
                }

        // FlagEvent subscription, kept in notificationDisposable; its flag is passed to the home
        // page's second screen.
        notificationDisposable = RxBus.observe(FlagEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    activity.browserHomePage.showSecondScreen(it.flag)
                }
        webMenuDisposable = RxBus.observe(UrlViewEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The title is empty and the menu actions are built for the event's URL; the
                    // event's view anchors the dialog.
                    showWebMenuDialog(it.url, "", it.view, KingWebMenuImpl(activity, it.url))
                }

        // NotificationPromptEvent subscription, kept in jMessageLoginDisposable. The prompt shows
        // only while notifications are off and the prompt setting is on.
        jMessageLoginDisposable = RxBus.observe(NotificationPromptEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    //跳通知相关
                    if (!NotificationHelper.isNotificationEnabled(activity) && SettingsManager.isNewsNotifyPrompt()) {
                        val builder = AlertDialog.Builder(activity)
                        builder.apply {
                            setTitle("开启通知")
                            setMessage("新闻热门事件第一时间知道，去设置开启通知")
                            // Opens the system notification settings and turns the prompt setting
                            // off, so this prompt does not show again.
                            setPositiveButton("确定") { dialog, _ ->
                                NotificationHelper.openNotificationSettings(activity)
                                SettingsManager.setNewsNotifyPrompt(false)
                                dialog.dismiss()
                            }
                            // The cancel button turns the setting off as well.
                            setNegativeButton("取消",CancelClickListener)
                        }
                        // Touches outside do not close the dialog. The back key still cancels it
                        // without changing the setting, so the next event can show it again.
                        builder.show().setCanceledOnTouchOutside(false)
                    }

                }

        // AdblockInstalledEvent subscription; the tip is shown only when the checks in
        // showAdblockInstalledTip pass.
        adblockDisposable = RxBus.observe(AdblockInstalledEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showAdblockInstalledTip()
                }

    }

    /**
     * adblock插件安装完成后，若当前界面为浏览器且活动标签未加载完成，显示刷新提示
     */

    private fun showAdblockInstalledTip() {
        logVerbose("showAdblockInstalledTip")
        // Needs the install to have been started by the user and BrowserActivity to be the app's
        // current activity.
        if (PluginHelp.adblockPluginInstallFormUser && SharkApp.currentActivity() is BrowserActivity) {
            val tab = mMultTabManager.getActiveTab()
            // The tip shows when there is no active tab or the active tab is still loading; a
            // fully loaded tab gets no tip.
            if (tab == null || tab.isLoading()) {
                val dlg = Dialog(activity, R.style.add2file)
                dlg.setContentView(R.layout.view_adblockplugin_installed)
                // The dialog width is 90% of the screen width; for example, a 1080 px screen gives
                // 972 px.
                dlg.window?.attributes?.width = (activity.screenWidth() * 0.9).toInt()
                dlg.window?.attributes?.gravity = Gravity.BOTTOM
                dlg.findViewById<TextView>(R.id.installedRefrashWeb).setOnClickListener {
                    // Reloads whichever tab is active when the button is pressed, which may differ
                    // from the tab checked above.
                    mMultTabManager.getActiveTab()?.getKingWeb()?.reloadPage()
                    dlg.dismiss()
                }
                dlg.findViewById<ImageView>(R.id.installedTipClose).setOnClickListener {
                    dlg.dismiss()
                }
                dlg.show()
                // The Handler uses the calling thread's Looper, which here is the main thread
                // because the event is observed there. It closes the tip after 6000 ms; the
                // isShowing check skips a tip already closed by a button.
                Handler().postDelayed({
                    if (dlg.isShowing) {
                        dlg.dismiss()
                    }
                }, 6000)
            }
        }
    }

    /**
     * 登录 JMessage 并同步网络小说数据
     */
    private fun loginAndLoadNovels() {
        // Login is asynchronous; the novel sync below starts at once without waiting for the
        // result.
        JMessageClient.login(SettingsManager.getJGuid(), "<JMESSAGE_PASSWORD>", object : BasicCallback() {

            override fun gotResult(i: Int, s: String?) {
                // Called for every login result, whether it succeeded or not.
                JMessageClient.setNotificationFlag(Int.MIN_VALUE)
                val userData = SettingsManager.userData
                logTagged("JMessageClient", "登录成功返回到首页 状态" + i + ",状态码" + s + ",手机：" + Build.BRAND + "-" + Build.MODEL + ",昵称：" + userData?.nickName + "JGUID=" + SettingsManager.getJGuid())
                if (i == 0) {//登录成功
                    // Cloud data is synced only after a successful login.
                    cloudSyncPresenter.syncData()
                }
            }
        })

        // Loads every stored web novel row and passes a mutable copy of the list to the sync.
        val novelList = DBManager.daoSession!!.webNovelBeanDao.loadAll()
        NovelHelp.synchronousNovelData(novelList.toMutableList())
    }

    fun switchNightMode(isNightMode:Boolean) {
        // The flag is saved before any view is changed.
        BrowserHelper.setNightMode(isNightMode)
        // The cached home menu dialog is dropped on every switch.
        if (activity.mHomeMenuDialog != null) activity.mHomeMenuDialog = null
        if (isNightMode) {
            // 2 is passed here and 1 in the day branch; IndexEvent's index 2 also selects this
            // night branch.
            BrowserHelper.applyThemeMode(2, activity)
            activity.findViewById<SharkFrameLayout>(R.id.mRootLayout).apply {
                setBackgroundColor(ContextCompat.getColor(activity, R.color.mainBaseTopNight))
            }
            // The home page sits on homePageLayout, which covers the root.
            activity.findViewById<FrameLayout>(R.id.homePageLayout).setBackgroundColor(ContextCompat.getColor(activity, R.color.mainBaseTopNight))
            // The wallpaper is hidden at night. By day it is shown again only when the home page
            // mode is not Default; otherwise its visibility is left as it is.
            activity.findViewById<ImageView>(R.id.homeBackground).visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Marshmallow, the night branch leaves out
                    // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so status bar icons are drawn light. The
                    // day branch sets it, so they are drawn dark.
                    activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            }
        } else {
            BrowserHelper.applyThemeMode(1, activity)
            activity.findViewById<SharkFrameLayout>(R.id.mRootLayout).apply {
                setBackgroundColor(activity.getColorRes(R.color.mainBaseTopDay))
            }
            // By day the home page layer stays clear, as at start, so that the wallpaper (or the
            // root's day colour) shows.
            activity.findViewById<FrameLayout>(R.id.homePageLayout).setBackgroundColor(Color.TRANSPARENT)
            if (BrowserHelper.getHomePageMode() != HomePageMode.Default) {
                activity.findViewById<ImageView>(R.id.homeBackground).visibility = View.VISIBLE
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
        // Both branches then refresh the bottom bar, browser, home page, tab box and tab manager.
        // A BookmarkRefreshEvent is posted, and protect-eye mode is reset to DEFAULT on every
        // switch.
        activity.updateBottomBarBackground()
        sharkBrowser?.applyNightMode()
        activity.browserHomePage.switchBgLightMode()

        mMultTabManager.tabController.changeBoxBg()
        activity.mTabManager.onNightModeChange()
        RxBus.post(BookmarkRefreshEvent())
        KingWebHelper.setProtectEyeMode(ProtectEyeEmum.DEFAULT)
    }

    fun updateHomeBookmark(dataList: List<HomeBookmarkBean>,isAuto:Boolean = true) {
        // isAuto defaults to true; the list is passed unchanged to the cloud sync presenter.
        cloudSyncPresenter.syncHomeBookmarks(dataList,isAuto)
    }

    /**
     * 同步云端数据
     */
    fun syncCloudData() {
        // Starts a full sync through the shared, lazily created cloud sync presenter.
        cloudSyncPresenter.syncAll()
    }

    private fun showWebMenuDialog(url: String?, title: String?, view: View, webMenuClickCallback: KingWebMenu) {
        if (webMenuDialogLocation==null){
            webMenuDialogLocation = WebMenuDialogLocation(activity)
        }
        // The callback is replaced before each show, so the reused dialog acts on the newest URL.
        webMenuDialogLocation?.setWebMenuClickCallback(webMenuClickCallback)
        webMenuDialogLocation?.showDialog(url, title, view)

    }

    fun updateBookmark(dataList: List<BookmarkBean>, isAuto: Boolean = true) {
        // Like updateHomeBookmark, but for ordinary bookmarks.
        cloudSyncPresenter.syncBookmarks(dataList,isAuto)
    }

    fun dispose(){
        // The local web service is stopped before any subscription is ended.
        ServiceManager.stopLocalWebService()
        videoStatusDisposable?.dispose()
        wifiPlayDisposable?.run {
            if (!isDisposed) dispose()
        }
        mainRefreshDisposable?.run {
            if (!isDisposed) dispose()
        }
        toUrlDisposable?.run {
            if (!isDisposed) dispose()
        }
        openNewWindowDisposable?.run {
            if (!isDisposed) dispose()
        }
        floatWindowDisposable?.run {
            if (!isDisposed) dispose()
        }
        netReceiver?.run {
            // netReceiver is not cleared after this, and Android throws IllegalArgumentException
            // when a receiver is unregistered twice, so dispose must run only once per presenter.
            activity.unregisterReceiver(this)
        }
        nightModeDisposable?.run {
            if (!isDisposed) dispose()
        }
        dataChangedDisposable?.run {
            if (!isDisposed) dispose()
        }
        novelWindowDisposable?.run {
            if (!isDisposed) dispose()
        }
        bookmarkDisposable?.run {
            if (!isDisposed) dispose()
        }
        redDotDisposable?.run {
            if (!isDisposed) dispose()
        }
        jMessageLoginDisposable?.run {
            if (!isDisposed) dispose()
        }
        webMenuDisposable?.run {
            if (!isDisposed) dispose()
        }
        notificationDisposable?.run {
            if (!isDisposed) dispose()
        }
        adblockDisposable?.run {
            if (!isDisposed) dispose()
        }
    }
}
