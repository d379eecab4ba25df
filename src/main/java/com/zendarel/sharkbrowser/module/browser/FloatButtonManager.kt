/*
 * Manages the floating buttons drawn over the browser's web view: a novel sort button, a
 * reader-mode button, a video play/close button and a draggable translation button.
 * initFloatButtonView must run first, because it sets the lateinit KingWeb, fragment box and novel
 * read manager and inflates the views that later CommonFloatingWindow constructions dereference
 * with !!. Per-tab state is keyed by the web view's index: mFloatButtonMap holds reader data,
 * mVBDataMap holds video data, ncIndex marks the tab owning the sort button and
 * mTranslationButtonIndex lists tabs with a translation button. Page loads and tab switches call
 * the check and ctro methods, which read these maps and route most show and hide requests through
 * floatingButtonCtro.
 */
package com.zendarel.sharkbrowser.module.browser

import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.Coordinate
import com.zendarel.sharkbrowser.data.NovelParserData
import com.zendarel.sharkbrowser.data.NovelSortResult
import com.zendarel.sharkbrowser.data.ReadButtonData
import com.zendarel.sharkbrowser.data.VideoButtonData
import com.zendarel.sharkbrowser.data.WebVideoData
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.ext.decodeJs
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.ext.scaleAnimation
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.manager.JsManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.manager.VideoStateManager
import com.zendarel.sharkbrowser.module.novelreader.NovelReadManager
import com.zendarel.sharkbrowser.module.novelreader.NovelReaderFragment
import com.zendarel.sharkbrowser.module.novelreader.ParseType
import com.zendarel.sharkbrowser.module.player.PlayerAutoPlayHelper
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.zendarel.sharkbrowser.module.webwidget.JsInjectionManager
import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import com.zendarel.sharkbrowser.module.webwidget.M4SVideoParser
import com.zendarel.sharkbrowser.module.webwidget.SharkWebView
import com.zendarel.sharkbrowser.widget.CommonFloatingWindow
import com.calsavik.base.GAManager
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logTagged
import com.calsavik.ext.logVerbose
import online.bugfly.novelwebparser.data.WebNovelData
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import java.util.regex.Pattern
import kotlin.math.abs

class FloatButtonManager {

    /**
     * Set only by initFloatButtonView; most methods here read it, so calling them first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mKingWeb: KingWeb

    private lateinit var mNovelReadManager: NovelReadManager
    /**
     * The three inflated button views stay null until initFloatButtonView's UI-thread block has
     * run.
     */
    private var mSortBtnView: View? = null
    private var readerModedFloatingButtonView: View? = null
    private var videoButtonView: View? = null
    private var readBtnText: TextView? = null
    private var mVideoBtnImage: ImageView? = null
    private var mVideoBtnText: TextView? = null
    /**
     * Windows are built lazily: the sort window in showNovelComposButton, the reader window in
     * showReaderFloatingButton and the video window in showButtonPlay.
     */
    private var mNovelSortFlWindow: CommonFloatingWindow? = null
    private var mReaderModedFloatingButton: CommonFloatingWindow? = null
    private var mVideoFlWindow: CommonFloatingWindow? = null
    /**
     * Last non-null result passed to showButtonPlay; onVideoButtonClick plays from it.
     */
    private var videoResult: WebVideoData? = null
    /**
     * Reader-button data per web view index, written when a parser rule matches a loaded URL and
     * read on tab switch and when reader mode closes.
     */
    private var mFloatButtonMap = mutableMapOf<Int, ReadButtonData>()
    /**
     * Read on tab change to decide whether to re-add the translation button; the button's click
     * removes the current tab's index.
     */
    private var mTranslationButtonIndex = hashSetOf<Int>()
    /**
     * Index of the tab that owns the sort button; -1 means none, and clicking the sort button
     * resets it to -1.
     */
    private var ncIndex = -1
    private var mNovelButtonState = true  // 是否是网页模式，是为true
    /**
     * Passed to playWebVideo; refreshed from showButtonPlay's canDownload and from
     * videoCanDownload on page change.
     */
    private var mCanDownload = true
    /**
     * Source of the last result, kept apart from videoResult so the click handler's fallback can
     * restore it.
     */
    private var videoSrc: String? = null
    /**
     * Stored only by showButtonPlay for a shown, non-slide, non-null result; playVideoOnWeb
     * removes the tab's entry.
     */
    private var mVBDataMap = mutableMapOf<Int, VideoButtonData>()
    /**
     * Source last handed to playback; while the player is playing and this equals the current
     * result's source, a click does nothing.
     */
    private var videoPath: String? = null

    private lateinit var novelFragmentBox: FrameLayout

    /**
     * Exposes the same set rather than a copy, so callers' additions are what
     * showTranslationFloatButtonOnPageChange sees.
     */
    val translationButtonIndex: HashSet<Int>
        get() = mTranslationButtonIndex

    /**
     * The three fields are assigned at once, while the views may be inflated later if this is
     * called off the main thread.
     */
    fun initFloatButtonView(KingWeb: KingWeb, novelFragmentBox: FrameLayout, novelReadManager: NovelReadManager) {
        mKingWeb = KingWeb
        this.novelFragmentBox = novelFragmentBox
        mNovelReadManager = novelReadManager
        // Views are inflated on the main thread, so the window builders, which dereference them
        // with !!, see them once this block has run.
        mKingWeb.context.runOnUiThread {
            mSortBtnView = LayoutInflater.from(mKingWeb.context)
                .inflate(R.layout.view_floatingwindow_novelcompos, null)
            readerModedFloatingButtonView = LayoutInflater.from(mKingWeb.context)
                .inflate(R.layout.view_floatingwindow_readermode, null)
            readBtnText = readerModedFloatingButtonView?.findViewById(R.id.tvMode_read)
            videoButtonView = LayoutInflater.from(mKingWeb.context)
                .inflate(R.layout.view_floatingwindow_video, null)
            mVideoBtnImage = videoButtonView?.findViewById(R.id.ivMode_video)
            mVideoBtnText = videoButtonView?.findViewById(R.id.tvMode_video)
        }
    }

    private fun readModeButtonState(isReading: Boolean) {
        readBtnText?.text =
            mKingWeb.resources.getString(R.string.modeButton_read_enter)
    }

    //显示和隐藏视频按钮
    fun showAndHideViewWithaAnimal(slipDirection: Boolean) {
        // The reader button is animated only when it is visible and the novel fragment box is
        // gone, so an open reader is left alone.
        mReaderModedFloatingButton?.let {
            if (it.visibility()) {
                if (novelFragmentBox.visibility == View.GONE) {
                    mReaderModedFloatingButton?.showAndHideViewWithaAnimal(slipDirection)
                }
            }
        }
        // With slideCtro true and a null result, showButtonPlay animates the video window if it is
        // visible, and otherwise ends by hiding the video button.
        showButtonPlay(slipDirection, null, true, mKingWeb.curWebView.index, false)
        PlayerManager.playerHolder()?.slide(slipDirection)
    }

    fun showAndHideViewWithaAnimal(btn: Int, visible: Boolean) {
        if (btn == 0) {
            floatingButtonCtro(mNovelSortFlWindow, visible)
        }
    }

    /**
     * Only button 0 (CONTROL_NOVEL_COMPOS, the sort window) is handled; other values are ignored.
     */
    fun controlFloatButton(button: Int, visible: Boolean) {
        if (button == 0) {
            floatingButtonCtro(mNovelSortFlWindow, visible)
        }
    }

    fun floatingButtonHideOnWindow(isHide: Boolean) {
    }

    /**
     * Showing is skipped when in-page playback is enabled; hiding is skipped while the player is
     * playing the active tab, whose id matches the player's current id.
     */
    fun showVideoFloatButton(isShow: Boolean) {
        if (isShow) {
            if (SettingsManager.getBoolean("key_isplayonweb")) {
                return
            }
        } else {
            if (PlayerManager.isPlaying() && PlayerManager.getCurrentId() == mKingWeb.mWebViewController.tabManager?.getActiveTab()?.id
            ) {
                return
            }
        }
        logVerbose("floatingWindowCtro::displayView=>$videoButtonView")
        SharkApp.instance.runOnUiThread {
            mVideoFlWindow?.floatingWindowCtro(isShow)
        }
        // Resets the icon; setVideoButtonState still shows the close icon if the player plays the
        // active tab.
        setVideoButtonState(true)
    }

    /**
     * Shows the play icon only when asked and the player is not playing the active tab; any other
     * call, including every call with false, sets the close icon and notifies VideoStateManager.
     */
    @Synchronized
    fun setVideoButtonState(isPlayIcon: Boolean) {
        if (isPlayIcon && !(PlayerManager.isPlaying() && PlayerManager.getCurrentId() == mKingWeb.mWebViewController.tabManager?.getActiveTab()?.id)
        ) {
            mVideoBtnImage?.setImageDrawable(
                SharkApp.instance.resources.getDrawable(R.drawable.icon_quickicon_play)
            )
            mVideoBtnText?.text =
                SharkApp.instance.resources.getString(R.string.modeButton_video_play)
            return
        }
        mVideoBtnImage?.setImageDrawable(
            SharkApp.instance.resources.getDrawable(R.drawable.icon_quickicon_close)
        )
        mVideoBtnText?.text =
            SharkApp.instance.resources.getString(R.string.modeButton_video_close)
        VideoStateManager.onVideoPlaying()
    }

    /**
     * 视频按钮点击事件
     *
     */
    private fun onVideoButtonClick() {
        // The button's displayed text tells whether it is in close mode; a click then stops the
        // player and restores the page's video detection.
        if (PlayerManager.isPlaying() && mVideoBtnText?.text == mKingWeb.context.resources.getString(R.string.modeButton_video_close)) {
            PlayerManager.stop()
            onVideoPlayerClose()
            return
        }


        // Prevents restarting a source that is already playing.
        if (PlayerManager.isPlaying() && videoPath == videoResult?.videoSrc) {
            return
        }
        try {
            // A stored M4S result takes precedence over script-driven playback.
            // Else with 网页播放 on the page plays it, and off the app's player does.
            if (videoResult?.videoSrc == "blob:https://www.bilibili.com" || M4SVideoParser.m4sVideoData != null) {
                mKingWeb.mBrowserController?.showVideoWindow(M4SVideoParser.m4sVideoData!!)
            } else if (SettingsManager.getBoolean("key_isplayonweb")) {
                JsInjectionManager.playWebVideo(mKingWeb.curWebView)
            } else {
                mKingWeb.playWebVideo(videoResult, mCanDownload)
            }
            // Remembered so a repeated click on the same source is ignored by the check above.
            videoPath = videoResult?.videoSrc
        } catch (e: Exception) {
            // Fallback: restores the stored source into videoResult and retries with the app's
            // player; it returns silently if no source was stored, and a second failure is
            // swallowed.
            try {
                videoResult?.videoSrc = videoSrc ?: return
                mKingWeb.playWebVideo(videoResult, mCanDownload)
                videoPath = videoResult?.videoSrc
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Both paths reset the page's video script state and reinject the detector so the page can
     * report videos again; the home tab also hides the button, other tabs pause the page video.
     */
    fun onVideoPlayerClose() {
        val curWebView = mKingWeb.curWebView
        if (mKingWeb.mCurTab.isHome) {
            showVideoFloatButton(false)
            JsInjectionManager.resetVideoState(curWebView)
            JsInjectionManager.injectVideoDetector(curWebView)
            return
        }
        JsInjectionManager.pauseWebVideo(curWebView)
        JsInjectionManager.resetVideoState(curWebView)
        JsInjectionManager.injectVideoDetector(curWebView)
    }

    /**
     * Dropping the tab's entry keeps ctroVideoBtnWithPageChanged from showing the button again
     * when the user returns to this tab.
     */
    fun playVideoOnWeb() {
        SharkWebView.setPlayOnWeb(true)
        mKingWeb.playVideoInPage()
        showVideoFloatButton(false)
        mVBDataMap.remove(mKingWeb.curWebView.index)
    }

    /**
     * Hides both buttons but keeps their per-tab map entries, so a later tab switch can show the
     * reader button again.
     */
    fun resetButtonOnNewPage() {
        floatingButtonCtro(mNovelSortFlWindow, false)
        floatingButtonCtro(mReaderModedFloatingButton, false)
        readModeButtonState(false)
    }

    fun updateFloatWindowsY() {
        mVideoFlWindow?.updateFloatWindowsY()
        mReaderModedFloatingButton?.updateFloatWindowsY()
    }

    /**
     * Each non-null result builds a new sort window replacing the previous one; a null result only
     * hides an existing window, yet ncIndex still records the current tab.
     */
    fun showNovelComposButton(sortResult: NovelSortResult?) {
        if (sortResult != null) {
            mNovelSortFlWindow = CommonFloatingWindow(
                mKingWeb.context as Activity,
                mSortBtnView!!,
                100,
                200,
                0,
                mKingWeb
            ) {
                // The click runs the page's checkNode(1), hides the button, clears ownership,
                // scrolls to the top and logs an analytics event.
                mKingWeb.curWebView.loadJs("javascript:checkNode(1)")
                floatingButtonCtro(mNovelSortFlWindow, false)
                ncIndex = -1
                mKingWeb.curWebView.scrollTo(0, 0)
                GAManager.Builder()
                    .setCategory("网页搜索_优选结果")
                    .setAction("点击排序按钮")
                    .submit()
            }
        }
        floatingButtonCtro(mNovelSortFlWindow, sortResult?.isCheck ?: false)
        ncIndex = mKingWeb.curWebView.index
    }

    fun checkReadFloatButtonNeedShowOnNewPage(url: String, parseList: List<NovelParserData>) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }
        // Each rule's domain is a JSON array string, and only its first element is tested as a
        // substring of the URL; a domain that is not a JSON array throws out of this method.
        val hasDomain = parseList.any { url.contains(JSONArray(it.domain).get(0).toString()) }
        if (!hasDomain) {
            checkReadFloatButtonNeedShowOnNewPage(url, mKingWeb.curWebView)
            return
        }
        for (i in parseList.indices) {
            val jsCode = parseList[i].jsCode.decodeJs()
            // 旧版解析脚本不再支持
            val oldJs = Regex("\r\n|\r|\n|\t| ").replace(jsCode, "")
                .contains("functiongetPreChapterLink(){return'javascript'}") && !jsCode.contains("querySelector")
            // The rule's urlPattern is wrapped in .* so it may match anywhere in the URL; the
            // first usable matching rule wins.
            if (oldJs || !Pattern.matches(".*" + parseList[i].urlPattern + ".*", url)) {
                continue
            }
            logTagged("checkReadFloatButtonNeedShowOnNewPage", "oldJs:$oldJs")
            val rbData = ReadButtonData(true, url, parseList[i])
            mFloatButtonMap[mKingWeb.curWebView.index] = rbData
            // Cleared so showReaderFloatingButton builds a new window whose click closure captures
            // this rbData and parseType.
            mReaderModedFloatingButton = null
            mNovelReadManager.setNovelPage(true)
            // An action starting with "#" selects JSONP parsing; any other action uses WEB
            // parsing.
            val parseType = if (parseList[i].action.startsWith("#")) ParseType.JSONP else ParseType.WEB
            mKingWeb.curWebView?.context?.runOnUiThread {
                showReaderFloatingButton(rbData, parseType)
            }
            return
        }
        // No rule passed the checks, so the reader button is hidden.
        checkReadFloatButtonNeedShowOnNewPage(url, mKingWeb.curWebView)
    }

    /**
     * Hides only if the web view still shows the checked URL, so a late check for a page already
     * left does not hide the newer page's button.
     */
    fun checkReadFloatButtonNeedShowOnNewPage(url: String, web: WebView) {
        mKingWeb.context.runOnUiThread {
            // 当前网页没有匹配的解析规则时隐藏阅读模式按钮
            if (web.url == url) {
                floatingButtonCtro(mReaderModedFloatingButton, false)
            }
        }
    }

    /**
     * On tab switch the tab's stored data shows the reader button unless home is shown, in which
     * case data with isShow false is passed, which hides it.
     */
    fun checkReadFloatButtonNeedShowOnCurPage(homeIsShow: Boolean) {
        val data = mFloatButtonMap[mKingWeb.curWebView.index]
        if (data == null) {
            floatingButtonCtro(mReaderModedFloatingButton, false)
        } else {
            if (mFloatButtonMap.containsKey(mKingWeb.curWebView.index) && !homeIsShow) {
                showReaderFloatingButton(data)
            } else {
                showReaderFloatingButton(ReadButtonData(false, "", data.parserData))
            }
        }
        // The sort button shows only on its owning tab, off home and on a search URL; on other
        // tabs it hides, and on the owning tab off a search URL it is left unchanged. currentUrl
        // is dereferenced with !!, so a null URL throws.
        mNovelSortFlWindow?.let { window ->
            val isSearchPage = mKingWeb.currentUrl!!.contains(SettingsManager.getSearchUrl())
            val index = mKingWeb.curWebView.index
            if (index == ncIndex && ncIndex != -1 && !homeIsShow) {
                if (isSearchPage) {
                    floatingButtonCtro(window, true)
                }
            } else {
                floatingButtonCtro(window, false)
            }
        }
    }

    /**
     * Adds a 47dp circular button at the bottom right of the active tab's KingWeb, tagged so
     * showTranslationFloatButtonOnPageChange can find and remove it.
     */
    fun showTranslationFloatButton(mAct: BrowserActivity) {
        TextView(mAct).let { view ->
            view.textSize = 17f
            view.text = "译"
            view.setTextColor(ContextCompat.getColor(mAct, R.color.white))
            view.gravity = Gravity.CENTER
            view.background = ContextCompat.getDrawable(mAct, R.drawable.circle_blue)
            val layoutParams =
                FrameLayout.LayoutParams(dpToPx(47f), dpToPx(47f))
            layoutParams.gravity = Gravity.RIGHT or Gravity.BOTTOM
            layoutParams.rightMargin = dpToPx(15f)
            layoutParams.bottomMargin = dpToPx(60f)
            view.layoutParams = layoutParams

            mAct.mTabManager.getActiveTab()?.getKingWeb()?.let { kingWeb ->
                view.tag = "translation_btn"
                kingWeb.addView(view)
                // Drag state lives in locals captured by this button's listeners, so each button
                // tracks its own gesture.
                var isMove = false
                var lastX = 0
                var lastY = 0
                var downX = 0
                var downY = 0

                // Clicking passes "原文" to the page translation script, then removes the button and
                // the tab's index.
                view.setOnClickListener {
                    JsInjectionManager.webPageTranslation(kingWeb.curWebView, "原文")
                    kingWeb.removeView(view)
                    mTranslationButtonIndex.remove(kingWeb.curWebView.index)
                }
                // 拖动按钮，拖动时不触发点击
                view.setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // Returning false on down lets the click listener still receive the
                            // gesture.
                            isMove = false
                            downX = event.rawX.toInt()
                            downY = event.rawY.toInt()
                            lastX = downX
                            lastY = downY
                            false
                        }

                        MotionEvent.ACTION_MOVE -> {
                            val touchSlop = ViewConfiguration.get(v.context).scaledTouchSlop
                            // The gesture becomes a drag once either axis moves past the touch
                            // slop from the down point; with a slop of 8px, a 10px horizontal move
                            // starts dragging.
                            if (!isMove && (abs(event.rawX.toInt() - downX) > touchSlop || abs(event.rawY.toInt() - downY) > touchSlop)) {
                                isMove = true
                            }
                            if (isMove) {
                                // Moves by the change since the previous event, so the offsets add
                                // up to the full finger travel.
                                v.x += event.rawX.toInt() - lastX
                                v.y += event.rawY.toInt() - lastY
                            }
                            lastX = event.rawX.toInt()
                            lastY = event.rawY.toInt()
                            // Once dragging, events are consumed, which stops the click from
                            // firing.
                            isMove
                        }

                        MotionEvent.ACTION_UP -> {
                            // An up after a drag is consumed so releasing the button does not
                            // count as a click.
                            isMove
                        }

                        else -> {
                            false
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses the player, enters read mode and disables fullscreen drag before opening the reader;
     * the reader button is hidden in a post on its view.
     */
    fun onNovelFloatBtnClick(coordinate: Coordinate, novelNode: NovelBookMarkBean) {
        PlayerManager.pause()
        mNovelReadManager.setReadMode(true)
        mKingWeb.mFullScrrenDragEnable = false
        if (mNovelReadManager.isNovelPage())
            readerModedFloatingButtonView?.post {
                mReaderModedFloatingButton?.showAndHideViewWithaAnimal(false)
                readModeButtonState(true)
                mNovelButtonState = false
            }
        val fragment =
            mKingWeb.mBrowserController?.getBrowserFragmentManager()?.findFragmentByTag(novelFragmentBox.id.toString())
        // Without a reader fragment tagged with the box's id, opening is left to
        // enterReaderModeByBookmark and the scale animation is skipped.
        val readerFragment = fragment as? NovelReaderFragment ?: run {
            mNovelReadManager.enterReaderModeByBookmark(false, novelNode)
            return
        }
        readerFragment.onReshow()
        novelFragmentBox.visibility = View.VISIBLE
        // An existing reader is re-shown and scaled up from the tapped coordinate.
        scaleAnimation(novelFragmentBox, 0.1f, 1f, 0.1f, 1f, coordinate.x, coordinate.y)
    }

    /**
     * The reader button returns only when the current tab has stored data, the homepage is not
     * shown and no animation is running.
     */
    fun resetButtonOnReadModeClose(homepage: Boolean, isAnim: Boolean) {
        mNovelButtonState = true  // 重置为网页模式
        readModeButtonState(false)
        if (mFloatButtonMap[mKingWeb.curWebView.index]?.url != null && !homepage && !isAnim) {
            val url = mFloatButtonMap[mKingWeb.curWebView.index]?.url
            val parserData = mFloatButtonMap[mKingWeb.curWebView.index]?.parserData
            showReaderFloatingButton(ReadButtonData(true, url!!, parserData!!))
        }
    }

    /**
     * A window is built only when none exists and data.isShow is true; because of data!!, null
     * data with no window throws.
     */
    private fun showReaderFloatingButton(data: ReadButtonData?, parseType: ParseType = ParseType.WEB) {
        if (mReaderModedFloatingButton == null && data!!.isShow) {
            mReaderModedFloatingButton = CommonFloatingWindow(
                mKingWeb.context as Activity,
                readerModedFloatingButtonView!!,
                100,
                200,
                1,
                mKingWeb
            ) {
                try {
                    // mNovelButtonState false means the reader is open, so this click switches
                    // back to the web page instead of opening it.
                    if (!mNovelButtonState) {
                        mNovelReadManager.closeNovelReaderFragment()
                        mNovelButtonState = true
                        GAManager.Builder()
                            .setCategory("小说浏览页_切换网页模式")
                            .setAction("进入小说网页模式")
                            .submit()
                        return@CommonFloatingWindow

                    }
                    if (parseType == ParseType.WEB) {
                        onReadModeButtonClickWithWebParse(data)
                    } else {
                        logTagged("showReaderFloatingButton", "url:${data.url}")
                        mNovelReadManager.showReaderNovelFragment(false, data.url, data.parserData, null, parseType)
                    }
                    // Posted to the button view, so the mode flag flips and the button hides after
                    // the reader has been asked to open.
                    readerModedFloatingButtonView?.post {
                        readModeButtonState(true)
                        mNovelButtonState = false
                        mReaderModedFloatingButton?.showAndHideViewWithaAnimal(false)
                    }

                    GAManager.Builder()
                        .setCategory("小说浏览页_切换阅读模式")
                        .setAction("进入小说阅读模式")
                        .submit()
                } catch (e: Exception) {
                    readModeButtonState(false)
                    mNovelButtonState = true
                }

            }
        }
        // The window is shown only while KingWeb is open; otherwise it is hidden and discarded so
        // the next call builds it again.
        if (mKingWeb.isOpen() && mReaderModedFloatingButton != null) {
            if (data != null) {
                floatingButtonCtro(mReaderModedFloatingButton, data.isShow)
            }
        } else {
            floatingButtonCtro(mReaderModedFloatingButton, false)
            mReaderModedFloatingButton = null
        }
        // An open reader box hides the button whatever was decided above.
        if (novelFragmentBox.visibility == View.VISIBLE) {
            floatingButtonCtro(mReaderModedFloatingButton, false)
        }
    }

    /**
     * Runs the rule's decoded script in the page and opens the reader only when the returned JSON
     * parses to a non-null WebNovelData; below KitKat nothing happens.
     */
    private fun onReadModeButtonClickWithWebParse(data: ReadButtonData?) {
        if (data != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mKingWeb.curWebView.evaluateJavascript(
                data.parserData.jsCode.decodeJs(),
                ValueCallback<String> { value ->
                    val fromJson = GsonHolder.gson?.fromJson(value, WebNovelData::class.java)
                    if (fromJson != null) {
                        mNovelReadManager.showReaderNovelFragment(false, data.url, data.parserData, null, ParseType.WEB)
                    }
                })
        }
    }

    /**
     * The button is hidden first and shown again only if the asynchronous check finds video
     * elements.
     */
    fun ctroVideoBtnWithPageChanged(index: Int) {
        mCanDownload = mKingWeb.videoCanDownload
        if (!mKingWeb.mCurTab.isHome && mVBDataMap.containsKey(index)) {
            val data = mVBDataMap[index]
            showVideoFloatButton(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                // The page's count of video elements decides: "0" keeps the button hidden, "2"
                // shows it, and a non-numeric result counts as 0.
                mKingWeb.curWebView?.evaluateJavascript("document.getElementsByTagName('video').length",
                    ValueCallback<String> { value ->
                        // 显示视频按钮
                        if (data != null && (value?.toIntOrNull() ?: 0) > 0) {
                            showVideoFloatButton(true)
                        }
                    })
        } else {
            showVideoFloatButton(false)
        }
    }

    fun showButtonPlay(
        isShow: Boolean,
        result: WebVideoData?,
        slideCtro: Boolean,
        webViewIndex: Int,
        crossDomain: Boolean = false,
        canDownload: Boolean = mCanDownload
    ) {
        logTagged("showButtonPlay", "result$result")
        mCanDownload = canDownload
        // Only real detections are recorded per tab; slide calls never add entries.
        if (!slideCtro && isShow && result != null) {
            mVBDataMap[webViewIndex] = VideoButtonData(isShow, result)
        }
        if (result != null) {
            videoResult = result
            videoSrc = result.videoSrc
        }
        // A slide only animates a visible video window and returns; a hidden window falls through.
        if (slideCtro) {
            mVideoFlWindow?.let {
                if (it.visibility()) {
                    mVideoFlWindow?.showAndHideViewWithaAnimal(isShow)
                    return
                }
            }
        }
        // A cross-domain result resets the icon.
        if (crossDomain)
            setVideoButtonState(true)
        // The video window is built on the first non-null result and reused afterwards.
        if (mVideoFlWindow == null && result != null) {
            mVideoFlWindow = CommonFloatingWindow(
                mKingWeb.context,
                videoButtonView!!,
                100,
                150,
                2,
                mKingWeb
            ) {
                onVideoButtonClick()
            }
        }
        val videoWindow = mVideoFlWindow
        // Auto-play is considered only when a shown result arrives while the window is hidden,
        // with PlayerAutoPlayHelper deciding from the URL.
        if (videoWindow != null && !videoWindow.visibility() && isShow && result != null) {
            PlayerAutoPlayHelper.isAutoPlayOnWebChange(mKingWeb.currentUrl, result) {
                onVideoButtonClick()
            }
        }
        if (result != null) {
            showVideoFloatButton(isShow)
        } else {
            showVideoFloatButton(false)
        }
    }

    /**
     * Central visibility switch: the reader button is never shown while reading, and on the home
     * tab every button passed here is hidden.
     */
    private fun floatingButtonCtro(btn: CommonFloatingWindow?, visible: Boolean) {
        if (visible && btn == mReaderModedFloatingButton && mNovelReadManager.isReadMode()) return
        btn?.let {
            if (visible && !mKingWeb.mCurTab.isHome) {
                it.floatingWindowCtro(true)
                return
            }
            it.floatingWindowCtro(false)
        }
    }

    /**
     * A tab listed in the set gets its translation button re-added; otherwise any tagged button
     * left on the active tab is removed.
     */
    fun showTranslationFloatButtonOnPageChange(mAct: BrowserActivity, index: Int) {
        if (mTranslationButtonIndex.contains(index)) {
            showTranslationFloatButton(mAct)
        } else {
            mAct.mTabManager.getActiveTab()?.getKingWeb()?.findViewWithTag<TextView>("translation_btn")
                ?.let { mAct.mTabManager.getActiveTab()?.getKingWeb()?.removeView(it) }
        }
    }

    /**
     * Both constants equal the button value 0 that controlFloatButton and
     * showAndHideViewWithaAnimal treat as the sort window.
     */
    companion object {
        const val CONTROL_NOVEL_COMPOS = 0
        const val ANIM_NOVEL_COMPOS = 0
    }
}
