/*
 * Wraps one KingWeb page as a browser tab, tracking its home and foreground flags, navigation and
 * a screenshot thumbnail. The constructor builds the KingWeb from the controller's activity and
 * takes an id from the tab controller; that id names the JPEG cache file for the thumbnail.
 * capture() draws a thumbnail only after setUpdateCapture() has armed mIsNeedUpdate. It then
 * notifies the tab controller's listener and writes the bitmap to disk on a background thread. The
 * screenshot getter reloads that file when no bitmap is held in memory, and destroy() deletes it.
 */
package com.zendarel.sharkbrowser.module.browser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import com.umeng.analytics.MobclickAgent
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.WebData
import com.calsavik.ext.screenHeight
import com.calsavik.ext.screenWidth
import com.calsavik.ext.dpToPxFloat
import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import com.zendarel.sharkbrowser.module.webwidget.WebViewController
import com.calsavik.base.util.AppCacheDir
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.jetbrains.anko.doAsync
import com.calsavik.ext.logError
import com.calsavik.ext.logTagged
import com.zendarel.sharkbrowser.ext.hasPermissions

class BrowserTab @JvmOverloads constructor(
    webViewController: WebViewController, mBrowserController: SharkBrowserController? = null
    , params: WebData? = null, mSuperiorTab: BrowserTab? = null
) {

    // 截屏图片
    private var mCapture: Bitmap? = null
    private var mSavedState: Bundle? = null
    // 页面标题
    var mTitle: String? = null
    /**
     * Only shouldUpdateThumbnail writes and reads this flag.
     */
    private var mUpdateThumbnail = false
    // 是否是前景Tab.
    private var mInForeground = false // A flag specifying whether this BrowserTab is the foreground tab.

    // 是否允许截屏更新
    private var mIsNeedUpdate = false
    // Tab是否已被销毁
    private var mIsDestoryed = false
    // is related to or spawned from?
    // 弹出新页面
    val mSuperiorTab: BrowserTab?
    // The WebViewController for this Activity.
    // WebView所在的Activity.
    val webViewController: WebViewController

    /**
     * Starts as the constructor's controller but setController can replace it, while
     * webViewController keeps the first one. capture therefore reads homePageView from the first
     * controller, and the activity and tabController from the current one.
     */
    private var mWebViewController: WebViewController

    private var mKingWeb: KingWeb

    //当前页面状态
    private var mCurrentState = PageState()

    /**
     * Always replaced in init, because this initializer runs before the init block. The cache file
     * name is fixed from the id at the first access of mCapturePicture, so a later id change only
     * affects the name if the file was not touched yet.
     */
    var id = -1L
    /**
     * 是否为主页
     */
    val isHome: Boolean
        get() = mIsInHomePage
    /**
     * New tabs start on the home page, so title returns the home string and putInForeground
     * returns early until setIsInHomePage(false).
     */
    private var mIsInHomePage = true
    /**
     * Screen size at construction. Every capture uses this width, and the height is a fallback for
     * views that are not laid out yet.
     */
    private val mCaptureWidth: Int
    private val mCaptureHeight: Int
        /**
         * Checked on every read, and only consulted below Android 10.
         */
        private val hasWritePremission: Boolean
            get() = hasPermissions(SharkApp.instance, BaseActivity.STORAGE_PERMISSIONS)

    /**
     * Lives in the app cache directory, e.g. id 7 gives "7.jpeg".
     */
    private val mCapturePicture: File? by lazy {
        File(AppCacheDir.get(), id.toString() + ".jpeg")
    }

    /**
     * Return the capture bitmap, loading it from the cache file if needed.
     */
    val screenshot: Bitmap?
        get() {
            // Locks on the tab, the same lock as updateShouldCaptureThumbnails. The file is
            // decoded once, and later reads return the held bitmap.
            synchronized(this) {
                if (null == mCapture && mCapturePicture?.exists() == true) {
                    mCapture = FileInputStream(mCapturePicture!!).use { BitmapFactory.decodeStream(it) }
                }
                return mCapture
            }
        }

    /**
     * Return the original URL of this WebView.
     */
    val originalUrl: String?
        get() {
            // mCurrentState is only filled by syncCurrentState, so until then this falls back to
            // the live URL.
            return if (mCurrentState.mOriginalUrl == null)
                currentUrl
            else
                mCurrentState.mOriginalUrl
        }

    val currentUrl: String?
        get() {
            return mKingWeb?.currentUrl
        }

    /**
     * get the favicon
     */
    val favicon: Bitmap?
        get() {
            return null
        }

    /**
     * get the title
     */
    val title: String?
        get() {
            // The home check comes first, so a home tab shows the homePage string even if KingWeb
            // has a title. Otherwise a null or empty KingWeb title falls back to mTitle.
            if (isHome) {
                return mWebViewController.activity.resources.getString(R.string.homePage)
            }
            val currentTitle = mKingWeb.currentTitle

            if (currentTitle.isNullOrEmpty()) {
                return mTitle
            }
            return mKingWeb.currentTitle
        }

    val isDestoryed: Boolean
        get() = mIsDestoryed

    // 分屏时被遮住
    var isHidden = false

    // 页面是否加载完成
    private var mLoadFinished = false

    fun setLoadFinished(finished: Boolean) {
        mLoadFinished = finished
    }

    /**
     * mLoadFinished starts false, so a new tab reports loading until setLoadFinished(true).
     */
    fun isLoading(): Boolean = !mLoadFinished

    /**
     * 首页截图铺满整屏, 网页截图下移了48dp
     */
    val isFullScreenPreview: Boolean
        get() = isHome

    /**
     * 立即更新截屏
     */
    fun updateThumbnail() {
        // The flag must be armed first, because capture returns at once without it.
        setUpdateCapture()
        capture()
    }

    /**
     * 是否允许截屏更新
     */
    fun setUpdateCapture() {
        mIsNeedUpdate = true
    }


    /**
     * Create a new tab.
     */
    init {

        this.webViewController = webViewController
        this.mSuperiorTab = mSuperiorTab
        mWebViewController = this.webViewController
        val activity = mWebViewController.activity
        mKingWeb = KingWeb(activity, params, mBrowserController, mWebViewController, this)
        mCaptureWidth = activity.screenWidth()
        mCaptureHeight = activity.screenHeight()
        if(id == -1L){
            id = mWebViewController.tabController.nextId
        }
    }

    /***
     * 初始化截屏图片
     */
    fun updateShouldCaptureThumbnails() {
        // Fills an empty slot with a white, screen-sized RGB_565 placeholder. An existing capture
        // is kept.
        synchronized(this) {
            if (null == mCapture) {
                mCapture = Bitmap.createBitmap(mCaptureWidth, mCaptureHeight, Bitmap.Config.RGB_565)
                mCapture?.eraseColor(Color.WHITE)
            }
        }
    }

    /**
     * 保存bitmap到文件缓存
     * [bitmap]
     */
    private fun saveCaptureBitmap(bitmap: Bitmap) {
        // Below Android 10 the save needs storage permission; from 10 on it always proceeds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {//Android 10
            if (!hasWritePremission)
                return
        }
        // Compression and the write run off the caller's thread. Locking on the lazily created
        // File, the same instance every time, makes this tab's saves run one after another. Each
        // save overwrites the file (append false).
        doAsync {
            val file = mCapturePicture
            if (file != null) {
            synchronized(file) {
                if (!file.exists()) {
                    file.createNewFile()
                }
                val fos = FileOutputStream(file, false)
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                } catch (e: Exception) {
                    // A compress failure is only logged, and the finally block still flushes and
                    // closes the stream.
                    logError("saveCaptureBitmap", "error:" + e.message)
                } finally {
                    fos.flush()
                    fos.close()
                }
            }
            }
        }
    }


    fun capture() {
        // One capture per arming. The flag is cleared before drawing and set again if drawing
        // throws, so the next call retries.
        if (!mIsNeedUpdate) {
            return
        }
        mIsNeedUpdate = false

        // Web pages draw the KingWeb. A home page with no background id while split screen is on
        // draws the first controller's homePageView. Any other home page draws the activity's root
        // layout.
        val view: View =when {
            !isHome -> mKingWeb
            BrowserHelper.getHomeBackgroundId() == 0 &&  BrowserSplitScreen.hasSplitScreen() ->  webViewController.homePageView
            else -> (mWebViewController.activity as BrowserActivity).getRootLayoutView()
        }
        val isKingWeb = view is KingWeb
        view.invalidate()
        try {
            // An unlaid-out view reports height 0. For example, on a 1080x2340 screen that gives a
            // 1080x2340 bitmap.
            val height = if (view.height > 0) view.height else mCaptureHeight
            mCapture =
                Bitmap.createBitmap(mCaptureWidth, height, Bitmap.Config.RGB_565)
            val canvas = Canvas(mCapture!!)
            // Web pages are shifted down 48dp to match isFullScreenPreview. The bottom 48dp of the
            // view then falls outside the bitmap.
            if(!isHome){// 非主页时画布下移48dp
                canvas.translate(0f,dpToPxFloat(48f))
            }
            canvas.drawColor(Color.WHITE)
            view.draw(canvas)
        }catch (e:RuntimeException){
            // mCapture already holds the new bitmap here. The listener is not called and nothing
            // is saved.
            MobclickAgent.reportError(SharkApp.instance,"BrowserTab\n" + "capture\n"+e.message)
            mIsNeedUpdate = true
            return
        }
        logTagged("capture", "capture:::" + this)
        // The listener hears of the new thumbnail before it is written to disk.
        mWebViewController.tabController.onThumbnailUpdatedListener?.onThumbnailUpdated(this)

        // Home captures are always cached. KingWeb captures are cached only when the page allows
        // it.
        if (!isKingWeb||(view as KingWeb).shouldSaveCapture()) {// 只有允许时才保存缓存
            mCapture?.also {
                saveCaptureBitmap(it)
            }
        }
    }

    /**
     * Disconnect the current WebView and clean it up.
     */
    fun destroy() {
        // Release the WebView
        mKingWeb.destroy()
        // The file is deleted asynchronously, but the destroyed flag is set right away.
        doAsync {
            val file = mCapturePicture
                if (file != null && file.exists()) {
                    mCapturePicture?.delete()
                }
        }
        mIsDestoryed = true
        System.gc()
    }

    fun goBack(): Boolean = mKingWeb.goBack()

    fun goForward(): Boolean = mKingWeb.goForward()

    fun getKingWeb(): KingWeb? {
        return mKingWeb
    }

    fun shouldUpdateThumbnail(should: Boolean) {
        mUpdateThumbnail = should

        // Passing true still captures nothing unless setUpdateCapture armed the flag.
        if (mUpdateThumbnail) {
            capture()
        }
    }

    fun canGoBack(): Boolean {
        return mKingWeb.canGoBack()
    }

    fun canGoForward(): Boolean {
        return mKingWeb.canGoForward()
    }

    /**
     * Return whether this BrowserTab is in the foreground of the browser.
     */
    fun inForeground(): Boolean {
        return mInForeground
    }

    fun setIsInHomePage(isInHome: Boolean) {
        mIsInHomePage = isInHome
    }

    /**
     * 加载空白页
     */
    fun loadBlank() {
        loadUrl(ABOUT_BLANK)
    }

    fun stopLoading() {
    }

    fun pause() {
        mKingWeb.pause()
    }

    /**
     * 加入后台
     */
    fun putInBackground() {
        Log.e(TAG, "putInBackground ------- mInForeground =:" + mInForeground)
        // Calling this twice pauses only once. A tab never brought forward is not paused.
        if (!mInForeground) return
        mInForeground = false
        pause()
    }

    /**
     * 加入前台
     */
    fun putInForeground() {
        // Home tabs are never marked foreground or resumed.
        if (mInForeground || isHome) return
        mInForeground = true
        resume()
    }

    fun refreshIdAfterPreload() {
        // 重新生成_id
        id = mWebViewController.tabController.nextId
    }

    fun resume() {
        mKingWeb.resume()
    }

    fun reloadPage() {
    }

    /**
     * Later captures and titles use the new controller's activity and tabController. A placeholder
     * bitmap is made if none exists.
     */
    fun setController(ctl: WebViewController) {
        mWebViewController = ctl
        updateShouldCaptureThumbnails()
    }

    fun loadUrl(url: String?) {
        // A null URL is ignored.
        url?.also {
            mKingWeb.loadUrl(it)
        }
    }

    /**
     * Current state of this tab [mUrl, mOriginalUrl, mTitle].
     */
    data class PageState(var mUrl: String?, var mOriginalUrl: String?, var mTitle: String?) {
        /**
         * An empty state leaves mOriginalUrl null, which makes originalUrl fall back to
         * currentUrl.
         */
        constructor() : this(null, null, null)
        constructor(mUrl: String?, mTitle: String?) : this(mUrl, null, mTitle)

        override fun toString(): String {
            return "PageState(mUrl=$mUrl, mOriginalUrl=$mOriginalUrl, mTitle=$mTitle)"
        }
    }

    private fun syncCurrentState(view: WebView, url: String) {
        // All three fields are read from the WebView.
        mCurrentState.mUrl = view.url
        mCurrentState.mOriginalUrl = view.originalUrl
        mCurrentState.mTitle = view.title
    }

    companion object {
        private const val TAG = "TAB"
        const val ABOUT_BLANK = "about:blank"

        /**
         * 最大重试截屏次数
         */
        private const val MAX_CAPTURE_RETRIES = 5

        private const val REQUEST_CODE_PERMISSION = 42
        /**
         * The saved bundle key indicating the unique WebView id.
         */
        const val KEY_ID = "_id"

        /**
         * The saved bundle key indicating the current URL.
         */
        const val KEY_CURRENT_URL = "currentUrl"
        /**
         * The saved bundle key indicating the current title.
         */
        const val KEY_CURRENT_TITLE = "currentTitle"

    }


}
