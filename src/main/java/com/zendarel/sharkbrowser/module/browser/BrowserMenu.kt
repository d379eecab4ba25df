package com.zendarel.sharkbrowser.module.browser

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.net.Uri
import android.view.View
import com.calsavik.base.util.GsonHolder
import com.zendarel.sharkbrowser.db.bean.WebAdBean
import com.zendarel.sharkbrowser.module.webwidget.AdBlockerAnimatorView
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.activity.LoginActivity
import com.zendarel.sharkbrowser.activity.PluginActivity
import com.zendarel.sharkbrowser.activity.PreviousSettingActivity
import com.zendarel.sharkbrowser.activity.UserInfoActivity
import com.zendarel.sharkbrowser.activity.BottomMenuCallback
import com.zendarel.sharkbrowser.activity.CheckUaCallback
import com.zendarel.sharkbrowser.activity.FaviconSaveCallback
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.api.AppApi
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.fragment.WebSettingFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.webwidget.BlockImageAction
import com.zendarel.sharkbrowser.db.DaoHelper
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.dialog.ProtectEyeDialog
import com.zendarel.sharkbrowser.dialog.ResourceProbeDialog
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.manager.JsManager
import com.zendarel.sharkbrowser.fragment.HomeBgSettingFragment
import com.zendarel.sharkbrowser.module.webwidget.JsInjectionManager
import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import com.zendarel.sharkbrowser.module.webwidget.KingWebHelper
import com.zendarel.sharkbrowser.module.webwidget.SharkWebView
import com.zendarel.sharkbrowser.module.webwidget.WebPageFinder
import com.zendarel.sharkbrowser.widget.ChooseBMDialog
import com.zendarel.sharkbrowser.widget.HomeMoreToolDialog
import kotlin.jvm.internal.Ref

/**
 * Handles the main menu and its "more tools" page: bookmarks and history, refresh, user agent,
 * incognito, night mode, novels, files, settings, sharing, exit, and the page tools.
 */
class BrowserMenu(
    override val activity: BrowserActivity,
    val tabManager: BrowserTabManager,
    sharkBrowser: SharkBrowser?,
    private val mBrowserImpl: SharkBrowserImpl,
    private val presenter: BrowserPresenter
) : MenuClickCallback, HomeMoreToolDialog.MenuClickCallback, BottomMenuCallback {

    /** Delay before the next translation status query, one more millisecond per query. */
    var retryDelay = 0L

    private val kingWeb get() = tabManager.getActiveTab()?.getKingWeb()

    override fun onCollectAndHistoryClick() {
        mBrowserImpl.toCollectAndHistoryActivity()
    }

    override fun onAddBookmarkClick(id: Int) {
        val web = kingWeb ?: return
        val url = web.currentUrl ?: return
        val saveTime = System.currentTimeMillis().toString()
        val bookmark = BookmarkBean().apply {
            title = web.currentTitle ?: url
            this.url = url
            saveDate = saveTime
            action = "add"
            isFolder = false
        }
        if (id == ChooseBMDialog.BOOKMARKFOLDER) {
            showFolderDialog(bookmark, DBManager.daoSession!!.bookmarkBeanDao)
            return
        }
        // The page's icon is read first; the callback then saves to the list (1) or the home page.
        val urlRef = Ref.ObjectRef<String?>().apply { element = url }
        web.curWebView.evaluateJavascript(JsManager.mGetEebIcon, FaviconSaveCallback(this, bookmark, id, urlRef, saveTime))
    }

    /** Lists the bookmark folders; a tap stores the page in that folder. */
    private fun showFolderDialog(bookmark: BookmarkBean, dao: BookmarkBeanDao) {
        val dialog = Dialog(activity, R.style.commonDialog)
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        DaoHelper.queryBuilder(dao).where(BookmarkBeanDao.Properties.IsFolder.eq(true)).list().forEach { folder ->
            layout.addView(TextView(activity).apply {
                text = folder.title
                setPadding(48, 36, 48, 36)
                setOnClickListener(MoveBookmarkClickListener(folder, this@BrowserMenu, layout, bookmark, dao, dialog))
            })
        }
        dialog.setContentView(layout)
        dialog.show()
    }

    override fun onRefreshClick() {
        kingWeb?.reloadPage()
    }

    override fun onCheckUAClick() {
        activity.showCheckUaDialog(CheckUaCallback(this))
    }

    override fun onIncognitoModeClick() {
        tabManager.switchNonTraceMode(!BrowserTabManager.isNonTraceModeEnabled())
    }

    override fun onNightModeClick() {
        presenter.switchNightMode(!BrowserHelper.isNightMode())
    }

    override fun onNovelClick() {
        mBrowserImpl.toBookShelfActivity()
    }

    override fun onFileManagerClick() {
        FileManagerActivity.start(activity)
    }

    override fun onSettingClick() {
        activity.startActivity(Intent(activity, PreviousSettingActivity::class.java))
    }

    override fun onMoreToolClick() {
        activity.showMoreToolMenu(this)
    }

    override fun onShareClick() {
        val url = kingWeb?.currentUrl ?: return
        mBrowserImpl.toShare(kingWeb?.currentTitle ?: url, url, url, null, null)
    }

    override fun onExitClick() {
        MobclickAgent.onKillProcess(activity)
        activity.finish()
        System.exit(0)
    }

    override fun onToLoginClick() {
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }

    override fun onToUserInfoClick() {
        activity.startActivity(Intent(activity, UserInfoActivity::class.java))
    }

    override fun onFindInPageClick() {
        val web = kingWeb ?: return
        WebPageFinder.attach(activity, web, web.curWebView)
    }

    override fun onTranslateClick() {
        val web = kingWeb?.curWebView ?: return
        val dialog = Dialog(activity, R.style.commonDialog)
        dialog.setContentView(R.layout.dialog_translation_loading)
        dialog.show()
        JsInjectionManager.googleTranslation(web)
        JsInjectionManager.webPageTranslation(web, "zh-CN")
        retryDelay = 0L
        queryTranslationStatus(web, dialog)
    }

    /** Asks the page whether the translated page has finished loading. */
    fun queryTranslationStatus(webView: SharkWebView, dialog: Dialog) {
        webView.evaluateJavascript("document.readyState == 'complete'", TranslationResultCallback(this, dialog, webView))
    }

    override fun onScreenShotClick() {
        ScreenShot.show2(activity.supportFragmentManager)
    }

    override fun onSaveOfflineClick() {
        KingWebHelper.saveWebArchive(kingWeb?.curWebView, activity)
    }

    override fun onTimingRefreshClick() {
        activity.timingRefresh.showTimingOperationPanel()
    }

    override fun onResourceProbeClick() {
        val web = kingWeb ?: return
        val probe = ResourceProbeDialog(activity) { activity.startActivity(it) }
        probe.setCataList(KingWeb.getWebState(web).loadedResource.toList().map { ResourceProbeDialog.ResourceBean(it, web.currentUrl ?: "") })
        probe.show()
    }

    override fun onProtectEyeClick() {
        ProtectEyeDialog(activity) { mode ->
            KingWebHelper.setProtectEyeMode(mode)
            KingWebHelper.applyProtectEye(kingWeb?.curWebView)
        }.show()
    }

    override fun onBackgroundSettingClick() {
        addFragment(activity, android.R.id.content, HomeBgSettingFragment())
    }

    override fun onPluginCenterClick() {
        activity.startActivity(Intent(activity, PluginActivity::class.java))
    }

    override fun onPictureModeClick() {
        JsInjectionManager.loadWebPagePictures(kingWeb?.curWebView)
    }

    override fun onNoImageModeClick() {
        val block = !SettingsManager.isNoImageMode()
        SettingsManager.setNoImageMode(block)
        tabManager.tabController.browserTabs.forEach { tab -> tab.getKingWeb()?.curWebView?.let(BlockImageAction(block)) }
    }

    override fun onAddToLauncherClick() {
        val web = kingWeb ?: return
        val url = web.currentUrl ?: return
        ShortcutIconCallback(activity, url, web.currentTitle.orEmpty().ifEmpty { url })(web.curWebView.favicon?.let { BitmapDrawable(activity.resources, it) })
    }

    override fun onWebSettingClick() {
        val url = kingWeb?.currentUrl ?: return
        addFragment(activity, android.R.id.content, WebSettingFragment(url) { kingWeb?.reloadPage() })
    }

    /**
     * Marks a page element as an ad: the page takes the tap, and 完成标记 hides it and has the page
     * hand it to the adBlocker bridge, which stores it for its site (KingWebHelper.autoBlockUserAd
     * hides it on later loads), while the block animation runs.
     */
    override fun onMarkAdClick() {
        val web = kingWeb?.curWebView ?: return
        JsInjectionManager.selectAdElement(web)
        val content = View.inflate(activity, R.layout.popup_mark_ad, null)
        val animator = content.findViewById<AdBlockerAnimatorView>(R.id.markAdAnimator)
        val bar = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        content.findViewById<View>(R.id.markAdDone).setOnClickListener {
            val domain = Uri.parse(web.url.orEmpty()).host
            JsInjectionManager.getMarkAdElement(web) { result ->
                JsInjectionManager.exitMarkAdElement(web)
                // The page answers a JSON string holding the element's JSON, or null when none was tapped.
                val ad = GsonHolder.gson?.fromJson(result, String::class.java)?.let { GsonHolder.gson?.fromJson(it, WebAdBean::class.java) }
                if (ad == null || domain == null) return@getMarkAdElement bar.dismiss()
                // The page's completeAdSelect hands the element to its adBlocker bridge, whose
                // BlockAdAction stores it, once.
                animator.startAdBlockAnimation()
                animator.completeAdBlockAnimation()
                content.postDelayed({ bar.dismiss() }, 1000)
            }
        }
        bar.showAtLocation(web, Gravity.BOTTOM, 0, 0)
    }

    override fun onReportAdClick() {
        AppApi.feedBackAdSite(kingWeb?.currentUrl)
    }
}
