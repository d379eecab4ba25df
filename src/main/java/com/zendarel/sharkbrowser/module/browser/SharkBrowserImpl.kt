/*
 * Implements the browser activity's controller callbacks. Page events such as title and URL
 * changes, long presses, detected videos and download requests become view updates, dialogs and
 * activity launches on the wrapped BrowserActivity. Most methods look up the activity's views, tab
 * manager and SharkBrowser at the moment of use, so they expect the layout to be inflated and to
 * run on the UI thread; showVideoWindow and showInput post their view work to the UI thread
 * themselves. Shared state includes the current URL and title written by onTitleChanged and
 * onUrlChanged, the isCanGoForward flag read by refreshNextButton, the clipboard-derived copyLink
 * consumed by the search launchers, and dialog instances reused until they are cleared. Opening
 * history can be gated by fingerprint or device-credential checks that share one
 * CancellationSignal between the dialog's cancel button and the authentication callback.
 */
package com.zendarel.sharkbrowser.module.browser

import kotlin.jvm.internal.Ref
import android.Manifest
import android.animation.Animator
import android.app.ActivityOptions
import android.app.Dialog
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.fragment.app.FragmentManager

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookShelfActivity
import com.zendarel.sharkbrowser.activity.BookmarkAndWebHistoryActivity
import com.zendarel.sharkbrowser.activity.NewsWebActivity
import com.zendarel.sharkbrowser.activity.NovelReaderActivity
import com.zendarel.sharkbrowser.activity.SearchActivity
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.data.Coordinate
import com.zendarel.sharkbrowser.data.VideoData
import com.zendarel.sharkbrowser.data.WebVideoData
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import com.zendarel.sharkbrowser.db.dao.NovelBookMarkBeanDao
import com.zendarel.sharkbrowser.ext.checkPermissions
import com.zendarel.sharkbrowser.ext.convertToBitmap
import com.zendarel.sharkbrowser.ext.hideViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.ext.showViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.toggleAnim
import com.zendarel.sharkbrowser.manager.JsManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.manager.UmengManager
import com.zendarel.sharkbrowser.module.download.DownloadManager
import com.zendarel.sharkbrowser.module.player.PlayerCallback
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.zendarel.sharkbrowser.module.webwidget.KingWebMenu
import com.zendarel.sharkbrowser.module.webwidget.KingWebMenuImpl
import com.zendarel.sharkbrowser.module.webwidget.LandScapeShortcut
import com.zendarel.sharkbrowser.module.webwidget.WebTabHelper
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.widget.CommonNoticeDialog
import com.zendarel.sharkbrowser.widget.DownloadDialog
import com.zendarel.sharkbrowser.widget.FingerVerifyDialog
import com.zendarel.sharkbrowser.widget.FloatingWindow
import com.zendarel.sharkbrowser.widget.MidCameraDialog
import com.zendarel.sharkbrowser.widget.SeCheckDialog
import com.zendarel.sharkbrowser.widget.WebMenuDialogLocation
import com.calsavik.base.GAManager

import com.zendarel.sharkbrowser.db.dbQuery

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import net.telsario.zxing.ui.CaptureActivity

/**
 * The class keeps no view references of its own; every view is found by id on mAct when it is
 * needed.
 */
class SharkBrowserImpl(private val mAct: BrowserActivity) : SharkBrowserController {

    /**
     * openMenu creates this dialog only while it is null, and both of its buttons reset it to
     * null. A second openMenu call while the dialog is still open reuses it, so it keeps the
     * message text built on the first call.
     */
    private var openMenuDialog: CommonDialog? = null        // 打开菜单对话框
    /**
     * Created on demand by toCollectAndHistoryActivity and set back to null on cancel, on
     * authentication error and on success, so each locked history request after one of these
     * builds a new dialog.
     */
    private var fingerDialog: FingerVerifyDialog? = null    // 指纹验证对话框

    var mCurrentUrl: String? = null         // 当前网页url
    private var mCurrentTitle: String? = null       // 当前网页title

    private var mWebMenuDialogLocation: WebMenuDialogLocation? = null           // 网页菜单对话框
    private var mDdownloadDialog: DownloadDialog? = null        // 下载面板

    /**
     * Read and advanced by getGlobalCount, which hands out 1, 2, 3 and so on in call order.
     */
    private var globalCount = 1     //表示顺序

    private val bookDownUrl = "http://txt.bookdown.net"                 // 书籍下载地址
    /**
     * Only bottomToolbarAnim reads and writes this flag; hideBottomToolbar and showBottomToolbar
     * change the bar's visibility without touching it.
     */
    private var isBottomToolbarShow = true          // 底部导航按钮栏是否显示了

    /**
     * Set to false by changeSeachEditColor in night mode and back to true by the day branch and by
     * onUrlChanged; refreshNextButton uses it to choose the next-button icon.
     */
    var isCanGoForward = true       // 是否向前

    /**
     * Passed to FloatingWindow by getNovelButtonCoordinate, which substitutes an empty string
     * while this is null.
     */
    var localPath: String? = null

    /**
     * FingerprintManagerCompat is obtained on first use, so the lookup only happens once a
     * fingerprint check is actually needed.
     */
    private val fingerManagerDelegate = lazy { FingerprintManagerCompat.from(mAct) }
    private val fingerManager get() = fingerManagerDelegate.value

    /**
     * Authentication errors other than a user cancel fall back to the device credential screen (request code 100). Success
     * opens history with 4098, the same code as the unlocked path.
     */
    internal var callback: FingerprintManagerCompat.AuthenticationCallback = object : FingerprintManagerCompat.AuthenticationCallback() {
        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
            if (!signal.isCanceled) {
                keyguardManagerDelegate.value.run {
                    createConfirmDeviceCredentialIntent(null, null)?.let {
                        mAct.startActivityForResult(it, BrowserActivity.REQ_PERMISSION_RESULT_DUMMY)
                    }
                }
            }
            // The dialog is dismissed and cleared whether or not the credential fallback above was
            // launched.
            fingerDialog?.dismiss()
            fingerDialog = null
        }

        override fun onAuthenticationFailed() {
            // A finger that is not recognised only shows a toast; the authentication session and
            // the dialog stay open for another try.
            Toast.makeText(mAct, "验证失败,再试一次", Toast.LENGTH_SHORT).show()
        }

        override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
            mAct.startActivityForResult(Intent(mAct, BookmarkAndWebHistoryActivity::class.java), BrowserActivity.REQ_BOOKMARK_HISTORY)
            fingerDialog?.dismiss()
            fingerDialog = null
        }
    }

    /**
     * A CancellationSignal stays cancelled once cancel() is called, so toCollectAndHistoryActivity
     * swaps in a new one before authenticating again.
     */
    private var signal = CancellationSignal()

    /**
     * Used by the fingerprint error fallback; the non-fingerprint path in
     * toCollectAndHistoryActivity fetches the KeyguardManager service directly instead.
     */
    private val keyguardManagerDelegate = lazy { mAct.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager }
    /**
     * The lazy delegate reads mAct.mSharkBrowser once and keeps that value. refreshNextButton
     * reads mSharkBrowser directly each time.
     */
    private val sharkBrowser: SharkBrowser? by lazy { mAct.mSharkBrowser }

    /**
     * Cached after the first showInput call and reused afterwards.
     */
    private var imm: InputMethodManager? = null                 // 输入法管理器

    private var videoName: String? = null

    /**
     * Returns the clipboard text only when the whole text matches Patterns.WEB_URL, and stores it
     * in the copyLink field as well. For example, a copied plain URL is returned unchanged, while
     * a copied sentence gives "". The search launchers reset the field to "" after putting a
     * non-empty result into their bundle.
     */
    private fun getSearchInputTextByClipboard(): String {
        // 从系统剪切板获取内容
        val clip = mAct.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        try {
            val isUrl = Patterns.WEB_URL.matcher(clip.text.toString()).matches()
            copyLink = if (isUrl) clip.text.toString() else ""
        } catch (e: Exception) {
        }
        return copyLink
    }


    /**
     * 判断当前设备系统版本、硬件是否支持指纹登录
     */
    private fun isFingerprintSupported() : Boolean {
        // All three checks must pass. Below Android M the hardware and enrollment checks are
        // skipped, so on those versions a granted USE_FINGERPRINT permission alone returns true.
        if (ContextCompat.checkSelfPermission(mAct, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!fingerManager.isHardwareDetected) {
                return false
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!fingerManager.hasEnrolledFingerprints()) {
                return false
            }
        }
        return true
    }

    /**
     * Called from changeSeachEditColor in night mode. It bails out quietly when there is no
     * browser, no forward state, no next button or no KingWeb. Otherwise it shows the refresh icon
     * only when an active tab is loading, pageType is 1 and cGoForward is true; in every other
     * case, including when there is no active tab, it shows the next icon.
     */
    private fun refreshNextButton() {
        mAct.run {
            try {
                if (mSharkBrowser == null)
                    return
                val canGoForward = mSharkBrowser!!.canGoForward ?: return
                findViewById<ImageView>(R.id.next) ?: return
                val sharkBrowser = mSharkBrowser?.kingWeb ?: return
                val pageType = mSharkBrowser?.pageType
                // When isCanGoForward is true, cGoForward is the browser's canGoForward value.
                // When it is false, the if gives null and the elvis yields !false, which is true.
                // So in night mode only the loading state and pageType decide the icon.
                val cGoForward = (if (isCanGoForward) canGoForward else null) ?: !isCanGoForward

                if (sharkBrowser != null) {
                    mTabManager.getActiveTab()?.let {
                        if (!it.isLoading() || pageType != 1 || !cGoForward) {
                            findViewById<ImageView>(R.id.next).setImageResource(R.drawable.bg_tab_next)
                        } else {
                            findViewById<ImageView>(R.id.next).setImageResource(R.drawable.bg_tab_refresh)
                        }
                    } ?: run {
                        findViewById<ImageView>(R.id.next).setImageResource(R.drawable.bg_tab_next)
                    }
                }
            } catch (e: Exception) {
                // Any failure while updating the icon is reported as an analytics event and is not
                // rethrown.
                GAManager.Builder()
                        .setCategory(getString(R.string.ga_category_browser_activity))
                        .setAction(getString(R.string.ga_event_browser_activity_error))
                        .submit()
            }
        }
    }

    override fun pauseWeb() {
        sharkBrowser?.pause()
    }

    override fun hideBottomToolbar() {
        // The bar becomes GONE only in onAnimationEnd, after the 200 ms slide; a cancelled
        // animation leaves its visibility unchanged.
        val bottomBar = mAct.findViewById<ConstraintLayout>(R.id.bottomBar)
        hideViewOnYWithAnim(bottomBar, 200, object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {
                mAct.findViewById<ConstraintLayout>(R.id.bottomBar).visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
    }

    override fun showSeCheckDialog() {
        // Once the dialog is closed, the home page's updateSe is called so the home page reflects
        // whatever was chosen.
        val checkDialog = SeCheckDialog(mAct)
        checkDialog.setOnDismissListener { mAct.browserHomePage.updateSe() }
        checkDialog.show()
    }

    override fun getBrowserFragmentManager(): FragmentManager = mAct.supportFragmentManager

    /**
     * 跳转二维码扫描界面
     */
    fun gotoCamera() {
        // The MidCameraDialog covers the screen switch and is dismissed after 500 ms by a Handler
        // bound to the calling thread's looper. CaptureActivity starts with no transition
        // animation, and its result comes back to the activity under REQ_QR_SCAN.
        val midCameraDialog = MidCameraDialog(mAct)
        midCameraDialog.show()
        Handler().postDelayed({ midCameraDialog.dismiss() }, 500)
        mAct.startActivityForResult(Intent(mAct, CaptureActivity::class.java), BrowserActivity.REQ_QR_SCAN)
        mAct.overridePendingTransition(0, 0)
    }

    /**
     * shareVideoPath is captured once per player session and passed as both the content and the
     * URL when the video is shared.
     */
    private fun getPlayerCallback(shareVideoPath: String): PlayerCallback = object : PlayerCallback {
        override fun onVideoSuccess() {

        }

        override fun onPause() {
            // Pausing the native player hands playback back to the web page through
            // playVideoOnWeb.
            playVideoOnWeb()
        }

        override fun onDismiss() {
            // Closing the player tells the active tab's float window manager, so its video UI can
            // close too.
            mAct.mTabManager.getActiveTab()?.getKingWeb()?.floatWindowManager?.onVideoPlayerClose()
        }

        override fun onNext() {
            toggleFloatingWindow(false, false)
        }

        override fun onPlay() {
            toggleFloatingWindow(true, false)
            BrowserHelper.onPlayerStart(mAct)
        }

        // Builds a file name and starts a video download. For example, an empty title with a URL
        // ending in /clip.mp4 becomes "clip.mp4". If the URL has no "/", lastIndexOf gives -1, the
        // start index becomes 0, and the whole URL is used as the name.
        override fun onVideoInfo(videoUrl: String, videoTitle: String, capturePath: String?) {
            var videoTitle = videoTitle
            // The 正在播放 marker is removed before the emptiness check, so a title made only of that
            // marker also falls back to the URL's last segment.
            if (videoTitle.contains("正在播放")) {
                videoTitle = videoTitle.replace("正在播放", "")
            }
            if (videoTitle.isEmpty()) {
                videoTitle =
                    videoUrl.substring(videoUrl.lastIndexOf("/") + 1, videoUrl.length)
            }

            downloadFile(videoUrl, videoTitle, capturePath, true)
        }

        override fun onVideoInfoDetailed(
            videoUrl: String,
            videoTitle: String,
            capturePath: String?,
            videoName: String
        ) {
            // The {title} placeholder in the videoShareText resource is replaced by the video
            // title to form the share heading.
            val share = mAct.resources.getString(
                R.string.videoShareText
            ).replace(
                "{title}",
                videoTitle
            )
            toShare(
                share,
                shareVideoPath,
                shareVideoPath,
                capturePath?.convertToBitmap(),
                videoName
            )
        }
    }

    /**
     * In night mode the next button first shows the refresh icon and isCanGoForward becomes false;
     * refreshNextButton then sets the icon again from the tab's loading state. In day mode the
     * next icon and the flag are set directly, without calling refreshNextButton.
     */
    override fun changeSeachEditColor(isNightMode: Boolean) {
        if (isNightMode) {
            mAct.findViewById<ImageView>(R.id.next).setImageResource(R.drawable.bg_tab_refresh)
            isCanGoForward = false
            refreshNextButton()
        } else {
            mAct.findViewById<ImageView>(R.id.next).setImageResource(R.drawable.bg_tab_next)
            isCanGoForward = true
        }
    }

    override fun onWebCountChanged(count: Int) {
        mAct.findViewById<TextView>(R.id.webCount).text = "$count"
    }

    override fun showBottomToolbar() {

        val bottomBar = mAct.findViewById<ConstraintLayout>(R.id.bottomBar)
        showViewOnYWithAnim(bottomBar, 200, object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                // The bar is made VISIBLE when the animation starts, so it is on screen while it
                // slides in over 200 ms.
                mAct.findViewById<ConstraintLayout>(R.id.bottomBar).visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }
        })
    }

    override fun getNovelFragmentBox(): FrameLayout = mAct.findViewById(R.id.novelFragmentBox)

    override fun toSearchActivityWithoutAnim(searchText: String?) {
        // 跳转搜索界面
        val copyLink = getSearchInputTextByClipboard()
        val bundle = if (copyLink.isNotEmpty()) {
            Bundle().apply {
                putString("text", searchText)
                putString("copyLink", copyLink)
            }.also {
                // The local copyLink shadows the field, so this.copyLink is needed to clear the
                // stored clipboard URL once it has been put into the bundle.
                this.copyLink = ""
            }
        } else if (searchText != null) {
            Bundle().apply {
                putString("text", searchText)
            }
        } else {
            null
        }
        openSearchActivity(bundle, false)
    }

    override fun toNewsWebActivity(url: String) {
        // 跳转新闻网页
        val b = Bundle()
        b.putString("url", url)
        mAct.startActivity(Intent(mAct, NewsWebActivity::class.java).putExtras(b))
    }

    override fun loadUrl(url: String) {
        mAct.mSharkBrowser?.loadUrl(url)
    }

    override fun toBookShelfActivity() {

        // The result comes back to the activity under REQ_NOVEL_SHELF.
        mAct.startActivityForResult(Intent(mAct, BookShelfActivity::class.java), BrowserActivity.REQ_NOVEL_SHELF)
    }

    override fun toCollectAndHistoryActivity() {
        // With the history lock off, history opens at once. With the lock on, the fingerprint
        // dialog is used where isFingerprintSupported allows it; otherwise the device-credential
        // screen opens after 500 ms. createConfirmDeviceCredentialIntent returns null when the
        // device has no secure lock screen, and then nothing opens.
        if (SettingsManager.isHistoryLockEnabled()) {
            if (isFingerprintSupported()) {
                if (fingerDialog == null)
                    fingerDialog = FingerVerifyDialog(mAct)
                // The cancel button cancels the shared signal before dismissing the dialog, so the
                // error callback that follows sees isCanceled and skips the device-credential
                // fallback.
                fingerDialog?.setBtnClickCallback(object : FingerVerifyDialog.BtnClickCallback {
                    override fun onCancelBtnClick(dialog: Dialog) {
                        signal.cancel()
                        dialog.dismiss()
                        fingerDialog = null
                    }
                })

                fingerDialog?.show()
                if (signal.isCanceled)
                    signal = CancellationSignal()
                // Authentication runs with no crypto object, flags 0 and no handler. The shared
                // callback gets the result, and the signal lets the cancel button stop the
                // session.
                fingerManager.authenticate(null, 0, signal, callback, null)
            } else {
                (mAct.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).run {
                    createConfirmDeviceCredentialIntent(null, null)?.let {
                        Handler().postDelayed({ mAct.startActivityForResult(it, BrowserActivity.REQ_PERMISSION_RESULT_DUMMY) }, 500)
                    }
                }
            }
        } else {
            mAct.startActivityForResult(Intent(mAct, BookmarkAndWebHistoryActivity::class.java), BrowserActivity.REQ_BOOKMARK_HISTORY)
        }
    }

    override fun onShowTabsFullScreen(isFullScreen: Boolean) {
        sharkBrowser?.setFullScreen(isFullScreen)
    }

    override fun onPageChanged(url: String, subPagesSize: Int) {
        // subPagesSize is passed on so the translation float button can be updated for the page
        // change.
        mAct.mTabManager.getActiveTab()?.run {
            getKingWeb()?.run {
                floatWindowManager?.showTranslationFloatButtonOnPageChange(mAct, subPagesSize)
            }
        }
    }

    override fun onTitleChanged(title: String, url: String) {
        // History is recorded unless the page is the bundled fingertip.html asset, no-trace mode
        // is on, or the URL is a data:text/html page. Because url is a non-null parameter assigned
        // just above, the mCurrentUrl!! reads cannot fail.
        mCurrentTitle = title
        mCurrentUrl = url
        val isDataUrl = mCurrentUrl?.startsWith("data:text/html") ?: false
        if (!mCurrentUrl!!.contains("file:///android_asset/fingertip.html")
                && !SettingsManager.isNonTraceMode() && !isDataUrl) {
            // 记录浏览历史
            val historyBean = WebHistoryBean()
            // id and historicalID come from two separate nanoTime calls, so the two values need
            // not be equal.
            historyBean.id = System.nanoTime()
            historyBean.historicalID = System.nanoTime().toString()
            historyBean.title = title
            historyBean.action = "add"
            val browseDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(Date())
            val classDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
            historyBean.browseDate = browseDate
            historyBean.classDate = classDate
            // URLs longer than 300 characters are stored as their first 50 characters. For
            // example, a 400-character URL keeps characters 0 to 49, while a 300-character URL is
            // stored whole.
            val historyUrl = if (mCurrentUrl!!.length > 300) mCurrentUrl!!.substring(0, 50) else mCurrentUrl
            historyBean.url = historyUrl
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The bean goes to HistoryRecordCallback together with the result of evaluating
                // JsManager.mGetEebIcon in the current web view. Below KitKat, or when there is no
                // current web view, nothing more is done with the bean.
                mAct.mSharkBrowser?.kingWeb?.curWebView?.let { webView ->
                    webView.evaluateJavascript(JsManager.mGetEebIcon, HistoryRecordCallback<String>(Ref.ObjectRef<WebHistoryBean>().apply { element = historyBean },
                            webView, historyUrl!!, browseDate, classDate, this, title, ""))
                }
            }
        }
    }

    override fun onUrlChanged(url: String?, canGoBack: Boolean, canGoForward: Boolean) {
        mAct.run {
            // The back and forward buttons follow the new page's history state. isCanGoForward is
            // reset to true, which ends the night-mode override used by refreshNextButton.
            mAct.findViewById<ImageView>(R.id.previous).isEnabled = canGoBack
            mAct.findViewById<ImageView>(R.id.next).isEnabled = canGoForward
            isCanGoForward = true

            mCurrentUrl = url
            try {
                // Hiding the video float button is wrapped in try/catch so that a failure there
                // only logs a stack trace and the landscape shortcut update below still runs.
                mTabManager.getActiveTab()?.getKingWeb()?.floatWindowManager?.showVideoFloatButton(false)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            updateLandScapeShortcut(mTabManager.getActiveTab()?.isLoading() == true, canGoBack, canGoForward)
        }
    }

    override fun playVideoOnWeb() {

        // The native player stops first, then the page's own setPlayOnWeb() script is run, then
        // the float player UI closes, and finally a notice says where the setting for switching
        // back to the player is.
        PlayerManager.stop()
        val sharkBrowser: SharkBrowser? = sharkBrowser
        sharkBrowser?.kingWeb?.run {
            curWebView?.loadJs("setPlayOnWeb()")
        }

        mAct.mTabManager.getActiveTab()?.let {
            it.getKingWeb()?.floatWindowManager?.onVideoPlayerClose()
        }

        CommonNoticeDialog(mAct).setTitle("切换网页播放")
            .setMessage("可以在设置-播放器设置-网页播放，切换使用播放器进行播放")
            .setConfirmBtnText("知道了")
            .show { }
    }

    override fun toNovelActivity(url: String, js: String) {
        // 跳转小说网页
        val b = Bundle()
        b.putString("url", url)
        b.putString("js", js)
        mAct.startActivity(Intent(mAct, NovelReaderActivity::class.java).putExtras(b))
    }

    // 更新横屏快捷栏的前进后退状态
    private fun updateLandScapeShortcut(isLoading: Boolean, canGoBack: Boolean, canGoForward: Boolean) {
        // While the page is loading, the landscape shortcut leaves landscape mode; otherwise it
        // takes on the current back and forward availability. Nothing happens if the KingWeb has
        // no view with this id.
        val landScapeShortcut = sharkBrowser?.kingWeb?.findViewById<LandScapeShortcut>(R.id.landScape_Shortcut)
        if (isLoading) {
            landScapeShortcut?.let { it.exitLandScapeMode() }
        } else {
            landScapeShortcut?.apply {
                setCanBackAndCanForward(canGoBack, canGoForward)
            }
        }
    }

    override fun changeStatusColor(url: String) {

    }

    override fun changeNightWebBg(isChange: Boolean) {

    }

    override fun closeInput(view: View) {

    }

    override fun toRequestLocationPermission() {

    }

    override fun onToWindowMode(enterWindowMode: Boolean) {
        // The window-mode flag is passed straight through as the full-screen flag.
        sharkBrowser?.setFullScreen(enterWindowMode)
    }

    /**
     * Post-increment: the caller gets the current value, and the counter moves up by one.
     */
    override fun getGlobalCount() = globalCount++

    override fun onWebLongPress(host: String?, pointX: Float, pointY: Float, url: String?, hitTestResult: WebView.HitTestResult?) {
        // With a URL, the hit-test extra is passed as the image only for IMAGE_TYPE or
        // SRC_IMAGE_ANCHOR_TYPE with a non-null extra; every other case gets an empty extra.
        // Without a URL, the hit test is used only when its extra is non-null. An image extra goes
        // in with a null URL, and any other extra becomes the URL. For example, a link press with
        // url null and extra set to the link opens the menu for that link. If both url and
        // hitTestResult are null, no menu is shown.
        if (url != null) {
            if (hitTestResult != null) {
                if (hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    if (hitTestResult.extra != null) {
                        showWebMenu(url, hitTestResult.extra, host, pointX, pointY)
                    } else {
                        showWebMenu(url, "", host, pointX, pointY)
                    }
                } else {
                    showWebMenu(url, "", host, pointX, pointY)
                }
            } else {
                showWebMenu(url, "", host, pointX, pointY)
            }
        } else {
            hitTestResult?.run {
                if (extra != null) {
                    val extra = extra
                    if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        showWebMenu(url, extra, host, pointX, pointY)
                    } else {
                        showWebMenu(extra, "", host, pointX, pointY)
                    }
                }
            }
        }
    }

    fun toggleFloatingWindow(showFloat: Boolean, animator: Boolean) {
        // This does nothing until the FloatingWindow singleton has been created.
        if (FloatingWindow.isCreate()) {
            FloatingWindow.getInstance().temShowFloatWindow(showFloat, animator, mAct)
        }
    }

    override fun requestOrientation(orientation: Int) {
        mAct.run {
            requestedOrientation = orientation
        }
    }

    override fun openMenu(domain: String, type: Int) {
        val string: String
        // Type 1 uses the msg_playBaiduVideo text; any other type uses msg_pcCanPlayVideo with
        // {domain} replaced.
        if (type == 1) {
            string = mAct.resources.getString(R.string.msg_playBaiduVideo)
        } else {
            string = mAct.resources.getString(R.string.msg_pcCanPlayVideo)
                    .replace("{domain}", domain)
        }
        if (openMenuDialog == null)
            openMenuDialog = CommonDialog(mAct, true, string)

        openMenuDialog?.apply {
            this.setBtnClickCallback(object : CommonDialog.BtnClickCallback {
                override fun onCancelBtnClick(dialog: Dialog) {
                    // Only type 2 turns off the PC-video reminder for this domain when the cancel
                    // button ("不再提醒") is pressed.
                    if (type == 2) {
                        SettingsManager.setPcVideoRemind(domain, false)
                    }
                    dialog.dismiss()
                    openMenuDialog = null
                }

                override fun onConfirmBtnClick(dialog: Dialog) {
                    dialog.dismiss()
                    mAct.updateMeueRetDot()
                    openMenuDialog = null
                }
            })
            show()
            // Button texts are set after show(), and again on every call, even when an existing
            // dialog is reused.
            setConfirmBtnText(if (type == 1) "去切换" else "确定")
            setCancelBtnText(if (type == 1) "取消" else "不再提醒")
        }
    }

    override fun onWebAccount(host: String, account: String, pwd: String) {
        // The dialog is skipped only when a stored entry exists and both its account and pwd equal
        // the new values. Otherwise it is shown, and the last argument tells the dialog whether
        // the host already has a stored entry.
        val can = SettingsManager.getWebAccount(host)
        if (can != null && can.pwd == pwd && can.account == account)
            return
        mAct.showWebAccountDialog(host, account, pwd, can != null)
    }

    private fun openSearchActivity(bundle: Bundle? = null, isMove: Boolean = true) {
        // 跳转搜索界面
        mAct.apply {
            // Without isMove, Lollipop or later starts with no shared-element transition. Otherwise
            // Lollipop and later use a scene transition, and older versions start a plain intent.
            if (!isMove && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val intent = Intent(this, SearchActivity::class.java)
                if (bundle != null) {
                    intent.putExtras(bundle)
                }
                startActivityForResult(intent, BrowserActivity.REQ_SEARCH)
            } else {
                val intent = Intent(this, SearchActivity::class.java)
                if (bundle != null) {
                    // Only non-null values are copied into the intent, each as its string form.
                    if (bundle.get("text") != null) {
                        intent.putExtra("text", "${bundle.get("text")}")
                    }
                    if (bundle.get("copyLink") != null) {
                        intent.putExtra("copyLink", "${bundle.get("copyLink")}")
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.startActivityForResult(
                        intent, BrowserActivity.REQ_SEARCH,
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                    )
                } else {
                    val plainIntent = Intent(this, SearchActivity::class.java)
                    if (bundle != null) {
                        plainIntent.putExtras(bundle)
                    }
                    startActivityForResult(plainIntent, BrowserActivity.REQ_SEARCH)
                }
            }
        }
    }

    /**
     * Filled by getSearchInputTextByClipboard and cleared by the search launchers once its value
     * is in a bundle.
     */
    private var copyLink = ""

    override fun toSearchActivity(searchText: String?) {
        // 跳转搜索界面
        val copyLink = getSearchInputTextByClipboard()
        val bundle = if (copyLink.isNotEmpty()) {
            Bundle().apply {
                putString("text", searchText)
                putString("copyLink", copyLink)
            }.also {
                this.copyLink = ""
            }
        } else if (searchText != null) {
            Bundle().apply {
                putString("text", searchText)
            }
        } else {
            null
        }
        openSearchActivity(bundle, true)
    }


    override fun downloadFile(url: String, name: String, thumbnail: String?, isVideo: Boolean) {
        // The builder carries the URL, name, optional thumbnail and video flag to DownloadManager,
        // and execute(mAct) starts the download.
        val builder = DownloadManager
                .Builder()
                .setDownLoadUrl(url)
                .setFileName(name)
                .setThumbNail(thumbnail)
                .setIsVideo(isVideo)

        if (isVideo) {
            // The extension is chosen by a case-insensitive substring test. A video URL containing
            // "M3U8" anywhere gets ".m3u8", and any other video URL gets ".mp4". Non-video
            // downloads get no suffix from here.
            builder.setSuffix(if (url.contains("m3u8", true)) ".m3u8" else ".mp4")
        }
        builder.execute(mAct)
    }


    override fun toShare(
        shareTitle: String,
        content: String,
        url: String,
        bitmap: Bitmap?,
        videoName: String?
    ) {
        // All sharing goes through UmengManager with the arguments unchanged.
        UmengManager.toShare(
            mAct,
            shareTitle,
            content,
            url,
            bitmap,
            videoName
        )
    }

    override fun showVideoWindow(
        videoData: VideoData
    ) {
        // videoPath is used both as the player source and as the referer for the share path and
        // the float button's WebVideoData; a null path becomes "".
        this.videoName = videoData.videoName
        var referer = videoData.videoPath ?: ""

        // Playback is set up only when a KingWeb exists, and it runs on the UI thread.
        sharkBrowser?.kingWeb?.let{
            mAct.runOnUiThread(object : Runnable {
                override fun run() {
                    try{


                        // If mCurrentUrl is null, the return leaves run() before anything is
                        // played.
                        PlayerManager.play(
                            mAct,
                            mCurrentUrl ?: return,
                            videoData.videoPath ?: "",
                            videoData.videoName ?: "",
                            false,
                            videoData.canDownload,
                            getPlayerCallback(referer),
                            videoData.multiSource
                        )
                        // The tab id falls back to 0 when there is no active tab.
                        PlayerManager.setTabId(mAct.mTabManager.getActiveTab()?.id ?: 0L)
                        // In split-screen mode every tab's video button is set to true, and then
                        // the current KingWeb's button is set to false just below.
                        if (BrowserSplitScreen.isSplitScreenShowing){
                            for (browserTab in mAct.mTabManager.tabController.browserTabs){
                                browserTab.getKingWeb()?.floatWindowManager?.setVideoButtonState(true)
                            }
                        }

                        val webVideoData = WebVideoData(
                            referer,
                            "",
                            "",
                            "0"
                        )

                        val winMgr = it.floatWindowManager
                        winMgr.showButtonPlay(true, webVideoData, false, it.curWebView.index, false, videoData.canDownload)
                        winMgr.setVideoButtonState(false)
                    }catch (e:Exception){
                        // If any step fails, the float player UI is closed so it does not stay
                        // half set up.
                        it.floatWindowManager?.onVideoPlayerClose()
                        e.printStackTrace()
                    }
                }
            })
        }

    }

    override fun bottomToolbarAnim(isShow: Boolean, animAble: Boolean) {
        // 是否显示底部按钮栏
        if (isShow) {
            if (!isBottomToolbarShow) {
                val bottomBar = mAct.findViewById<ConstraintLayout>(R.id.bottomBar)
                bottomBar.toggleAnim(true, animAble, fullHeight = mAct.resources.getDimensionPixelSize(R.dimen.bottom_bar_height), animListener = object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }
                })
                isBottomToolbarShow = true
            }
        } else {
            if (isBottomToolbarShow) {
                val bottomBar = mAct.findViewById<ConstraintLayout>(R.id.bottomBar)
                bottomBar.toggleAnim(false, animAble, fullHeight = mAct.resources.getDimensionPixelSize(R.dimen.bottom_bar_height), animListener = object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }
                })
                isBottomToolbarShow = false
            }
        }
    }

    override fun toIntent(intent: Intent) {
        try {
            // If no activity can handle the intent, the ActivityNotFoundException is caught and
            // nothing else happens.
            mAct.startActivity(intent)
        } catch (e: ActivityNotFoundException) {

        }
    }

    /**
     * 展示commonDialog
     */
    override fun showCommonDialog(
        title: String?,
        msg: String,
        cancelBtnText: String?,
        confirmBtnText: String?,
        cancelAble: Boolean,
        listener: CommonDialog.BtnClickCallback
    ) {
        // Passes every argument through to the activity's own showCommonDialog.
        mAct.showCommonDialog(title, msg, cancelBtnText, confirmBtnText, cancelAble, listener)
    }


    /**
     * 显示下载面板，可以自定义title url
     */
    override fun toDownload(url: String, suffix: String, isVideo: Boolean) {

        // A second request while the download panel is showing is dropped. The panel's title is
        // the fixed app name for videos, or the current page title (or 未知) for anything else.
        if (mDdownloadDialog != null && mDdownloadDialog!!.isShowing) {
            return
        }
        val title: String
        if (isVideo){
            title = "鲨鱼浏览器"
        }else{
            title = sharkBrowser?.kingWeb?.currentTitle ?: "未知"
        }

        mDdownloadDialog = DownloadDialog(mAct, true, url, title)
        mDdownloadDialog?.setBtnClickCallback(object : DownloadDialog.BtnClickCallback {
            override fun onCancelBtnClick(dialog: Dialog) {
                dialog.dismiss()
            }

            override fun onDownloadBtnClick(dialog: Dialog, title: String) {
                var truthTitle = title

                // For bookDownUrl links, the name ending comes from the whole URL. A URL
                // containing "zip" anywhere gets ".zip", and any other gets ".txt"; other hosts
                // keep the title as typed.
                if (url.contains(bookDownUrl)) {
                    if (url.contains("zip")) {
                        truthTitle += ".zip"
                    } else {
                        truthTitle += ".txt"
                    }
                }

                DownloadManager.Builder().setDownLoadUrl(url).setFileName(truthTitle).setSuffix(suffix).execute(mAct)

                // The label records the title as typed, before any ending was added, followed by
                // the URL in parentheses.
                GAManager.Builder()
                        .setCategory(mAct.getString(R.string.ga_file_download))
                        .setAction(mAct.getString(R.string.ga_file_download_main_url))
                        .setLabel("$title($url)")
                        .submit()

                dialog.dismiss()
            }

            override fun onDownloadAndAddBookSelfBtnClick(dialog: Dialog, title: String) {
                val builder = DownloadManager.Builder()
                        .setIsAddBookself(true)
                        .setDownLoadUrl(url)
                        .setSuffix(suffix)
                // bookDownUrl links are named title.txt and keep the suffix passed in. Otherwise
                // the text from the last "." to the end becomes both the name ending and the
                // suffix; for example, a URL ending in novel.epub gives the file name title.epub
                // and the suffix .epub.
                if (url.contains(bookDownUrl)) {
                    builder.setFileName("$title.txt")
                } else {
                    val end = url.substring(url.lastIndexOf("."), url.length)
                    builder.setFileName(title + end)
                    builder.setSuffix(end)
                }
                builder.execute(mAct)
                dialog.dismiss()
            }

            override fun onSendLinkBtnClick(dialog: Dialog, url: String) {
                try {
                    // The link is shared as plain text through a system chooser; any exception is
                    // swallowed, and the dialog still closes.
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                    mAct.startActivity(Intent.createChooser(shareIntent, "发送文件"))
                } catch (e: Exception) {
                    e.toString()
                }
                dialog.dismiss()
            }
        })
        mDdownloadDialog?.show()
    }


    /**
     * 按编号触发底部导航按钮的点击事件
     */
    override fun performMenuClick(clickId: Int) {
        // Numbers 1 to 5 click previous, next, menu, web count and home, in that order; any other
        // number is ignored.
        mAct.run {
            when {
                clickId == 1 -> {
                    findViewById<FrameLayout>(R.id.previousBox).performClick()
                }
                clickId == 2 -> {
                    findViewById<FrameLayout>(R.id.nextBox).performClick()
                }
                clickId == 3 -> {
                    findViewById<FrameLayout>(R.id.menuBox).performClick()
                }
                clickId == 4 -> {
                    findViewById<FrameLayout>(R.id.webCountBox).performClick()
                }
                clickId == 5 -> {
                    findViewById<FrameLayout>(R.id.toHomeBox).performClick()
                }
                else -> {
                }
            }
        }
    }

    override fun toQrCodeScan() {
        // 跳转二维码扫描界面
        if (mAct.checkPermissions(arrayOf(Manifest.permission.CAMERA), BrowserActivity.REQ_PERMISSION)) {
            gotoCamera()
        }
    }

    override fun enterReadMode(homeBookmark: HomeBookmarkBean) {
        try {
            // The first bookmark with the same bookId is used. If none matches, first() throws;
            // that exception, like a null daoSession, is caught and ignored, and reader mode is
            // not entered.
            val novelBookMarkBeanDao = DBManager.daoSession!!.novelBookMarkBeanDao
            val query = novelBookMarkBeanDao.dbQuery
                    .where(NovelBookMarkBeanDao.Properties.BookId.eq(homeBookmark.bookId))
                            .list()
            val novelBookMarkBean = query.first()

            // With no tab open yet, the book's chapter opens in a new one for the reader.
            if (mAct.mTabManager.getActiveTab() == null) mAct.mSharkBrowser?.openNewTab(novelBookMarkBean.chapterUrl)
            else WebTabHelper.showWebPage(mAct.mTabManager,false,null)

            // Reader mode is entered on whichever tab is active after the tab switch above, using
            // the bookmark found earlier.
            mAct.mTabManager.getActiveTab()?.apply {
                getKingWeb()?.apply {
                    novelReadManager?.enterReaderModeByBookmark(true, novelBookMarkBean)
                }
            }
        } catch (e: Exception) {

        }

    }

    override fun showInput(editText: View) {
        // 显示键盘以及输入框取得焦点
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                mAct.runOnUiThread(object : Runnable {
                    override fun run() {
                        imm = imm
                                ?: mAct.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // toggleSoftInput switches the keyboard's current state, so it shows the
                        // keyboard only when it is hidden at that moment.
                        imm?.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                })
            }
        }, 200)
        Handler().postDelayed({ editText.requestFocus() }, 500)
    }


    override fun getNovelButtonCoordinate(novelNode: NovelBookMarkBean, isAddBookshelf: Boolean): Coordinate {

        // The same timestamp is stored as the KingWeb's tag and passed to the floating window,
        // which ties the two together for this request.
        val millis = System.currentTimeMillis().toString()

        sharkBrowser?.kingWeb?.tag = millis

        // The book name is shown only when adding to the bookshelf; otherwise an empty name is
        // passed.
        val bookName = if (isAddBookshelf) novelNode.bookName else ""
        FloatingWindow.getInstance().showFloatingWindow(mAct, localPath ?: "", bookName, true, millis, novelNode)
        return FloatingWindow.getInstance().getCoordinate()
    }

    /**
     * 展示网页的菜单框
     */
    private fun showWebMenuDialog(pictureMode: Boolean, url: String?, extra: String?, x: Float, y: Float, webMenuClickCallback: KingWebMenu) {
        // One WebMenuDialogLocation is created and then reused; each call replaces its click
        // callback. The coordinates are truncated to Int, so 120.7 becomes 120.
        if (mWebMenuDialogLocation == null) {
            mWebMenuDialogLocation = WebMenuDialogLocation(mAct)
        }

        mWebMenuDialogLocation!!.setWebMenuClickCallback(webMenuClickCallback)
        mWebMenuDialogLocation!!.showDialog(pictureMode,url, extra, x.toInt(), y.toInt())
    }


    private fun showWebMenu(url: String?, extra: String?, host: String?, pointX: Float, pointY: Float) {
        // 展示网页菜单

        showWebMenuDialog(true, url, extra, pointX, pointY,  KingWebMenuImpl(mAct, url, extra, host, pointX, pointY))
    }


}
