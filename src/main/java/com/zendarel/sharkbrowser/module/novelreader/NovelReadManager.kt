/*
 * Coordinates, for one KingWeb, a full-screen novel reader and a recommendation panel built from
 * search results. Parser rules and a whitelist are loaded once, in the background, into the
 * companion and shared by every instance. A URL is matched against each rule's urlPattern by
 * wrapping it as ".*pattern.*", and the first match picks the rule and its ParseType for
 * showReaderNovelFragment. The reader fragment lives in novelFragmentBox, tagged with the box id,
 * and closeNovelReaderFragment undoes the state that the show method sets. Recommendations come
 * from a page script, and the panel collapses into a floating count button that can expand it
 * again.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.data.Coordinate
import com.zendarel.sharkbrowser.data.NovelParserData
import com.zendarel.sharkbrowser.data.NovelWhiteListSite
import com.zendarel.sharkbrowser.data.SearchNovelData
import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.hideFragment
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.scaleAnimation
import com.zendarel.sharkbrowser.ext.showFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.webwidget.KingWeb
import com.zendarel.sharkbrowser.widget.FloatingWindow
import com.calsavik.base.GAManager
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logTagged
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * One instance per KingWeb: readMode, novelPage and the recommendation fragment belong to each
 * instance, while the parser rules and the whitelist belong to the class.
 */
class NovelReadManager(private val kingWeb: KingWeb, private val novelFragmentBox: FrameLayout) {
    companion object {

        /**
         * Null until the background load finishes, or until a method below reads SettingsManager
         * itself; null means the rules are not known yet.
         */
        private var parserDataList: List<NovelParserData>? = null
        private var whiteList: List<NovelWhiteListSite> = mutableListOf()

        /**
         * Runs once, when the companion is first touched, on a doAsync thread, so calls made right
         * after construction can still see null rules and an empty whitelist.
         */
        init {
            doAsync {
                parserDataList = SettingsManager.getNovelParserDataList()
                val listJson = SettingsManager.getString("key_novel_white_list")
                // An empty string means no whitelist was saved, and whiteList keeps its empty
                // default.
                if (listJson.isNotEmpty()) {
                    // The anonymous TypeToken subclass keeps the generic element type through
                    // erasure, so Gson builds NovelWhiteListSite items.
                    val type = object : TypeToken<List<NovelWhiteListSite>>() {

                    }.type
                    val list = GsonHolder.gson?.fromJson<List<NovelWhiteListSite>>(listJson, type)
                    setNovelWhiteList(list!!)
                }

            }
        }

        fun getNovelWhiteList() = whiteList

        fun setNovelWhiteList(list: List<NovelWhiteListSite>) {
            whiteList = list
        }
    }

    /**当前是否为小说阅读模式*/
    private var readMode = false

    /**当前网页是否匹配小说解析规则*/
    private var novelPage = false

    /**
     * Set by the reader's onNightModeChange callback; read and cleared in
     * closeNovelReaderFragment.
     */
    private var nightModeChange = false
        set


    /**
     * At most one recommendation fragment per manager; getBdSearchNovel and
     * recreateSearchNovelRecommend replace it, and only the exception path in getBdSearchNovel
     * sets it back to null.
     */
    private var novelSearchRecommend: NovelSearchRecommendFragment? = null

    /**
     * Held lazily, so the button is built (and, through its init, attached to kingWeb) on the
     * first read of searchNovelFloatingButton.
     */
    private val searchNovelFloatingButtonLazy = lazy {
        SearchNovelFloatingButton(kingWeb.mWebViewController.activity)
    }

    /**
     * Collapsed form of the recommendation panel: an icon with a red count badge. It is an inner
     * class so that it can reach novelSearchRecommend and kingWeb.
     */
    inner class SearchNovelFloatingButton(context: Context) : FrameLayout(context) {

        private val indicatorLazy = lazy {
            TextView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setPadding(6f.dpToPx, 0f.dpToPx, 6f.dpToPx, 0.5f.dpToPx)
                background = ContextCompat.getDrawable(context, R.drawable.bg_rectangular_red_radius_7)
                setTextColor(ContextCompat.getColor(context, R.color.white))
                textSize = 13f
            }
        }

        private val buttonLazy = lazy {
            ImageView(context).apply {
                setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_search_novel_recommend))
                adjustViewBounds = true
                // A 47dp icon with a 10dp start margin inside the 60dp container; the badge keeps
                // FrameLayout's default top-start position and so overlaps the icon's corner.
                layoutParams = ViewGroup.MarginLayoutParams(47f.dpToPx, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = 10f.dpToPx
                }
            }
        }

        /**
         * Construction attaches the button to kingWeb, pinned 30dp above the bottom edge and 7dp
         * in from the end edge.
         */
        init {
            createButtonAndIndicator()
            kingWeb.addView(
                this,
                FrameLayout.LayoutParams(60f.dpToPx, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = 30f.dpToPx
                    marginEnd = 7f.dpToPx
                    gravity = Gravity.BOTTOM or Gravity.END
                }
            )

            // A click hides the button and expands the collapsed fragment. If
            // returnToFloatingWindow marked the fragment while it was collapsed, a fresh fragment
            // is built from its data instead of showing the old one.
            setOnClickListener {
                novelSearchRecommend?.let {
                    visibility = View.GONE
                    if (it.isNeedSwitchNightMode)
                        recreateSearchNovelRecommend()
                    else
                        kingWeb.mWebViewController.activity.showFragment(it)

                    GAManager.Builder()
                        .setCategory("小说推荐列表-新")
                        .setAction("小说推荐回收列表按钮点击")
                        .setLabel("点击次数")
                }
            }
        }

        private fun createButtonAndIndicator() {
            // The indicator is added second, so it draws above the icon.
            addView(buttonLazy.value)
            addView(indicatorLazy.value)
        }

        /**
         * Shows the raw number with no cap, so a count of 0 shows "0".
         */
        fun setIndicatorNum(num: Int) {
            indicatorLazy.value.text = num.toString()
        }

    }

    /**
     * showReaderNovelFragment adds the reader with the box id's string as its tag, so this lookup
     * finds it; the result is null before that post runs or if the tag holds another type.
     */
    fun getCurrNovelFragment(): NovelReaderFragment? {
        return kingWeb.mBrowserController?.getBrowserFragmentManager()?.findFragmentByTag(novelFragmentBox.id.toString()) as? NovelReaderFragment
    }

    /**
     * The float-window permission came back granted: an open reader gets its floating button.
     */
    fun setAuTo(showToast: Boolean, fromFloatWindow: Boolean) {
        // Acts only while the reader is open; otherwise the result is ignored here.
        if (!readMode) return
        kingWeb.floatWindowManager.controlFloatButton(0, fromFloatWindow)
    }

    fun isNovelPage(): Boolean {
        return novelPage
    }

    fun isReadMode(): Boolean {
        return readMode
    }

    /**
     * 设置阅读模式
     * @param b 阅读模式
     */
    fun setReadMode(b: Boolean) {
        // Only flips the flag; unlike show and close, it leaves the box visibility and the drag
        // flag unchanged.
        readMode = b
    }

    fun setNovelPage(novelPage: Boolean) {
        this.novelPage = novelPage
    }

    /**
     * 移除小说推荐搜索
     */
    fun removeSearchNovelRecommend() {
        // Does nothing when there is no panel. The field keeps its reference; getBdSearchNovel
        // overwrites it right afterwards.
        val novelRecommend = novelSearchRecommend ?: return
        novelRecommend.removeFragmentFromActivity()
        // If the button did not exist yet, reading it here builds it and attaches it to kingWeb
        // before hiding it.
        searchNovelFloatingButton.visibility = View.GONE
    }

    /**
     * If the panel is expanded and resumed, it is rebuilt at once. If it is collapsed behind a
     * visible button, it is only flagged, so the next click on the button rebuilds it. In any
     * other state nothing happens.
     */
    fun returnToFloatingWindow() {
        if (novelSearchRecommend?.isAdded == true
            && novelSearchRecommend?.isHidden == false
            && novelSearchRecommend?.isResumed == true
        ) {
            recreateSearchNovelRecommend()
        } else if (novelSearchRecommend != null && searchNovelFloatingButton.visibility == View.VISIBLE) {
            novelSearchRecommend?.isNeedSwitchNightMode = true
        }
    }

    private val searchNovelFloatingButton by searchNovelFloatingButtonLazy

    /**
     * 重新创建小说推荐搜索
     */
    private fun recreateSearchNovelRecommend() {
        val oldNovelRecommendFragment = novelSearchRecommend ?: return
        oldNovelRecommendFragment.isNeedSwitchNightMode = false
        // The new fragment takes the old title, list and next-page source, so loaded results carry
        // over; its callback collapses it into the button as the original did.
        val novelRecommendFragment = NovelSearchRecommendFragment(
            oldNovelRecommendFragment.title,
            oldNovelRecommendFragment.novelList,
            oldNovelRecommendFragment.nextPageSrc,
            callBack = {
                showSearchNovelRecommend()
            }
        )
        val activity = kingWeb.mWebViewController.activity
        // The old fragment is removed before the field is replaced and the new one is added, so
        // only one panel sits in webRootView.
        oldNovelRecommendFragment.removeFragmentFromActivity()

        novelSearchRecommend = novelRecommendFragment
        activity.addFragment(
            kingWeb.findViewById<FrameLayout>(R.id.webRootView).id
            , novelRecommendFragment
            , withAnim = false
        )
        // While the panel is expanded, the button stays hidden.
        searchNovelFloatingButton.visibility = View.GONE
    }

    /**
     * 展示小说推荐搜索
     */
    private fun showSearchNovelRecommend() {
        // Collapse callback: the button shows the number of parsed novels, and the fragment is
        // hidden rather than removed, so that showFragment can bring it back.
        val novelRecommend = novelSearchRecommend ?: return
        searchNovelFloatingButton.visibility = View.VISIBLE
        searchNovelFloatingButton.setIndicatorNum(novelRecommend.getParsedNovelSize())
        kingWeb.mWebViewController.activity.hideFragment(novelRecommend)
    }


    /**
     * 白名单内的网页不做处理；没有解析规则时交给当前网页检测，否则按解析规则检测
     */
    fun filterNovelWebPage(url: String) {
        // The whole check runs off the main thread, and a whitelisted URL stops before any button
        // logic.
        doAsync {
            val whiteList = NovelReadManager.getNovelWhiteList()
            if (whiteList.any { url.matches(".*${it.urlPattern}.*".toRegex()) }) return@doAsync

            // Loads the rules on demand if the companion init has not finished.
            if (parserDataList == null) {
                parserDataList = SettingsManager.getNovelParserDataList()
            }
            // Without rules, the check receives the current WebView instead of a rule list.
            val tempList = parserDataList ?: run {
                kingWeb.floatWindowManager.checkReadFloatButtonNeedShowOnNewPage(url, kingWeb.curWebView)
                return@doAsync
            }

            // The float-window manager gets a copy of the shared rules, not the list itself.
            val items = tempList.toMutableList()
            // Reset before the check; only onPageChange sets it back to true.
            novelPage = false
            kingWeb.floatWindowManager.checkReadFloatButtonNeedShowOnNewPage(url, items)
        }
    }

    /**
     * 通過js方式獲取百度搜小說的數據
     */
    fun getBdSearchNovel() {
        // The script result arrives as JSON text. The literal "null" means the function returned
        // nothing, and nothing happens while recommendations are disabled.
        kingWeb.curWebView.evaluateJavascript("window.SharkBrowser.getBdSearcNovel()") { data ->
            if (data == null || data.isEmpty() || data == "null" || !kingWeb.isNovelRecommendEnabled()) return@evaluateJavascript
            logTagged("getBdSearchNovel", "data:${data}")
            try {
                // Expects {"list": ..., "next": ...}. optString turns a missing key into "" and an
                // array into its JSON text for Gson.
                val jsonObject = JSONObject(data)
                val listData = jsonObject.optString("list")
                val nextSrc = jsonObject.optString("next")
                val type = object : TypeToken<List<SearchNovelData>>() {

                }.type

                // An empty list string makes Gson return null, which the next check treats like an
                // empty result.
                val list = GsonHolder.gson?.fromJson<List<SearchNovelData>>(listData, type)

                if (list.isNullOrEmpty()) return@evaluateJavascript

                // An old recommendation is removed, whether expanded or collapsed behind its
                // floating button, before the new fragment replaces the reference.
                if (novelSearchRecommend != null) {
                    //如果小说推荐已经存在，先移除旧的
                    removeSearchNovelRecommend()
                }

                val activity = kingWeb.mWebViewController.activity
                // The title is read from the current WebView at the time the script's result
                // arrives.
                novelSearchRecommend = NovelSearchRecommendFragment(
                    kingWeb.curWebView.title,
                    list.toMutableList(),
                    nextSrc,
                    callBack = {
                        showSearchNovelRecommend()
                    }
                )
                activity.addFragment(
                    kingWeb.findViewById<FrameLayout>(R.id.webRootView).id
                    , novelSearchRecommend ?: return@evaluateJavascript
                    , withAnim = false
                )
            } catch (e: Exception) {
                // Any parse or attach failure removes the recommendation and hides its button
                // before the reference is dropped.
                removeSearchNovelRecommend()
                novelSearchRecommend = null
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing for a null URL or before the rules are loaded. The flag drops to false at once
     * and becomes true later, on the background thread, at the first matching rule, so a read
     * right after this call can still see false.
     */
    fun onPageChange(curUrl: String?) {
        if (curUrl == null) return
        parserDataList?.let {
            novelPage = false
            doAsync {
                for (item in it) {
                    if (curUrl.matches(".*${item.urlPattern}.*".toRegex())) {
                        novelPage = true
                        return@doAsync
                    }
                }
            }
        }
    }

    /**
     * 关闭阅读模式
     * @param homepage 是否为打开首页
     * @param goback 关闭小说阅读器后是否返回原始网页
     * @param anim 关闭动画效果
     * @return 小说容器不可见时返回false
     */
    fun closeNovelReaderFragment(
        homepage: Boolean = false,
        goback: Boolean = true,
        anim: Boolean = false
    ): Boolean {
        // With the box hidden, this returns false and changes nothing.
        if (novelFragmentBox.visibility != View.VISIBLE) return false

        // Restores the orientation mode first when closing in landscape.
        if (BrowserHelper.isLandscape()) NovelHelp.setLandScapeMode(kingWeb.context as Activity)

        val novelFragment = getCurrNovelFragment()
        novelFragment?.apply {
            // A reset page never navigates back; otherwise goback decides whether the source page
            // returns.
            val isResetPage = isResetPage()
            if (!isResetPage && goback) returnToSourcePage()
            novelFragmentBox.visibility = View.GONE
            // Despite its name, this decides whether the close animates toward the novel button
            // and whether the fragment stays added: it is true for a reset page, an animated close
            // or a bookmark-opened reader.
            val needSwitchNightMode = (isResetPage || anim || isByBookmark())
            val isShowFloatWindow = FloatingWindow.isCreate() && FloatingWindow.getInstance().isVisble()
            var coordinate: Coordinate? = null
            if (needSwitchNightMode && !isShowFloatWindow) {
                coordinate = kingWeb.mBrowserController?.getNovelButtonCoordinate(
                    novelBookmark(),
                    isByBookmark()
                )
                coordinate?.apply {
                    // Shrinks the box from 1 to 0.1 on both axes, pivoting on the button's
                    // coordinate.
                    novelFragmentBox.scaleAnimation(1f, 0.1f, 1f, 0.1f, x, y)
                }
            }
            readMode = false
            kingWeb.mFullScrrenDragEnable = true
            kingWeb.floatWindowManager.resetButtonOnReadModeClose(homepage, needSwitchNightMode)
            BrowserHelper.refreshBrowserState(kingWeb.context)

            // The fragment is removed here on a plain close or when the floating window is
            // visible; on an animated close without a floating window, it stays added under its
            // tag.
            if (!needSwitchNightMode || isShowFloatWindow)
                removeFragmentFromActivity()

            // A night-mode change made inside the reader is applied to the browser once, on close,
            // unless night mode is locked; the flag is cleared in both cases.
            if (nightModeChange) {
                if (!BrowserHelper.isNightModeLocked())
                    (kingWeb.mWebViewController.activity as BrowserActivity).synchronousBrightness()?.menuPresenter()?.switchNightMode(BrowserHelper.isNightMode())
                nightModeChange = false
            }
        }
        return true
    }

    fun showReaderNovelFragment(
        byBookmark: Boolean,
        curUrl: String,
        parserData: NovelParserData?,
        novelBookMarkBean: NovelBookMarkBean?,
        parserType: ParseType = ParseType.WEB
    ): NovelReaderFragment {
        if (BrowserHelper.isLandscape()) {
            (kingWeb.context as? BrowserActivity)?.synchronousBrightness()?.onLandScapeMode()
        }
        // The web view is prepared before the fragment is created.
        kingWeb.prepareNovelReader()
        val newFragment =
            NovelReaderFragment.newInstance(byBookmark, novelBookMarkBean, curUrl, parserData, parserType, object : NovelReaderFragment.ReaderCallback {

                override fun onDismiss(
                    novelReaderFragment: NovelReaderFragment,
                    disMissWithProgress: Boolean,
                ) {
                    // The reading position is restored into the web view first. Closing with
                    // goback false then keeps the page from navigating back.
                    if (disMissWithProgress) {
                        kingWeb.restoreReadingProgress(novelReaderFragment.readingProgress())
                    }
                    closeNovelReaderFragment(false, false, false)
                }

                override fun onSwitchWindow(current: Boolean) {
                    kingWeb.floatWindowManager.controlFloatButton(0, current)
                }

                override fun onNightModeChange() {
                    nightModeChange = true
                }

                // Either reopens the floating window or closes with anim true, which takes the
                // animated path in closeNovelReaderFragment.
                override fun onFloatWindowClose(reopenFolotWindow: Boolean) {
                    if (reopenFolotWindow) FloatingWindow.getInstance().showFloatWindow(false, false)
                    else closeNovelReaderFragment(false, false, true)
                }
            })
        // The state changes and the fragment add wait for the posted runnable, while the fragment
        // is returned at once; until then, getCurrNovelFragment returns null.
        kingWeb.post {
            novelFragmentBox.visibility = View.VISIBLE
            readMode = true
            kingWeb.mFullScrrenDragEnable = false
            if (FloatingWindow.isCreate() && FloatingWindow.getInstance().isVisble()) {
                FloatingWindow.getInstance().showFloatWindow(false, false)
            }
            // Clears the box, so the new reader's view is the only content.
            novelFragmentBox.removeAllViews()
            (kingWeb.context as Activity).addFragment(
                novelFragmentBox.id,
                newFragment,
                novelFragmentBox.id.toString()
            )
        }
        return newFragment
    }

    /**
     * 根据解析规则，通过url加载相应的阅读模式
     */
    fun enterReaderModeByUrl(chapterUrl: String) {
        // With no rules loaded, this returns at once; unlike the bookmark path, it does not load
        // them.
        val tempList = parserDataList ?: return

        val list = tempList.toMutableList()
        for (parserData in list) {
            if (chapterUrl.matches(".*${parserData.urlPattern}.*".toRegex())) {
                // Below KITKAT, a matching rule still ends the search but opens nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    // A "#" anywhere in the rule's action selects JSONP. For example, "load#cb"
                    // gives JSONP and "load" gives WEB.
                    val parserType = if (parserData.action.contains("#")) ParseType.JSONP else ParseType.WEB
                    kingWeb.floatWindowManager.controlFloatButton(0, false)
                    showReaderNovelFragment(false, chapterUrl, parserData, null, parserType)
                }
                // The first matching rule wins, so the order of the list decides between
                // overlapping patterns.
                return
            }
        }
    }

    /**
     * @param novelBookmark 书签数据
     */
    fun enterReaderModeByBookmark(byHome: Boolean, novelBookmark: NovelBookMarkBean) {
        val chapterUrl = novelBookmark.chapterUrl
        // A bookmark with a null or empty chapter URL is ignored.
        if (chapterUrl.isNullOrEmpty()) return
        // The rules may still be loading from the companion init (a first tab was just made), so a
        // missing list is read here; without rules a bookmark cannot be opened in the reader.
        if (parserDataList == null) parserDataList = SettingsManager.getNovelParserDataList()
        parserDataList ?: return

        // byHome is passed as the byBookmark argument, and the bookmark bean goes to the reader.
        // As in enterReaderModeByUrl, the first match wins.
        parserDataList!!.toMutableList().forEach {
            if (chapterUrl.matches(".*${it.urlPattern}.*".toRegex())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val parserType = if (it.action.contains("#")) ParseType.JSONP else ParseType.WEB
                    showReaderNovelFragment(byHome, chapterUrl, it, novelBookmark, parserType)
                }
                return
            }
        }
    }

    /**
     * Returns true only when it hid a panel that was expanded and resumed; otherwise it returns
     * false and changes nothing.
     */
    fun switchNovelRecommendNightMode(): Boolean {
        novelSearchRecommend?.let {
            if (it.isAdded && it.isHidden == false && it.isResumed) {
                it.hideWithAnimaltion()
                return true
            }
        }
        return false
    }

}
