/*
 * Declares the requests that pages, the home page and tab code send up to the browser screen,
 * leaving the implementing screen to decide how each is carried out. Only onBookShelfChanged has a
 * body, an empty default, so implementers may leave it out; every other member must be
 * implemented. SharkBrowser calls the bottom-toolbar pair when full screen changes, and the home
 * page's microphone button calls toSearchActivity with the words heard.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import com.zendarel.sharkbrowser.data.Coordinate
import com.zendarel.sharkbrowser.data.VideoData
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.widget.CommonDialog

/**
 * What the pages, the home page and the tabs ask of the browser screen: navigation, opening other
 * screens, the bottom toolbar, input, video, downloads and sharing.
 */
interface SharkBrowserController {

    fun pauseWeb()

    /**
     * SharkBrowser.setFullScreen calls this on entering full screen and showBottomToolbar on
     * leaving it.
     */
    fun hideBottomToolbar()

    fun showBottomToolbar()

    /**
     * Unlike the two plain calls above, this takes both the direction and whether the change is
     * animated.
     */
    fun bottomToolbarAnim(isShow: Boolean, animAble: Boolean)

    fun showSeCheckDialog()

    fun getBrowserFragmentManager(): FragmentManager

    fun getNovelFragmentBox(): FrameLayout

    fun changeSeachEditColor(isNightMode: Boolean)

    fun onWebCountChanged(count: Int)

    /**
     * searchText defaults to null, so callers may leave it out; an override cannot declare a
     * default of its own and uses this one.
     */
    fun toSearchActivity(searchText: String? = null)

    /**
     * Unlike toSearchActivity, the text has no default and must be passed, though null is allowed.
     */
    fun toSearchActivityWithoutAnim(searchText: String?)

    fun toNewsWebActivity(url: String)

    fun loadUrl(url: String)

    fun toBookShelfActivity()

    /** A page's book went onto the shelf; the shelf screen reads the database when it opens. */
    fun onBookShelfChanged() {}

    fun toCollectAndHistoryActivity()

    fun onShowTabsFullScreen(isFullScreen: Boolean)

    fun onPageChanged(url: String, subPagesSize: Int)

    fun onTitleChanged(title: String, url: String)

    fun onUrlChanged(url: String?, canGoBack: Boolean, canGoForward: Boolean)

    fun playVideoOnWeb()

    fun toNovelActivity(url: String, js: String)

    fun changeStatusColor(url: String)

    fun changeNightWebBg(isChange: Boolean)

    fun showInput(editText: View)

    fun closeInput(view: View)

    fun toRequestLocationPermission()

    fun onToWindowMode(enterWindowMode: Boolean)

    fun getGlobalCount(): Int

    /**
     * The host, the URL and the hit-test result may each be null; the coordinates are always
     * given.
     */
    fun onWebLongPress(host: String?, pointX: Float, pointY: Float, url: String?, hitTestResult: WebView.HitTestResult?)

    fun requestOrientation(orientation: Int)

    fun openMenu(domain: String, type: Int)

    fun onWebAccount(host: String, account: String, pwd: String)

    fun downloadFile(url: String, name: String, thumbnail: String?, isVideo: Boolean)

    fun toDownload(url: String, suffix: String, isVideo: Boolean)

    fun toShare(shareTitle: String, content: String, url: String, bitmap: Bitmap?, videoName: String?)

    fun showVideoWindow(videoData: VideoData)

    fun toIntent(intent: Intent)

    /**
     * The callback receives the button clicks; only msg is required, while the title and both
     * button texts may be null.
     */
    fun showCommonDialog(
        title: String?,
        msg: String,
        cancelBtnText: String?,
        confirmBtnText: String?,
        cancelAble: Boolean,
        listener: CommonDialog.BtnClickCallback
    )

    fun performMenuClick(clickId: Int)

    fun toQrCodeScan()

    fun enterReadMode(homeBookmark: HomeBookmarkBean)

    fun getNovelButtonCoordinate(novelNode: NovelBookMarkBean, isAddBookshelf: Boolean): Coordinate
}
