/*
 * A search and address-entry screen that turns what the user types, or picks from a list, into a
 * page to open and hands it back to the caller as a result Intent. Each edit passes through the
 * text watcher, which records the lengths, sets searchBtn's tag to EMPTY, URL or KEYWORD, and
 * refreshes four lists: engine suggestions from the presenter, matching bookmarks and history,
 * most-visited pages, and past searches. Filling the most-visited list can also append an inline
 * URL completion to the input. Enter, or any list item, ends in toUrl or toSearchKeyword, which
 * set "url" and "updateSe" on the result and finish. onCreate must build the adapters in initView
 * before initEvent attaches listeners to them, because those attach calls use safe calls and would
 * otherwise do nothing.
 */
package com.zendarel.sharkbrowser.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.transition.Fade
import android.util.Patterns
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.binioter.guideview.Guide
import com.binioter.guideview.GuideBuilder
import com.zalsara.presenter.HotWordContract
import com.zalsara.presenter.HotWordPresenter
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.adapter.SearchKeywordAdapter
import com.zendarel.sharkbrowser.adapter.SearchKeywordAndHistoryAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.HotWordBean
import com.zendarel.sharkbrowser.db.bean.SearchBean
import com.zendarel.sharkbrowser.db.bean.SearchRecommendBean
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.db.dao.SearchBeanDao
import com.zendarel.sharkbrowser.db.dao.SearchRecommendBeanDao
import com.zendarel.sharkbrowser.db.dao.WebHistoryBeanDao
import com.zendarel.sharkbrowser.dialog.SearchEditDialog
import com.zendarel.sharkbrowser.ext.changeViewAlphaWithAnim
import com.zendarel.sharkbrowser.ext.getDomain
import com.zendarel.sharkbrowser.ext.getDomainStr
import com.zendarel.sharkbrowser.ext.isContainsLink
import com.zendarel.sharkbrowser.ext.isValidUrl
import com.zendarel.sharkbrowser.ext.moveViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.toSearchBeanList
import com.zendarel.sharkbrowser.ext.toUrl
import com.zendarel.sharkbrowser.manager.GuideManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.browser.BrowserTabManager
import com.zendarel.sharkbrowser.presenter.SearchSuggestionContract
import com.zendarel.sharkbrowser.presenter.SearchSuggestionPresenter
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.widget.SearchEditText
import com.zendarel.sharkbrowser.widget.customview.InputShortCutView
import com.calsavik.base.GAManager
import com.calsavik.ext.logTagged
import kotlinx.android.synthetic.main.activity_search.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections
import java.util.regex.Pattern

/**
 * The two presenters call back into this activity: hideLoading, showSuggestions and showError for
 * engine suggestions, and showHotWords and showError3 for the hot-word box. The searchBtn tag, the
 * length counters and the auto-completion fields are shared between the text watcher,
 * antoCompleUrl and buttonClick, so a change to one of these paths must keep the others
 * consistent.
 */
class SearchActivity : BaseActivity(), View.OnClickListener, HotWordContract.View,
    SearchSuggestionContract.View {
    /** 记录根视图的显示高度  */
    var rootViewVisibleHeight: Int = 0

    /**
     * Holds the text length seen in beforeTextChanged. The watcher compares it with afterCount,
     * and antoCompleUrl compares it with afterTextCount.
     */
    private var beforeCount = 0
    /**
     * Holds the length seen in onTextChanged. The watcher only fires new queries when it differs
     * from beforeCount by less than 5.
     */
    private var afterCount = 0
    /**
     * Holds the length seen in afterTextChanged. antoCompleUrl completes only when this is not
     * below beforeCount, so deleting characters never brings a completion back.
     */
    private var afterTextCount = 0
    /**
     * Set on the first hot-word delivery, so later deliveries do not reshuffle the four hot-word
     * slots.
     */
    private var hotWordLoaded = false
    /**
     * True between hideLoading and showSuggestions or showError. While it is true, a touch on an
     * empty suggestion list does not close the screen.
     */
    private var isGettingSearchSuggestion = false
    /**
     * Set only when the shortcut view picks another engine. It travels back to the caller as the
     * "updateSe" extra on every result.
     */
    private var isSearchEngineChanged = false
    /**
     * Set by antoCompleUrl after it inserts a completion. buttonClick reads it once and resets it.
     * getHotSearchData also clears it when no most-visited match exists.
     */
    private var isAutoCompleteUsed = false

    /**
     * Read once when the activity is constructed, so a settings change only applies to the next
     * instance. When it is false, getHotSearchData returns at once and no URL completion can
     * happen either.
     */
    private var showMostVisited = SettingsManager.getBoolean("key_search_most_visited", true)
    companion object {
        // Fills a search template. A template holding "%@" gets the keyword in place of each "%@".
        // For the four known templates, {key} comes from SettingsManager; any other template gets
        // an empty {key}. The keyword is URL-encoded; with no engine picked yet the baidu template
        // is used. Example: the m.baidu.com template with "cat" becomes
        // "...?from=" + SettingsManager.getBaiduKey() + "&word=cat".
        fun buildSearchUrl(word: String): String {
            // The template is read from SettingsManager on every call, not from the activity's
            // searchEngineUrl field. That is why the shortcut listener writes the setting as well
            // as the field.
            val simpleUrl = SettingsManager.searchEngineUrl.ifEmpty { "https://m.baidu.com/s?from={key}&word={keyword}" }
            // URL-encoding with UTF-8 turns spaces into "+" and escapes non-ASCII characters as
            // percent-encoded bytes, so the result can be placed straight into the query string.
            val keyword = URLEncoder.encode(word, "utf-8")
            var key = ""
            // The templates are matched as exact strings. A custom template that differs by even
            // one character keeps an empty key.
            when (simpleUrl) {
                "https://yz.m.sm.cn/s?from={key}&q={keyword}" -> key = SettingsManager.getShenmaKey()
                "https://m.baidu.com/s?from={key}&word={keyword}" -> key = SettingsManager.getBaiduKey()
                "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}" -> key = SettingsManager.getSougouKey()
                "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0" -> key = SettingsManager.getQihooKey()
            }
            // A "%@" template takes no {key}: only the keyword is substituted, and any {key} or
            // {keyword} text in it stays as written.
            if (simpleUrl.contains("%@")) {
                return simpleUrl.replace("%@", keyword)
            } else {
                return simpleUrl.replace("{key}", key).replace("{keyword}", keyword)
            }
        }
    }

    /**
     * historyType and bookmarkType are passed to the adapter constructors to select a variant
     * inside SearchKeywordAndHistoryAdapter. The most-visited adapter is also built with
     * bookmarkType.
     */
    private val historyType = -1001
    private val bookmarkType = -1002

    /**
     * The setting name under which the one-time guide on the search icon is marked as shown.
     */
    private val guideKey = "showSearchNovelGuide2"

    /**
     * Filled from the "copyLink" intent extra in initData. It is internal rather than private, as
     * is historySearchAdapter.
     */
    internal var copyLink = ""
    /**
     * The target URL chosen by antoCompleUrl, either the matching history row's URL or the
     * absolute domain. buttonClick opens it in place of the typed text when the last input was
     * auto-completed.
     */
    private var autoCompleteUrl = ""

    /**
     * This copy is updated by initData and the shortcut listener. In this class it only feeds the
     * engine label and the analytics events in toSearchKeyword; the actual search URL comes from
     * buildSearchUrl.
     */
    private var searchEngineUrl = "https://m.baidu.com/s?from={key}&word={keyword}"

    // 键盘监听
    private val onKeyListener = View.OnKeyListener { v, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.action == KeyEvent.ACTION_DOWN) buttonClick()
            return@OnKeyListener true
        }
        return@OnKeyListener false
    }

    /**
     * All four adapters stay null until initView creates them. Listeners attached through ?.
     * before that point would be silently skipped.
     */
    private var hotSearchAdapter: SearchKeywordAndHistoryAdapter? = null
    internal var historySearchAdapter: SearchKeywordAndHistoryAdapter? = null
    private var searchSuggestionAdapter: SearchKeywordAdapter? = null//搜索联想
    private var bookmarkAndHistoryAdapter: SearchKeywordAndHistoryAdapter? = null

    /**
     * Both presenters get this activity as their view when the activity object is constructed,
     * before onCreate runs.
     */
    private var hotWordPresenter: HotWordPresenter = HotWordPresenter(this)
    private val searchSuggestionPresenter: SearchSuggestionPresenter =
        SearchSuggestionPresenter(this)

    /**
     * Built on the first clear-history tap and reused afterwards, so its confirm callback is
     * registered only once.
     */
    private var clearHistoryDialog: CommonDialog? = null

    /**
     * Stays null until the delayed block in onResume runs. Every keyboard-hiding path checks for
     * null, so a scroll or a finish before then does not touch the keyboard.
     */
    private var inputMethodManager: InputMethodManager? = null

    /**
     * Text passed in through the "text" extra. As long as the trimmed input equals it, the watcher
     * treats the field as empty.
     */
    private var initialText: String? = null

    /**
     * The first most-visited result, set in getHotSearchData. It is the only source antoCompleUrl
     * uses to build a completion.
     */
    private var currentSearchBean: SearchBean? = null

    /**
     * An empty FrameLayout set as the suggestion adapter's header. The watcher removes its
     * children whenever the input becomes empty.
     */
    private var searchSuggestionHeader: FrameLayout? = null

    /**
     * Non-null only while the guide is created and not yet dismissed. Any text change dismisses
     * it.
     */
    private var guide: Guide? = null

    /**
     * Duplicates are dropped through a HashSet, so equality follows BookmarkBean's equals and
     * hashCode. The list is refilled in the set's iteration order, not its original order.
     */
    private fun removeRepet(list: MutableList<BookmarkBean>): MutableList<BookmarkBean> {
        val set = HashSet(list)
        list.clear()
        list.addAll(set)
        return list
    }

    /**
     * Wires every listener of the screen. It relies on initView having created the adapters and
     * set the layout managers.
     */
    private fun initEvent() {

        (findViewById<View>(R.id.searchBtn) as Button).setOnClickListener(this)
        (findViewById<View>(R.id.clearInput) as ImageView).setOnClickListener(this)
        (findViewById<View>(R.id.searchHistoryDelete) as ImageView).setOnClickListener(this)
        (findViewById<View>(R.id.clearHistorySearchBtn) as TextView).setOnClickListener(this)

        (findViewById<View>(R.id.scrollView) as NestedScrollView).setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                if (inputMethodManager != null) {
                    // Any scroll of the result area hides the soft keyboard, but only once the
                    // input method manager has been obtained in onResume and reports itself
                    // active.
                    if (inputMethodManager!!.isActive) {
                        if (inputMethodManager != null) {
                            inputMethodManager!!.hideSoftInputFromWindow(
                                searchInput.windowToken,
                                InputMethodManager.HIDE_NOT_ALWAYS
                            )
                        }
                    }
                }
            });


        // Enter presses go to buttonClick through onKeyListener instead of inserting a new line.
        searchInput.setOnKeyListener(onKeyListener)
        // This watcher is the main driver of the screen: every edit, including setText calls and
        // completions inserted by antoCompleUrl, passes through it and can start new queries.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The length is recorded first, so antoCompleUrl, which may be reached further
                // down, can compare it with beforeCount.
                afterTextCount = s?.length!!
                var text: String = searchInput.text.toString()
                // Blank input, or input whose trimmed form equals initialText, counts as empty.
                // For example, opened with text "news", the field shows "news " and stays in the
                // empty state with the history list visible.
                var isKeywordEmpty: Boolean = text.trim().length == 0
                if (!isKeywordEmpty && !initialText.isNullOrEmpty() && searchInput.text.toString()
                        .trim() == initialText
                ) {
                    isKeywordEmpty = true
                }
                // In the empty state the button shows cancel and the tag becomes EMPTY, which
                // buttonClick treats as a back press unless there is non-blank text. The history
                // box replaces the suggestion box.
                if (isKeywordEmpty) {
                    searchSuggestionHeader?.removeAllViews()
                    (findViewById<View>(R.id.searchBtn) as Button).text =
                        resources.getString(R.string.cancel)
                    (findViewById<View>(R.id.searchBtn) as Button).tag = SearchType.EMPTY
                    (findViewById<View>(R.id.searchHelpBox) as LinearLayout).visibility = View.GONE
                    (findViewById<View>(R.id.searchSuggestionList) as RecyclerView).visibility = View.GONE
                    (findViewById<View>(R.id.historySearchListBox) as LinearLayout).visibility = View.VISIBLE
                    (findViewById<View>(R.id.clearInput) as ImageView).visibility = View.GONE

                } else {
                    var text = searchInput.text
                        .toString()
                        .replace(" ", "")
                    // The input is tagged URL when Patterns.WEB_URL matches and isValidUrl()
                    // returns false, or when it has a letters-then-"://" scheme prefix followed by
                    // non-space characters. Everything else becomes KEYWORD.
                    val isUrl = (Patterns.WEB_URL.matcher(text.trim()).matches()
                            && !text.isValidUrl())
                            || Pattern.matches(
                        "[a-zA-z]+://[^\\s]*",
                        text
                    )

                    (findViewById<View>(R.id.searchBtn) as Button).tag =
                        if (isUrl) SearchType.URL else SearchType.KEYWORD

                    // Queries run only when the length change is under 5. Typing one character
                    // into "goo" (3 to 4) refreshes the lists. Pasting 20 characters into an empty
                    // field (0 to 20) does not; the visibility switch below still happens.
                    var isLengthChanged = Math.abs(afterCount - beforeCount) < 5
                    if (isLengthChanged) {
                        // The suggestion request is asynchronous. Most-visited data is filled
                        // before bookmarks on purpose, because getBookmarkAndHistory drops entries
                        // whose URL is already in hotSearchAdapter. getHotSearchData can insert a
                        // completion, which re-enters this watcher before the call returns.
                        searchSuggestionPresenter.getSuggestions(searchInput.text.toString())
                        getHotSearchData()
                        getBookmarkAndHistory()
                    }

                    (findViewById<View>(R.id.searchHelpBox) as LinearLayout).visibility =
                        View.VISIBLE
                    (findViewById<View>(R.id.searchSuggestionList) as RecyclerView).visibility =
                        View.VISIBLE
                    (findViewById<View>(R.id.historySearchListBox) as LinearLayout).visibility =
                        View.GONE
                    (findViewById<View>(R.id.clearInput) as ImageView).visibility = View.VISIBLE
                }
                // Typing anything removes the first-run guide so it does not cover the result
                // lists.
                guide?.dismiss()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Records the length before the change. The !! throws if the framework passes a
                // null sequence.
                beforeCount = s?.length!!
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Records the length during the change, which the query check in afterTextChanged
                // uses.
                afterCount = s?.length!!
                searchInput?.finishActionMode()
            }

        })


        // SearchEditText reports three actions: back closes the screen, toSearch runs a full
        // search through goToSearch, and toEdit opens SearchEditDialog with the given text.
        searchInput.setSearchEditListener(object : SearchEditText.SearchEditListener {
            override fun back(text: TextView?) {
                onBackPressed()
            }

            override fun toSearch(url: String?) {
                goToSearch(url)
            }

            override fun toEdit(s: String?) {
                var dialog = SearchEditDialog(this@SearchActivity, s)
                dialog.show()
            }

        })

        var shorcutView = shorcut
        // The shortcut view reports engine changes, asks for a refresh, and gets direct access to
        // the input field so it can edit the text.
        shorcutView.setOnShortCutListener(object : InputShortCutView.ShortCutListener {
            override fun onSeChanged(seUrl: String) {
                // The local field drives the labels and analytics, while the setting drives
                // buildSearchUrl and the suggestion label. Both are written so that all of them
                // use the new engine.
                searchEngineUrl = seUrl
                isSearchEngineChanged = true

                //设置为默认搜索引擎
                SettingsManager.searchEngineUrl = searchEngineUrl
            }

            override fun onCreateNew() {
                // onResume is called directly here. This repeats the delayed focus and keyboard
                // request and the check that hides the clear-history button; the activity's
                // lifecycle state does not change.
                onResume()
            }

            override fun getSearchInputView(): EditText {
                return searchInput
            }

        })
        // Soft keyboard visibility is inferred from the height of the window's visible frame. The
        // shortcut bar moves and fades with the keyboard.
        val dectorView = window.decorView
        //添加布局改变的监听
        dectorView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val visibleDisplayFrame = Rect()
                dectorView.getWindowVisibleDisplayFrame(visibleDisplayFrame)
                val visibleHeight = visibleDisplayFrame.height()
                //初始化rootViewVisibleHeight的值，用软键盘弹出或隐藏时用于比较
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight
                    return
                }

                //根视图显示高度没有变化
                if (rootViewVisibleHeight == visibleHeight) {
                    return
                }

                //根视图显示高度变小超过200，可以看作软键盘显示了
                if (rootViewVisibleHeight - visibleHeight > 200) {
                    logTagged("shorcut", "键盘显示${rootViewVisibleHeight - visibleHeight}")
                    // Example: if the visible height goes from 2000 to 1200, the difference is
                    // 800, so the bar moves up by 800 px over 200 ms and fades in, and 1200
                    // becomes the new base. Changes of 200 px or less fall through all branches
                    // without updating the base.
                    shorcut.moveViewOnYWithAnim(
                        -(rootViewVisibleHeight - visibleHeight).toFloat(),
                        200,
                        null
                    )
                    shorcut.changeViewAlphaWithAnim(0f, 1f, 200)
                    rootViewVisibleHeight = visibleHeight
                    return
                }

                //根视图显示高度变大超过200，可以看作软键盘隐藏了
                if (visibleHeight - rootViewVisibleHeight > 200) {
                    logTagged("shorcut", "键盘隐藏${visibleHeight - rootViewVisibleHeight}")
                    // On hide the bar moves by a fixed 200 px, not by the measured difference, and
                    // fades out over 150 ms.
                    shorcut.moveViewOnYWithAnim(200f, 200)
                    shorcut.changeViewAlphaWithAnim(1f, 0f, 150)
                    rootViewVisibleHeight = visibleHeight
                    return
                }
            }

        })

        historySearchAdapter?.setOnItemClickListener(object :
            CommonRecyclerAdapter.OnItemClickListener<SearchBean> {
            override fun onItemClick(position: Int, data: SearchBean) {
                // A row with a null URL is opened as a page when its keyword looks like a web URL.
                // A non-empty URL is opened directly. Rows saved by toSearchKeyword store an empty
                // URL, so tapping them searches the keyword again.
                if (data.url == null) {
                    if (Patterns.WEB_URL.matcher(data.keyword).matches()) {
                        toUrl(data.keyword)
                    } else {
                        toSearchKeyword(data.keyword)
                    }
                } else if (!data.url.isEmpty()) {
                    toUrl(data.url)
                } else {
                    toSearchKeyword(data.keyword)
                }
            }

            // A long press asks for confirmation before removing the record. The whole callback
            // only acts while historySearchAdapter exists.
            override fun onItemLongClick(position: Int, data: SearchBean) {
                var dialog = CommonDialog(
                    this@SearchActivity,
                    true,
                    "清除该条记录"
                )
                dialog.setBtnClickCallback(object : CommonDialog.BtnClickCallback {
                    override fun onCancelBtnClick(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onConfirmBtnClick(dialog: Dialog) {
                        if (historySearchAdapter != null) {
                            // Deletes every stored search with this exact keyword in the current
                            // privacy scope, not only the row that was pressed. Only the pressed
                            // item is removed from the adapter.
                            deleteSearchHistory(data.keyword)

                            if (historySearchAdapter != null) {
                                historySearchAdapter?.removeItem(data)
                                // Once the last item is gone the footer is removed too, so an
                                // empty list shows nothing.
                                if (historySearchAdapter?.datas?.isEmpty() == true) {
                                    historySearchAdapter?.removeFooterView()
                                }
                            }

                            dialog.dismiss()

                            // Hides the clear-all button once no history is left to clear.
                            if (historySearchAdapter!!.mDatas.isEmpty()) {
                                clearHistorySearchBtn.visibility = View.GONE
                            }
                        }
                    }

                })
                dialog.show()
                dialog.setConfirmBtnText("允许")
                dialog.setCancelBtnText("不允许")
                dialog.setTitleText("提示")
            }
        })

        // Tapping a bookmark or history match is routed the same way as a past search: the URL
        // when present, otherwise a URL check on the keyword.
        bookmarkAndHistoryAdapter?.setOnItemClickListener(object :
            CommonRecyclerAdapter.OnItemClickListener<SearchBean> {
            override fun onItemClick(position: Int, data: SearchBean) {
                if (data.url == null) {
                    if (Patterns.WEB_URL.matcher(data.keyword).matches()) {
                        toUrl(data.keyword)
                    } else {
                        toSearchKeyword(data.keyword)
                    }
                } else if (!data.url.isEmpty()) {
                    toUrl(data.url)
                } else {
                    toSearchKeyword(data.keyword)
                }
            }

            override fun onItemLongClick(position: Int, data: SearchBean) {
            }

        })


        // Most-visited rows always carry the page URL copied in getHotSearchData, so they normally
        // open with toUrl.
        hotSearchAdapter?.setOnItemClickListener(object :
            CommonRecyclerAdapter.OnItemClickListener<SearchBean> {
            override fun onItemClick(position: Int, data: SearchBean) {
                if (data.url == null) {
                    if (Patterns.WEB_URL.matcher(data.keyword).matches()) {
                        toUrl(data.keyword)
                    } else {
                        toSearchKeyword(data.keyword)
                    }
                } else if (!data.url.isEmpty()) {
                    toUrl(data.url)
                } else {
                    toSearchKeyword(data.keyword)
                }
            }

            override fun onItemLongClick(position: Int, data: SearchBean) {
            }

        })



        historySearchAdapter?.setOnClickCallback(object :
            SearchKeywordAndHistoryAdapter.OnClickCallback {
            // Copies the history keyword into the input and moves the cursor to the end. Unlike
            // the other two adapters it does not call searchHelp, so only the watcher's length
            // check decides whether the lists refresh.
            override fun onClick2(key: String) {
                searchInput.setText(key)
                val text: Editable? = searchInput.getText()
                if (text != null) {
                    searchInput.setSelection(text.length)
                }
            }

        })

        bookmarkAndHistoryAdapter?.setOnClickCallback(object :
            SearchKeywordAndHistoryAdapter.OnClickCallback {
            // Fills the input with the entry and calls searchHelp, which refreshes all lists even
            // when the length jump is 5 or more and the watcher skips its queries.
            override fun onClick2(key: String) {
                searchInput.setText(key)
                val text: Editable? = searchInput.getText()
                if (text != null) {
                    searchInput.setSelection(text.length)
                }
                searchHelp()
            }
        })

        hotSearchAdapter?.setOnClickCallback(object :
            SearchKeywordAndHistoryAdapter.OnClickCallback {
            override fun onClick2(key: String) {
                searchInput.setText(key)
                val text: Editable? = searchInput.getText()
                if (text != null) {
                    searchInput.setSelection(text.length)
                }
                searchHelp()

            }
        })

        // Returning false keeps normal scrolling and clicks working. The touch only finishes the
        // screen when the history list is empty.
        historySearchList.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                //没有搜索记录时点击列表关闭页面
                if (historySearchAdapter != null && historySearchAdapter!!.datas.isEmpty()) {
                    finish()
                }

                return false
            }

        })

        // Suggestions are plain strings. One that matches Patterns.WEB_URL is opened as a page;
        // anything else is searched.
        searchSuggestionAdapter?.setOnItemClickListener(object :
            CommonRecyclerAdapter.OnItemClickListener<String> {
            override fun onItemClick(position: Int, url: String) {
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    toUrl(url)
                } else {
                    toSearchKeyword(url)
                }
            }

            override fun onItemLongClick(position: Int, data: String) {
            }


        })

        searchSuggestionAdapter?.setOnClickCallback(object : SearchKeywordAdapter.OnClickCallback {
            // setText already triggers the watcher. searchHelp is called as well so the refresh
            // happens regardless of how much the length changed.
            override fun onClick2(key: String) {
                searchInput.setText(key)
                searchInput.setSelection(searchInput.text?.length ?: 0)
                searchHelp()
            }
        })
        // While a suggestion request is in flight the list is empty but the screen stays open,
        // because of isGettingSearchSuggestion.
        searchSuggestionList.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                //未在获取联想词且联想列表为空时点击列表关闭页面
                if (!isGettingSearchSuggestion && searchSuggestionAdapter != null && searchSuggestionAdapter!!.datas.isEmpty()) {
                    finish()
                }

                return false

            }

        })


    }

    /**
     * Shows the guide over the search icon at most once. After it has been shown, the stored flag
     * makes this method return at once.
     */
    private fun initGuide() {
        if (SettingsManager.getValue(guideKey, false)) {
            return
        }
        // Posted to the icon so the guide is built on a later turn of the message loop, after
        // onCreate has set up the layout.
        findViewById<ImageView>(R.id.search_icon).post(object : Runnable {
            override fun run() {
                // The hint is cleared so it does not show under the guide's prompt image.
                searchInput.hint = ""
                val customView: View = ImageView(this@SearchActivity)
                (customView as ImageView).setImageDrawable(
                    ContextCompat.getDrawable(
                        this@SearchActivity,
                        R.drawable.guide_fiction_prompt_search
                    )
                )

                val builder = GuideBuilder().setTargetView(findViewById<ImageView>(R.id.search_icon))
                    .setAlpha(50).setAutoDismiss(true).setOutsideTouchable(true)
                    .setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
                        override fun onShown() {
                            // The flag is stored when the guide actually appears, not when it is
                            // built, so a guide that never shows is attempted again on the next
                            // launch.
                            SettingsManager.put(guideKey, true)
                        }

                        override fun onDismiss() {
                            // Clearing the reference stops the text watcher from dismissing a
                            // guide that is already gone.
                            guide = null
                        }

                    }).addComponent(
                        GuideManager.GuideViewComponent(
                            customView,
                            3, -15, 0, 16
                        )
                    )
                guide = builder.createGuide()
                guide?.show(this@SearchActivity)
            }
        })
    }

    /**
     * Past searches are not loaded in non-trace mode, so the history box stays empty.
     */
    private fun initHistorySearchData() {
        //隐身模式不显示历史记录
        if (BrowserTabManager.isNonTraceModeEnabled()) {
            return
        }

        // The loader also puts the clipboard link passed in as copyLink on top.
        doAsync(task = HistorySearchLoader(this))
    }

    /**
     * Sets up the status bar and the enter transition for the screen.
     */
    private fun initStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The enter transition is held back until the first pre-draw. The listener removes
            // itself so it runs only once, and returns true so that frame is still drawn.
            postponeEnterTransition()
            val decorView = window.decorView
            decorView.viewTreeObserver.addOnPreDrawListener(object :
                ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    decorView.viewTreeObserver.removeOnPreDrawListener(this)
                    startPostponedEnterTransition()
                    return  true
                }
            })
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.searchBaseTopColor)
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Assignment replaces any other system UI flags with the light status bar flag only,
            // which gives dark status bar icons on the searchBaseTopColor background.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A 150 ms fade is used for the enter transition on LOLLIPOP and later.
            window.enterTransition = Fade().setDuration(150)
        }
    }

    /**
     * Must run before initEvent: it creates every adapter that the listeners are attached to.
     */
    private fun initView() {

        // The text color follows the browser's night-mode flag at creation time only; it is not
        // updated later.
        if (BrowserHelper.isNightMode()) {
            searchInput.setTextColor(
                resources.getColor(
                    R.color.textNightBg
                )
            )
        } else {
            searchInput.setTextColor(resources.getColor(R.color.textBlackBg))
        }

        // The starting tag is EMPTY, so pressing enter before typing acts as a back press.
        findViewById<Button>(R.id.searchBtn).tag = SearchType.EMPTY

        historySearchList.layoutManager = LinearLayoutManager(this)
        historySearchAdapter = SearchKeywordAndHistoryAdapter(
            this,
            ArrayList(),
            historyType
        )
        historySearchList.adapter = historySearchAdapter

        bookmarkAndHistoryList.layoutManager = LinearLayoutManager(this)
        bookmarkAndHistoryAdapter = SearchKeywordAndHistoryAdapter(
            this,
            ArrayList(),
            bookmarkType
        )
        bookmarkAndHistoryList.adapter = bookmarkAndHistoryAdapter

        hotSearchList.layoutManager = LinearLayoutManager(this)
        // The most-visited list reuses the bookmark-and-history adapter class with the same
        // bookmarkType.
        hotSearchAdapter = SearchKeywordAndHistoryAdapter(
            this,
            ArrayList(),
            bookmarkType
        )
        hotSearchList.adapter = hotSearchAdapter
        searchSuggestionList.layoutManager = LinearLayoutManager(this)
        searchSuggestionAdapter = SearchKeywordAdapter(
            this,
            ArrayList()
        )
        searchSuggestionList.adapter = searchSuggestionAdapter
        // The header is kept in a field so the text watcher can clear its children when the input
        // becomes empty.
        searchSuggestionHeader = FrameLayout(this)
        searchSuggestionAdapter?.setHeaderView(searchSuggestionHeader)
    }

    /**
     * Unlike the watcher, this refresh always runs and does not depend on the size of the length
     * change. It fills bookmarks before most-visited.
     */
    private fun searchHelp() {
        var keyword = searchInput.text.toString()
        searchSuggestionPresenter.getSuggestions(keyword)
        getBookmarkAndHistory()
        getHotSearchData()
    }

    /**
     * Hides the keyboard when the manager is available, then finishes with activity_miss as both
     * the enter and exit animation.
     */
    private fun toFinish() {
        if (inputMethodManager != null) {
            if (inputMethodManager!!.isActive) {
                if (inputMethodManager != null) {
                    inputMethodManager!!.hideSoftInputFromWindow(
                        searchInput.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )
                }
            }
        }
        finish()
        overridePendingTransition(R.anim.activity_miss, R.anim.activity_miss)
    }

    /**
     * Picks the engine icon shown at the start of the input from the stored template, using the
     * same exact-string matching as buildSearchUrl. Unknown templates get the generic search icon.
     */
    private fun updateSe() {
        var drawable: Drawable? = null
        when (SettingsManager.searchEngineUrl) {
            "https://m.baidu.com/s?from={key}&word={keyword}" -> {
                drawable = ContextCompat.getDrawable(
                    this@SearchActivity,
                    R.drawable.icon_se_baidu
                )
            }
            "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}" -> {
                drawable = ContextCompat.getDrawable(
                    this@SearchActivity,
                    R.drawable.icon_se_sougou
                )
            }
            "https://yz.m.sm.cn/s?from={key}&q={keyword}" -> {
                drawable = ContextCompat.getDrawable(
                    this@SearchActivity,
                    R.drawable.icon_se_shenma
                )
            }
            "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0" -> {
                drawable = ContextCompat.getDrawable(
                    this@SearchActivity,
                    R.drawable.icon_se_360
                )
            }
            else -> {
                drawable = ContextCompat.getDrawable(
                    this@SearchActivity,
                    R.drawable.icon_drawable_search
                )
            }
        }
        // setCompoundDrawables draws a drawable using the bounds already set on it, so intrinsic
        // bounds are set first; without them the icon would have no size.
        drawable?.setBounds(
            0,
            0,
            drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight()
        )
        searchInput.setCompoundDrawables(drawable, null, null, null)
    }

    // 根据最常访问的记录自动补全输入框中的网址
    private fun antoCompleUrl() {
        // Input containing any character in this CJK range, or input that got shorter, is never
        // auto-completed. Example: "b" typed after "" gives 1 - 0 ≥ 0, so completion is tried; a
        // backspace gives a negative value and skips it.
        var patternOfZh = Pattern.compile("[\u4e00-\u9FA5]")
        if (!patternOfZh.matcher(searchInput.text).find()
            && afterTextCount - beforeCount >= 0
        ) {
            try {
                // Any exception, such as a null session, a null currentSearchBean or a short
                // domain list, ends the completion silently.
                val session = DBManager.daoSession!!
                val currentSearchUrl = currentSearchBean!!.url
                // Two domain strings come from the current top result: the relative one is shown
                // and matched against the input, the absolute one is stored and looked up in web
                // history with and without a trailing slash.
                val domainRelative: String = getDomainStr(currentSearchUrl)
                var domainAbsolute: String = getDomainStr(currentSearchBean!!.url, true)
                var title: String
                if (searchInput.text != null) {

                    val length: Int = searchInput.text!!.length
                    val domainList: List<String> = domainRelative.getDomain()
                    val queryBuilder = session.webHistoryBeanDao.queryBuilder()
                    queryBuilder.whereOr(
                        WebHistoryBeanDao.Properties.Url.eq(domainAbsolute),
                        WebHistoryBeanDao.Properties.Url.eq("$domainAbsolute/")
                    )
                    var searchHistoryList: List<WebHistoryBean> = queryBuilder.list()

                    // A history row with a title supplies both the target URL and a URL-decoded
                    // title, or the raw title if decoding fails. With no row, or a row with an
                    // empty title, the absolute domain becomes the target and the relative domain
                    // becomes the label.
                    if (searchHistoryList.size >= 1) {
                        val webHistoryBean = searchHistoryList[0]
                        if (webHistoryBean.getTitle().isNotEmpty()) {
                            title = try {
                                URLDecoder.decode(webHistoryBean.getTitle(), "utf-8")
                            } catch (e: Exception) {
                                val rawTitle = webHistoryBean.getTitle()
                                e.printStackTrace()
                                rawTitle
                            }
                            autoCompleteUrl = webHistoryBean.getUrl()
                        } else {
                            autoCompleteUrl = domainAbsolute
                            title = domainRelative
                        }
                    } else {
                        autoCompleteUrl = domainAbsolute
                        title = domainRelative
                    }

                    //只输入一个字符时，域名的主体部分须以该字符开头才补全
                    if (length == 1) {
                        // With a single typed character, completion requires index 1 of the domain
                        // list to start with that character, so one letter does not complete to a
                        // domain where it only occurs later.
                        if (domainList[1].startsWith(searchInput.text.toString())) {
                            // The suffix is whatever follows the first occurrence of the typed
                            // text in the relative domain, or the whole domain if the text is not
                            // found. Example: "exa" and "example.com" give "mple.com", and
                            // "mple.com-Title" is inserted at the cursor.
                            val searchText =
                                domainRelative.substringAfter(searchInput.text.toString(), domainRelative)
                            searchInput.getText()
                                ?.insert(searchInput.selectionStart, searchText + "-" + title)
                            // The selection runs from the end of the text back to the typed
                            // length, covering exactly the inserted part, so the next keystroke
                            // replaces it.
                            searchInput.setSelection(
                                searchInput.text?.length ?: 0,
                                length
                            )
                        }
                    } else {
                        val searchText =
                            domainRelative.substringAfter(searchInput.text.toString(), domainRelative)
                        searchInput.getText()?.insert(
                            searchInput.selectionStart,
                            "$searchText-$title"
                        )
                        searchInput.setSelection(
                            searchInput.text?.length ?: 0,
                            length
                        )
                    }
                    // The button becomes URL so that enter opens autoCompleteUrl instead of the
                    // text shown in the field.
                    isAutoCompleteUsed = true
                    findViewById<Button>(R.id.searchBtn).tag =
                        SearchType.URL
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun buttonClick() {
        // The flag is copied and then reset at once, so a completion only applies to the single
        // press that follows it.
        val isAutoCompleteUsed = this.isAutoCompleteUsed
        this.isAutoCompleteUsed = false
        // A link found anywhere in the text wins over the tag and is opened directly.
        var url = searchInput.text.toString().isContainsLink()
        if (!url.isNullOrEmpty()) {
            toUrl(url)
            return
        }

        when (findViewById<Button>(R.id.searchBtn).tag) {
            SearchType.KEYWORD -> {
                toSearchKeyword(searchInput.text.toString())
            }
            SearchType.URL -> {
                // With a completion the stored target is opened, since the field shows
                // "suffix-title" text. Otherwise the typed text is used with its spaces removed.
                val url = if (isAutoCompleteUsed) {
                    autoCompleteUrl
                } else {
                    searchInput.text.toString().replace(" ", "")
                }
                toUrl(url)
            }
            SearchType.EMPTY -> {
                // Text handed in (the voice search's words) shows as empty, but Go searches it.
                if (searchInput.text.toString().isNotBlank()) goToSearch(searchInput.text.toString()) else
                onBackPressed()
            }
        }
    }

    /**
     * Fills the box of up to three bookmarks and history pages that match the text before the
     * cursor. An inserted completion after the cursor therefore does not affect the match.
     */
    private fun getBookmarkAndHistory() {
        var matchBookmarks: MutableList<BookmarkBean> = ArrayList()
        bookmarkAndHistoryAdapter?.clear()
        val session = DBManager.daoSession!!
        // Only the part before selectionStart is used. Example: "exa|mple.com-Title" with the
        // cursor after "exa" searches for "exa".
        var historyBetweenCursor = searchInput.text.toString().substring(
            0,
            searchInput.selectionStart
        )
        // The box only appears when this prefix is non-empty and both history and bookmark
        // relevance are enabled in settings.
        if (!historyBetweenCursor.isNullOrEmpty() && SettingsManager.isHistoryEnabled && SettingsManager.isBookmarkRelevanceEnabled()) {

            val bookmarkBeans: List<BookmarkBean> = session
                .bookmarkBeanDao
                .queryBuilder()
                .whereOr(
                    BookmarkBeanDao.Properties.Title
                        .like("%$historyBetweenCursor%"),
                    BookmarkBeanDao.Properties.Url
                        .like("%$historyBetweenCursor%")
                )
                .orderDesc(BookmarkBeanDao.Properties.Url)
                .build()
                .list()
            matchBookmarks.clear()
            // The SQL LIKE result is narrowed: rows with an empty URL are dropped, and a title or
            // the second-to-last domain segment must start with the prefix.
            var bookmarksListTem = bookmarkBeans.filter {
                return@filter it.url != ""
            }
            var bookmarkFilter = bookmarksListTem.filter {
                try {
                    return@filter it.title.startsWith(historyBetweenCursor) || it.url.getDomain()
                        .let { it[it.size - 2] }.startsWith(historyBetweenCursor)
                } catch (e: Exception) {
                    return@filter it.title.startsWith(historyBetweenCursor)
                }
            }

            matchBookmarks.addAll(bookmarkFilter)

            var historyBeans = getHistory(historyBetweenCursor)
            // History matches are added after bookmarks, so the cap of three keeps bookmarks
            // first. Example: 2 bookmarks and 4 history pages give both bookmarks and the top
            // history page.
            matchBookmarks.addAll(historyBeans)


            //过滤掉与最常访问列表网址相同的条目
            var filterBookMarks: List<String>? = null
            var hotAdapterDatas = hotSearchAdapter?.mDatas
            if (hotAdapterDatas != null) {
                var hotUrls = hotAdapterDatas.map { it.url }
                var matchBookmarkUrls = matchBookmarks.map { it.url }

                // URLs already shown in the most-visited list are removed here, so the same page
                // is not listed twice on screen.
                filterBookMarks = hotUrls.intersect(matchBookmarkUrls)
                        .toList()
            }

            if (filterBookMarks != null) {
                var existDatas = matchBookmarks.filter {
                    return@filter filterBookMarks.contains(it.url)
                }
                matchBookmarks.removeAll(existDatas)
            }

            //最多显示3条
            if (matchBookmarks.size > 3) {
                // subList returns a view of the first three entries, which is then converted for
                // the adapter.
                matchBookmarks = matchBookmarks.subList(0, 3)
            }

            if (matchBookmarks.size > 0) {
                bookmarkAndHistoryAdapter?.addMoreDatas(matchBookmarks.toSearchBeanList())
                findViewById<LinearLayout>(R.id.bookmarkAndHistoryBox).visibility =
                    View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.bookmarkAndHistoryBox).visibility =
                    View.GONE
            }
        } else {
            findViewById<LinearLayout>(R.id.bookmarkAndHistoryBox).visibility = View.GONE
        }
    }


    /**
     * Rebuilds the list of at most two most-visited pages and, when it is not empty, makes the
     * first one the auto-completion candidate.
     */
    private fun getHotSearchData() {
        if(!showMostVisited){
           return
        }
        hotSearchAdapter?.clear()
        // Without a selection the whole text is matched. With one, such as an inserted completion,
        // only the text before selectionStart is matched, so the completion does not narrow its
        // own results.
        val input: String = if (searchInput.selectionStart == searchInput.selectionEnd) {
            searchInput.text.toString()
        } else {
            searchInput.text.toString().substring(
                0,
                searchInput.selectionStart
            )
        }

        if (!input.isNullOrEmpty() && SettingsManager.isHistoryEnabled) {
            var result = mutableListOf<SearchBean>()

            var session = DBManager.daoSession!!

            var webHistoryBeanDao = session.webHistoryBeanDao

            var webHistoryQueryBuilder = webHistoryBeanDao.queryBuilder()
            //浏览记录列表根据浏览量降序排序
            var webHistoryBeans = webHistoryQueryBuilder.orderDesc(
                WebHistoryBeanDao.Properties.BrowseNum,
                WebHistoryBeanDao.Properties.Id
            ).build().list()

            var titleBeans = mutableListOf<WebHistoryBean>()
            var plusList = mutableListOf<WebHistoryBean>()

            //含中文时按标题匹配，否则按域名主体匹配
            var filterWebHistoryBeans = try {
                var titleFilter = mutableListOf<WebHistoryBean>()
                var pattern = Pattern.compile("[\u4e00-\u9fa5]")
                var patternStr = pattern.matcher(input).find()
                if (patternStr) {
                    for (webHistoryBean in webHistoryBeans) {
                        var webTitle = webHistoryBean.title
                        webTitle = try {
                            URLDecoder.decode(webTitle, "utf-8")
                        } catch (e: Exception) {
                            webTitle
                        }
                        // In the CJK branch a page matches if its URL-decoded title contains the
                        // input, or its raw title starts with it.
                        if (webTitle.contains(input) || webHistoryBean.title.startsWith(input)
                        ) {
                            titleFilter.add(webHistoryBean)
                        }
                    }
                } else {
                    for (webHistoryBean in webHistoryBeans) {
                        // The second-to-last domain segment is taken as the main part. A URL with
                        // fewer than two segments does not match.
                        if (webHistoryBean.url.getDomain().let { it.getOrNull(it.size - 2) }
                                ?.startsWith(input) == true
                        ) {
                            titleFilter.add(webHistoryBean)
                        }

                    }
                }
                titleFilter
            } catch (e: Exception) {
                emptyList<WebHistoryBean>()
            }
            // Two primary matches are enough. Otherwise matches on any domain segment are added.
            // Example: primary [A] and segment matches [A, B, C] give [A, A, B, C], which is
            // deduplicated to [A, B, C] and cut to [A, B].
            if (filterWebHistoryBeans.size >= 2) {
                titleBeans.addAll(filterWebHistoryBeans.subList(0, 2))
            } else {
                //不足两条时，用域名任一段的匹配结果补充
                var plusWebHistoryBeans = try {
                    var titleFilter = mutableListOf<WebHistoryBean>()
                    for (webHistoryBean in webHistoryBeans) {
                        var plusFilter: List<String> =
                            webHistoryBean.url.getDomain()

                        var isContain = plusFilter.any {
                            return@any it.startsWith(input)
                        }
                        if (isContain) {
                            titleFilter.add(webHistoryBean)
                        }
                    }
                    titleFilter
                } catch (e: Exception) {
                    emptyList<WebHistoryBean>()
                }
                plusList.addAll(filterWebHistoryBeans)
                plusList.addAll(plusWebHistoryBeans)
                var removeFilter = removeRepetHistory(plusList)

                //最多只取两条
                if (removeFilter.size >= 2) {
                    titleBeans.addAll(removeFilter.subList(0, 2))
                } else {
                    titleBeans.addAll(removeFilter)
                }
            }



            // Each page is shown with its title as the keyword, its URL and its favicon URL.
            for (item in titleBeans) {
                var items = SearchBean()
                items.keyword = item.title
                items.url = item.url
                items.icon = item.faviconUrl
                result.add(items)
            }



            // With no match the box is hidden and a stale completion flag is cleared. Otherwise
            // the top page drives antoCompleUrl, the only place where completion starts.
            if (result.size == 0) {
                findViewById<LinearLayout>(R.id.hotSearchBox).visibility = View.GONE
                isAutoCompleteUsed = false
            } else {
                hotSearchAdapter?.addMoreDatas(result)
                findViewById<LinearLayout>(R.id.hotSearchBox).visibility = View.VISIBLE
                currentSearchBean = result[0]
                antoCompleUrl()

            }
        }


    }

    /**
     * Looks for stored recommendations whose name, hosts or pinyin contain the input, then narrows
     * them in tiers of prefix matches to aim at three entries.
     */
    private fun getSearchSuggestion(): List<SearchRecommendBean> {
        var searchRecommendations = mutableListOf<SearchRecommendBean>()
        val session = DBManager.daoSession!!
        val searchKey: String = searchInput.text.toString()

        var searchRecommendBeanDao = session.searchRecommendBeanDao

        //符合关键字条件得到的所有列表
        var queryNames = searchRecommendBeanDao.queryBuilder()
            .whereOr(
                SearchRecommendBeanDao.Properties.Name.like("%$searchKey%"),
                SearchRecommendBeanDao.Properties.Hosts.like("%$searchKey%"),
                SearchRecommendBeanDao.Properties.Pinyin.like("%$searchKey%")
            )
            .build()
            .list()
        // Three or fewer substring matches are returned unchanged. With more, prefix matches on
        // any one field come first.
        if (queryNames.size <= 3) {
            searchRecommendations.addAll(queryNames)
        } else {
            //hosts、名称、拼音任一项匹配
            var queryHosts = queryNames.filter {
                return@filter it.hosts.any { host -> host.startsWith(searchKey) }
                        || it.name.startsWith(searchKey)
                        || it.pinyin.startsWith(searchKey)
            }
            // Example: 10 substring matches of which 2 are prefix matches give those 2, followed
            // by the first remaining substring match.
            if (queryHosts.size <= 3) {
                if (queryHosts.size < 3) {
                    searchRecommendations.addAll(queryHosts)
                    queryNames.removeAll(queryHosts)
                    searchRecommendations.addAll(queryNames.subList(0, 3 - queryHosts.size))
                } else {
                    searchRecommendations.addAll(queryHosts)
                }
            } else {
                //同时有两项以上匹配
                var queryHostAndName = queryNames.filter {
                    // This tier keeps rows that match by prefix on at least two of the three
                    // fields.
                    var matcherHosts = it.hosts.any { host -> host.startsWith(searchKey) }
                    var matcherName = it.name.startsWith(searchKey)
                    var matcherPinyin = it.pinyin.startsWith(searchKey)
                    return@filter (matcherHosts && (matcherName || matcherPinyin)) || (matcherName && matcherPinyin)
                }
                if (queryHostAndName.size <= 3) {
                    if (queryHostAndName.size < 3) {
                        searchRecommendations.addAll(queryHostAndName)
                        queryHosts.toMutableList().removeAll(queryHostAndName)
                        searchRecommendations.addAll(queryHosts.subList(0, 3 - queryHostAndName.size))
                    } else {
                        searchRecommendations.addAll(queryHostAndName)
                    }
                } else {
                    //三项都匹配
                    var queryHostsAndNameAndPinyin = queryNames.filter {
                        var matcherHosts = it.hosts.any { host -> host.startsWith(searchKey) }
                        var matcherName = it.name.startsWith(searchKey)
                        var matcherPinyin = it.pinyin.startsWith(searchKey)
                        return@filter matcherHosts && matcherName && matcherPinyin
                    }

                    if (queryHostsAndNameAndPinyin.size < 3 ) {
                        searchRecommendations.addAll(queryHostsAndNameAndPinyin)
                        queryHostAndName.toMutableList().removeAll(queryHostsAndNameAndPinyin)
                        searchRecommendations.addAll(queryHostAndName.subList(0,3 - queryHostsAndNameAndPinyin.size))

                    } else {
                        //三项都匹配的结果足够时只取前2个
                        searchRecommendations.addAll(queryHostsAndNameAndPinyin.subList(0,2))
                    }
                }
            }
        }

        return searchRecommendations
    }

    /**
     * Reads the extras the caller passed, starts the hot-word request when it is enabled, and
     * settles the engine template used for labels and analytics.
     */
    private fun initData() {
        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            if (bundle.containsKey("copyLink")) {
                // getString with a default stores "" when the key exists but holds null.
                copyLink = bundle.getString("copyLink", "")
            }
            if (bundle.containsKey("text")) {
                initialText = bundle.getString("text")
                // Setting the initial text fires the watcher. Because it equals initialText, the
                // screen stays in the empty state.
                searchInput.setText(initialText)
            }
            val inputText: CharSequence? = searchInput.text
            if (inputText != null && inputText.length > 0) {
                (findViewById<View>(R.id.clearInput) as ImageView).visibility =
                    View.VISIBLE
                // The whole text is selected so typing replaces it. The edit menu is posted so it
                // opens after the view is laid out.
                searchInput?.selectAll()
                searchInput?.post {
                    searchInput.showEditMenu(true, false)
                }
            }
        }
        if (SettingsManager.getBoolean("key_show_hot_search", true)) {
            // Hot words load only when enabled, with SettingsManager.getBaiduKey() passed to the
            // presenter.
            hotWordPresenter.getHotWord(SettingsManager.getBaiduKey())
        }
        var suffix = SettingsManager.searchEngineUrl
        val defaultSearchEngine = SettingsManager.searchEngineIndex
        // With no stored template the index selects one: 2, 3 and 4 map to the listed templates,
        // and any other value falls back to the default one.
        if (suffix.isEmpty()) {
            searchEngineUrl = when (defaultSearchEngine) {
                2 -> "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}"
                3 -> "https://yz.m.sm.cn/s?from={key}&q={keyword}"
                4 -> "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0"
                else -> "https://m.baidu.com/s?from={key}&word={keyword}"
            }
        } else {
            searchEngineUrl = suffix
        }

    }

    /**
     * Returns RESULT_OK with only "updateSe" and no "url", so the caller can still refresh the
     * engine after a plain back.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("updateSe", isSearchEngineChanged)
        setResult(RESULT_OK, intent)
        toFinish()
    }

    override fun onClick(view: View?) {
        // A tap on searchBtn always returns through onBackPressed, whatever its tag says; searches
        // start from enter, list items or goToSearch.
        when (view!!.getId()) {
            R.id.searchBtn -> onBackPressed()
            R.id.clearInput -> searchInput.setText("")
            R.id.searchHistoryDelete, R.id.clearHistorySearchBtn -> {
                // The dialog and its confirm callback are created on the first tap only and then
                // reused.
                if (clearHistoryDialog == null) {
                    clearHistoryDialog = CommonDialog(
                        this, true,
                        resources.getString(R.string.clearHistorySearchConfirm)
                    )
                    clearHistoryDialog!!.setBtnClickCallback(object :
                        CommonDialog.BtnClickCallback {
                        override fun onCancelBtnClick(dialog: Dialog) {
                            dialog.dismiss()
                        }

                        override fun onConfirmBtnClick(dialog: Dialog) {
                            val session = DBManager.daoSession!!
                            val existItems: List<SearchBean>
                            // Outside non-trace mode the rows with a null or false privacy flag
                            // are deleted; the eq() argument is false on this branch. In non-trace
                            // mode only rows flagged true are deleted.
                            if (!BrowserTabManager.isNonTraceModeEnabled()) {
                                existItems = session.searchBeanDao.queryBuilder()
                                    .whereOr(
                                        SearchBeanDao.Properties.PrivacyMode.isNull(),
                                        SearchBeanDao.Properties.PrivacyMode.eq(
                                            BrowserTabManager.isNonTraceModeEnabled()
                                        )
                                    ).build().list()
                            } else {
                                existItems = session.searchBeanDao.queryBuilder()
                                    .where(
                                        SearchBeanDao.Properties.PrivacyMode.eq(true)
                                    ).build().list()
                            }
                            // All rows are deleted in one transaction, then the adapter is cleared
                            // and redrawn.
                            session.searchBeanDao.deleteInTx(existItems)

                            historySearchAdapter?.clear()
                            historySearchAdapter?.notifyDataSetChanged()

                            dialog.dismiss()

                            clearHistorySearchBtn.visibility = View.GONE
                        }
                    })

                }
                clearHistoryDialog!!.show()
                clearHistoryDialog!!.setConfirmBtnText("允许")
                clearHistoryDialog!!.setCancelBtnText("不允许")
                clearHistoryDialog!!.setTitleText("提示")

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order matters: adapters are built in initView before initEvent attaches listeners,
        // and initData sets the text after the watcher is in place so the empty state is applied.
        setContentView(R.layout.activity_search)

        initStatusBar()
        setSupportActionBar(findViewById(R.id.toolbar))
        initView()
        initEvent()
        initData()
        initHistorySearchData()
        initGuide()

    }

    /**
     * Hides the keyboard if it is still active and drops the manager reference before the
     * superclass finishes tearing down.
     */
    override fun onDestroy() {
        if (inputMethodManager != null) {
            if (inputMethodManager?.isActive == true) {
                if (inputMethodManager != null) {
                    inputMethodManager?.hideSoftInputFromWindow(
                        searchInput.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )
                }
            }

            if (inputMethodManager != null) {
                inputMethodManager = null
            }
        }

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // After 200 ms the field is made focusable, takes focus, gets the input method manager if
        // it is still missing, and asks for the keyboard.
        searchInput?.postDelayed({
            searchInput.setFocusable(true)
            searchInput.setFocusableInTouchMode(true)
            searchInput.requestFocus()
            if (inputMethodManager == null) {
                inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            }
            inputMethodManager?.showSoftInput(searchInput, 0)
        }, 200)


        // The clear-all button is hidden whenever the history list has no items when the screen
        // resumes.
        if (historySearchAdapter != null) {
            if (historySearchAdapter?.mDatas?.size == 0) {
                findViewById<TextView>(R.id.clearHistorySearchBtn).visibility = View.GONE
            }
        }
    }

    /**
     * Sets the text (which runs the watcher), then decides the tag from the link found in the
     * text, or from the text itself, and dispatches through buttonClick.
     */
    fun goToSearch(url: String?) {
        searchInput.setText(url)
        var result = url?.isContainsLink()
        var realUrl = if (result.isNullOrEmpty()) {
            url
        } else {
            result
        }
        // Null or empty input leaves the field set to that value and does nothing more.
        if (realUrl.isNullOrEmpty()) return
        val btn = findViewById<Button>(R.id.searchBtn)
        // The tag set by the watcher is overwritten here, so this WEB_URL check decides between
        // URL and KEYWORD.
        if (Patterns.WEB_URL.matcher(realUrl.trim()).matches()) {
            btn.tag = SearchType.URL
        } else {
            btn.tag = SearchType.KEYWORD
        }
        buttonClick()
    }

    override fun showLoading() {
    }

    override fun showError(status: String, msg: String) {
        // A failed suggestion request clears the in-flight flag and hides the suggestion box, so
        // an empty list can again close the screen on touch.
        isGettingSearchSuggestion = false
        (findViewById<View>(R.id.baiduSearchBox) as LinearLayout).visibility = View.GONE
    }

    override fun showSuggestions(data: List<String>) {
        var text: String? = null
        // The label follows the engine template stored in settings, with unknown templates using
        // the same label as the default engine.
        text = when (SettingsManager.searchEngineUrl) {
            "https://m.baidu.com/s?from={key}&word={keyword}" -> {
                "百度搜索"
            }
            "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}" -> {
                "搜狗搜索"
            }
            "https://yz.m.sm.cn/s?from={key}&q={keyword}" -> {
                "神马搜索"
            }
            "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0" -> {
                "360搜索"
            }
            else -> {
                "百度搜索"
            }
        }
        (findViewById<View>(R.id.baiduSearch) as TextView).text = text

        // At most ten suggestions are shown. Example: 15 results show the first 10; 0 results hide
        // the box.
        val limit = 10
        if (data.size >= limit) {
            searchSuggestionAdapter?.addMoreDatas(data.subList(0, limit))
            ( findViewById<View>(R.id.baiduSearchBox)  as LinearLayout).visibility = View.VISIBLE
        } else if (data.isEmpty()) {
            (findViewById<View>(R.id.baiduSearchBox) as LinearLayout).visibility = View.GONE
        } else {
            searchSuggestionAdapter?.addMoreDatas(data)
            ( findViewById<View>(R.id.baiduSearchBox)  as LinearLayout).visibility = View.VISIBLE
        }
        isGettingSearchSuggestion = false
    }

    /**
     * Clears the old suggestions and marks a request as in flight.
     */
    override fun hideLoading() {
        searchSuggestionAdapter?.clear()
        isGettingSearchSuggestion = true
    }

    /**
     * Returns a search-results URL to the caller, then records the search and its analytics
     * events.
     */
    private fun toSearchKeyword(keyword: String) {
        var se = ""
        // The engine label for analytics comes from the activity's own field. A custom template
        // leaves it empty.
        when (searchEngineUrl) {
            "https://yz.m.sm.cn/s?from={key}&q={keyword}" -> {
                se = "神马"
            }
            "https://m.baidu.com/s?from={key}&word={keyword}" -> {
                se = "百度"
            }
            "https://wap.sogou.com/web/sl?keyword={keyword}&bid={key}" -> {
                se = "搜狗"
            }
            "http://m.so.com/s?q={keyword}&src=home&srcg={key}&nav=0" -> {
                se = "360"
            }
        }

        val intent = Intent()
        // The returned URL is built from the engine stored in settings, not from the field used
        // for the label.
        intent.putExtra("url", buildSearchUrl(keyword))
        intent.putExtra("updateSe", isSearchEngineChanged)
        setResult(RESULT_OK, intent)
        // finish() does not stop this method, so the database insert and the events below still
        // run after the result is set.
        toFinish()

        val session = DBManager.daoSession!!
        val searchBean = SearchBean()
        searchBean.keyword = keyword
        // The empty URL marks the row as a keyword search; the history click handler then searches
        // the keyword again.
        searchBean.url = ""
        searchBean.icon = ""
        searchBean.timestamp = System.currentTimeMillis()
        // Each row records the non-trace state, which decides which rows clearing and
        // deleteSearchHistory later affect.
        searchBean.setPrivacyMode(BrowserTabManager.isNonTraceModeEnabled())

        session.searchBeanDao.insert(searchBean)

        GAManager.Builder().setCategory("搜索-新").setAction("原生搜索").setLabel("($se)$keyword")
            .submit()

        GAManager.Builder().setCategory(getString(R.string.ga_category_search_keyword))
            .setAction(getString(R.string.ga_event_search_top_click)).setLabel("($keyword)").submit()

        GAManager.Builder().setCategory("搜索key点击次数").setAction("($keyword)")
            .setLabel(searchEngineUrl).submit()


    }

    /**
     * Stored as searchBtn's tag to remember how the current input should be handled when the user
     * submits it.
     */
    enum class SearchType {
        KEYWORD,
        URL,
        EMPTY
    }

    /**
     * Returns the page to open, normalized by the toUrl extension, and finishes the screen.
     */
    private fun toUrl(url: String) {
        val intent = Intent()
        intent.putExtra("url", url.toUrl())
        intent.putExtra("updateSe", isSearchEngineChanged)
        setResult(RESULT_OK, intent)
        toFinish()

        // Opening any page marks the search guide as shown. The hot-word click handler then sets
        // it back to false.
        if (!SettingsManager.isSearchGuideShown){
            SettingsManager.isSearchGuideShown = true
        }
        GAManager.Builder().setCategory(getString(R.string.ga_category_search_website))
            .setAction("($url)").submit()
    }

    override fun showHotWords(dataList: List<HotWordBean>) {
        // Only the first delivery fills the hot-word slots, so the words do not change while the
        // user is typing.
        if (!hotWordLoaded) {
            hotWordLoaded = true
            findViewById<RelativeLayout>(R.id.hotSearchWorldBox).visibility = View.VISIBLE
            refreshHotWord(dataList)
        }

    }

    override fun showError3(status: String, msg: String) {
        // The box is hidden on error only if the first hot-word slot was never filled, so words
        // already shown stay visible.
        var text1 = findViewById<TextView>(R.id.hotWord1).text.toString()
        if (text1.isEmpty()) {
            findViewById<RelativeLayout>(R.id.hotSearchWorldBox).visibility = View.GONE
        }
    }

    private fun refreshHotWord(dataList: List<HotWordBean>) {
        findViewById<View>(R.id.hotWorldBox).visibility = View.VISIBLE
        // At least four words are needed; with fewer the box is made visible but no slot is
        // filled.
        if (!dataList.isEmpty() && dataList.size >= 4) {
            // The list is shuffled in place, so each fill shows four different words drawn from
            // it.
            Collections.shuffle(dataList)
            val hotWords = listOf<TextView>(
                findViewById(R.id.hotWord1),
                findViewById(R.id.hotWord2),
                findViewById(R.id.hotWord3),
                findViewById(R.id.hotWord4)
            )

            for (index in hotWords.indices) {
                val view = hotWords[index]
                view.text = dataList[index].word
                view.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // The handler reads dataList at click time; it is the same shuffled list
                        // used to fill the text, so the URL matches the word shown.
                        val url: String = dataList[index].url
                        toUrl(url)
                        // Runs after toUrl has set the flag to true, so a hot-word click leaves
                        // isSearchGuideShown false.
                        SettingsManager.isSearchGuideShown = false
                        GAManager.Builder()
                            .setCategory("用户点击了热门搜索")
                            .setAction("(${dataList[index].url})")
                            .submit()
                    }

                })

            }
        }
    }

    /**
     * Scans all web history, ordered by browse count, and returns matches as BookmarkBean rows
     * carrying only a title and a URL, so they can be merged with real bookmarks.
     */
    private fun getHistory(historyBetweenCursor: String): List<BookmarkBean> {
        var matchHistoryBookmarks = mutableListOf<BookmarkBean>()
        val session = DBManager.daoSession!!
        val webHistoryBeanDao = session.webHistoryBeanDao
        val webHistoryQueryBuilder = webHistoryBeanDao.queryBuilder()
        //浏览记录列表根据浏览量降序排序
        val webHistoryBeans = webHistoryQueryBuilder.orderDesc(
            WebHistoryBeanDao.Properties.BrowseNum
        ).build().list()
        var filterWebHistoryBeans = mutableListOf<WebHistoryBean>()

        for (webHistoryBean in webHistoryBeans) {
            // A title that fails to decode is kept raw, so a bad escape sequence does not stop the
            // scan.
            var oTell = try {
                URLDecoder.decode(webHistoryBean.title, "utf-8")
            } catch (e: Exception) {
                val rawTitle = webHistoryBean.title
                e.printStackTrace()
                rawTitle
            }
            // URLs with fewer than two domain segments are skipped, so the segment lookup below
            // always has a second-to-last entry.
            if (webHistoryBean.url.getDomain().size < 2) {
                continue
            }

            //解码后的标题、原标题包含关键字，或域名主体以关键字开头
            if (oTell.contains(historyBetweenCursor)
                || webHistoryBean.title.contains(historyBetweenCursor)
                || webHistoryBean.url.getDomain().let { it[it.size - 2] }
                    .startsWith(historyBetweenCursor)
            ) {
                filterWebHistoryBeans.add(webHistoryBean)
            }
        }


        for (bookmarkBean in filterWebHistoryBeans) {
            var item = BookmarkBean()
            item.title = bookmarkBean.title
            item.url = bookmarkBean.url
            matchHistoryBookmarks.add(item)
        }
        return matchHistoryBookmarks
    }

    /**
     * Keeps the first occurrence of each title and URL pair, which preserves the browse-count
     * order. Every row is compared with all rows already kept.
     */
    private fun removeRepetHistory(historyBeans: List<WebHistoryBean>): List<WebHistoryBean> {
        var historyBeansRemove = ArrayList<WebHistoryBean>()
        try {

            for (mMAtchBookmark in historyBeans) {
                var isRep = historyBeansRemove.any { matchBookmark ->
                    matchBookmark.title == mMAtchBookmark.title &&
                        matchBookmark.url == mMAtchBookmark.url
                }
                if (isRep) {
                    logTagged("removeRepetHomeBookmark", "chongfu")
                    continue
                }
                historyBeansRemove.add(mMAtchBookmark)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return historyBeansRemove
    }

    /**
     * Loads every stored search in the current privacy scope, then deletes those whose keyword is
     * exactly equal to the given one in a single transaction.
     */
    private fun deleteSearchHistory(keyword: String) {
        val session = DBManager.daoSession!!
        val existItems: List<SearchBean>
        existItems = if (BrowserTabManager.isNonTraceModeEnabled()) {
            session.searchBeanDao.queryBuilder()
                .where(SearchBeanDao.Properties.PrivacyMode.eq(true)).build().list()
        } else {
            session.searchBeanDao.queryBuilder()
                .whereOr(
                    SearchBeanDao.Properties.PrivacyMode.isNull(),
                    SearchBeanDao.Properties.PrivacyMode.eq(BrowserTabManager.isNonTraceModeEnabled())
                ).build().list()
        }
        // The match is exact and case-sensitive, so "News" and "news" are separate records.
        session.searchBeanDao.deleteInTx(existItems.filter { it.keyword == keyword })
    }
}
