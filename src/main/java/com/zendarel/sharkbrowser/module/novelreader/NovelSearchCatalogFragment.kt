/*
 * Shows a novel found by search: a header filled from the SearchNovelData, plus a chapter catalog
 * that a CategoryParseEngine parses from the novel's page. The engine reports back through this
 * class's CategoryParseListener methods (parseSuccess, addCategoryList, unSupport) and through a
 * CategoryParseCallBack for abstract, cover and type. Each of these posts its view work to the UI
 * thread. A 10-second Handler timeout shows the footer's error state unless a success or failure
 * clears it first. Scrolling to the end of a multi-page catalog asks the engine for the next page,
 * and the sort button reverses the list. Catalogs over 100 chapters also get a popup, added
 * straight to the WindowManager, that jumps to a 100-chapter block.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.umeng.analytics.MobclickAgent
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.NovelParserData
import com.zendarel.sharkbrowser.data.SearchNovelData
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.screenHeight
import com.zendarel.sharkbrowser.ext.translateYAnim
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.widget.GlideRoundTransform
import com.calsavik.base.GAManager

import online.bugfly.novelwebparser.data.CatelogData

import org.jetbrains.anko.runOnUiThread
import com.calsavik.ext.logTagged

class NovelSearchCatalogFragment(novelParseData: SearchNovelData, searchTitle: String) : BaseFragment(), CategoryParseListener {
    private val tag = NovelSearchCatalogFragment::class.java.simpleName
    private val novelData: SearchNovelData = novelParseData
    private val title: String = searchTitle
    /**
     * Set by parseSuccess; while true, the scroll listener requests further pages and the loading
     * footer stays attached.
     */
    private var multPage: Boolean = false
    /**
     * Flipped by the sort button; it decides how addCategoryList merges new pages, how rows are
     * numbered and which position a block jump targets.
     */
    private var sortReversed: Boolean = false
    /**
     * Limits unSupport to a single retry with the original href.
     */
    private var alreadyTried: Boolean = false
    /**
     * Guards the parser's cover callback so it cannot replace a cover already loaded;
     * setNovelCover sets it only for http URLs.
     */
    private var coverSet: Boolean = false
    /**
     * Starts as the search href and may be rewritten to the desktop host in startCatelogParse; the
     * footer retry parses this value again.
     */
    private var catelogUrl = novelData.href
    /**
     * Created on the thread that builds the fragment; its only task is the delayed showLoadError
     * posted by parseNovelCatelog.
     */
    private var timeOutHandler: Handler = Handler()
    private var catelogAdapter: CatelogAdapter? = null
    /**
     * Shared footer showing either a loading box or an error box; showLoadError flips it to the
     * error box and the retry link flips it back before parsing again.
     */
    private val loadingFootView: View by lazy {
        val footView = View.inflate(context, R.layout.layout_catalog_list_loading_footview, null)
        val loadingView = footView.findViewById<LinearLayout>(R.id.loadingBox);
        val loadingErrorView = footView.findViewById<LinearLayout>(R.id.loadingErrorBox);
        footView.findViewById<TextView>(R.id.chapteLoadRetry).setOnClickListener {
            loadingView.visibility = View.VISIBLE
            loadingErrorView.visibility = View.GONE
            parseNovelCatelog(this.catelogUrl)
        }
        footView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        footView
    }
    /**
     * Lets onDestroyView check the popup without the lazy delegate building it just for that
     * check.
     */
    private var menuPopupCreated = false
    /**
     * Built on first access with the adapter's chapter count at that moment, so its block rows
     * reflect only the chapters loaded by then.
     */
    private val menuPopup: ViewGroup by lazy {
        menuPopupCreated = true
        initChapterSelector(catelogAdapter?.mDatas?.size ?: 0)
    }
    private val windowManager: WindowManager by lazy {
        activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }
    private val mobileHostPrefix = "//m."
    private val pcHostPrefix = "//www."

    private val catelogParser: CategoryParseEngine by lazy { CategoryParseEngine(this) }

    override fun setLayoutId(): Int = R.layout.fragment_search_novel_catlog


    /**
     * Must run before parsing starts, because every listener callback adds its chapters to
     * catelogAdapter.
     */
    private fun initNovelCatlotList() {
        catelogAdapter = CatelogAdapter(mutableListOf())
        catelogAdapter?.setFooterView(loadingFootView)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.snc_novel_catlog_list)
        recyclerView.adapter = catelogAdapter
    }

    /**
     * Only switches the footer's two boxes; rows already loaded stay in place.
     */
    private fun showLoadError() {
        val loadingView = loadingFootView.findViewById<LinearLayout>(R.id.loadingBox)
        loadingView.visibility = View.GONE

        val loadingErrorView = loadingFootView.findViewById<LinearLayout>(R.id.loadingErrorBox)
        loadingErrorView.visibility = View.VISIBLE
    }

    private fun startCatelogParse() {
        // Switch a mobile host to the desktop host before parsing
        if (catelogUrl.contains(mobileHostPrefix)) {
            val pcUrl = catelogUrl.replace(mobileHostPrefix, pcHostPrefix)
            catelogUrl = pcUrl
        }
        catelogParser.setParseCallBack(object : CategoryParseCallBack() {
            override fun getNovelAbstract(novelAbstract: String) {
                val abstractView = requireView().findViewById<TextView>(R.id.snc_novel_abstract)
                // Keeps the search abstract unless it is empty or shorter than 25 characters; e.g.
                // a 10-character abstract is replaced, a 40-character one is kept.
                if (abstractView.text.isEmpty() || (abstractView.text.isNotEmpty() && abstractView.text.length < 25)) {
                    context?.runOnUiThread {
                        requireView().findViewById<TextView>(R.id.snc_novel_abstract).text = novelAbstract
                    }
                }
            }

            override fun getNovelCover(cover: String) {

                context?.runOnUiThread() {
                    // The flag is checked on the UI thread, so a cover loaded by initFragment
                    // (which set coverSet) is never overwritten.
                    if (coverSet.not()) {
                        coverSet = true
                        setNovelCover(cover)
                    }
                }
            }

            override fun getNovelType(type: String) {
                context?.runOnUiThread {
                    view?.findViewById<TextView>(R.id.snc_novel_type)?.text = type
                }
            }
        })
        parseNovelCatelog(catelogUrl)
    }

    /**
     * Order matters: listeners first, then header from search data, then the list adapter, and
     * only then the parse that feeds it.
     */
    override fun initFragment() {
        initEvent()
        requireView().findViewById<TextView>(R.id.snc_novel_name).text = title
        requireView().findViewById<TextView>(R.id.snc_novel_author).text = novelData.author
        // Default type label, replaced if the parser reports a type.
        requireView().findViewById<TextView>(R.id.snc_novel_type).text = "类型：其他"
        requireView().findViewById<TextView>(R.id.snc_novel_source).text = "来源：${novelData.source}"
        requireView().findViewById<TextView>(R.id.snc_novel_abstract).text = novelData.abstract
        setNovelCover(novelData.cover)
        initNovelCatlotList()
        startCatelogParse()
    }

    override fun onDestroyView() {
        catelogParser.release()
        // The popup lives in the WindowManager, not the fragment's view tree, so it has to be
        // removed by hand or it outlives the view.
        if (menuPopupCreated && menuPopup.parent != null) windowManager.removeView(menuPopup)
        super.onDestroyView()
    }


    /**
     * Removes an already-attached popup first, since WindowManager.addView throws for a view that
     * is already added.
     */
    fun showChapterSelector() {
        if (menuPopup.parent != null) windowManager.removeView(menuPopup)
        val loc = IntArray(2)
        requireView().findViewById<TextView>(R.id.snc_novel_group).getLocationOnScreen(loc)
        val param = menuPopup.findViewById<ScrollView>(R.id.popup_chapter_selector)
        // Offsets the popup's list from the group label's screen position: left by a quarter of
        // the label width plus 4 px, up by twice its height plus 6 px.
        param.x = loc[0].toFloat() - requireView().findViewById<TextView>(R.id.snc_novel_group).width / 4 - 4
        param.y = loc[1].toFloat() - requireView().findViewById<TextView>(R.id.snc_novel_group).height * 2 - 6
        param.requestLayout();param.invalidate()
        // Posted so the animation gets the list's measured height, which is only known after
        // layout.
        param.post { param.translateYAnim(0f, param.height.toFloat(), 350) }
        val h = context!!.screenHeight
        // The window spans full width and the screen height and is translucent; tapping its empty
        // area closes it through the root click listener set in initChapterSelector.
        val layoutParamsType = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                h,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                0,
                PixelFormat.TRANSLUCENT
        )
        layoutParamsType.gravity = Gravity.LEFT
        windowManager.addView(menuPopup, layoutParamsType)
    }

    private fun setNovelCover(url: String) {
        // Only URLs starting with "http" are loaded; anything else leaves the current image and
        // coverSet untouched.
        if (url.isNotEmpty() && url.startsWith("http")) {
            logTagged("setNovelCover", "url:${url}")
            coverSet = true
            // Rounded corners via GlideRoundTransform with 6, and the bundled fiction icon shown
            // both while loading and on error.
            val options = RequestOptions().transform(GlideRoundTransform(context!!, 6))
                    .error(R.drawable.icon_fiction_cover)
                    .placeholder(R.drawable.icon_fiction_cover)
            context?.let {
                Glide
                        .with(it)
                        .load(url)
                        .apply(options).into(requireView().findViewById(R.id.snc_novel_over))
            }
        }
    }

    /**
     * Called by the engine when it cannot parse the page.
     */
    override fun unSupport() {
        logTagged(tag, "catelog parse unsupport")
        // Retries once with the untouched href, but only when it contains the mobile prefix, i.e.
        // when startCatelogParse swapped it to the desktop host. The retry adds no new timeout, so
        // the one posted earlier still runs.
        if (alreadyTried.not() && novelData.href.isNotEmpty() && novelData.href.contains(mobileHostPrefix)) {
            alreadyTried = true
            catelogParser.parse(novelData.href)
        } else {
            activity?.runOnUiThread {
                // removeMessages(0) also drops the pending timeout runnable, because runnables
                // posted to a Handler carry what 0.
                timeOutHandler.removeMessages(0)
                showLoadError()
            }
        }
    }


    /**
     * Each call, including footer retries, posts its own 10-second timeout; earlier ones still
     * pending are not removed here.
     */
    private fun parseNovelCatelog(sourceUrl: String) {
        catelogParser.parse(sourceUrl)
        timeOutHandler.postDelayed({ showLoadError() }, 10000)
    }

    /**
     * Pages after the first arrive here. In reversed mode the page is reversed and given to
     * addNewDatas; otherwise it goes to addMoreDatas.
     */
    override fun addCategoryList(chapterList: MutableList<CatelogData>) {
        logTagged(tag, "addCategoryList")
        activity?.runOnUiThread {
            try {
                if (sortReversed) {
                    catelogAdapter?.addNewDatas(chapterList.reversed())
                } else {
                    catelogAdapter?.addMoreDatas(chapterList)
                }
            } catch (e: Exception) {
                // Adapter errors are reported to analytics instead of crashing the UI thread.
                MobclickAgent.reportError(SharkApp.instance, "NovelSearchCatalogFragment\naddCategoryList\n" + e.message)//bug反馈
            }
        }
    }

    /**
     * First page of results: it cancels the timeout, records whether more pages exist, and loads
     * the list into the adapter through addNewDatas.
     */
    override fun parseSuccess(chapterList: MutableList<CatelogData>, multPage: Boolean) {
        logTagged(tag, "parseSuccess size:${chapterList.size}")
        timeOutHandler.removeMessages(0)//移除解析超时Message
        this.multPage = multPage
        activity?.runOnUiThread {
            catelogAdapter?.addNewDatas(chapterList)
            // The block selector only appears past 100 chapters, matching the row numbering
            // threshold in the adapter.
            if (chapterList.size > 100) {
                requireView().findViewById<TextView>(R.id.snc_novel_group).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.snc_novel_group_indicator).visibility = View.VISIBLE
            }
            // Sorting is enabled only once data exists to reverse.
            requireView().findViewById<TextView>(R.id.snc_novel_sort).isEnabled = true
            if (multPage) {
                // The footer may have been removed by an earlier single-page result, so it is
                // re-added only if missing.
                if (catelogAdapter?.footerView == null) {
                    catelogAdapter?.setFooterView(loadingFootView)
                }
            } else {
                catelogAdapter?.removeFooterView()
            }
        }

        GAManager.Builder()
                .setCategory("小说推荐列表-新")
                .setAction("小说推荐目录显示")
                .setLabel("${novelData.title}+${novelData.href}")
                .submit()

    }


    /**
     * Inner class so rows can read sortReversed, novelData and the host activity.
     */
    inner class CatelogAdapter(data: MutableList<CatelogData>) : CommonRecyclerAdapter<CatelogData>(context!!, data) {
        override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = mInflater!!.inflate(R.layout.item_search_novel_catelog, parent, false)
            return Holder(view)
        }

        override fun onBind(holder: RecyclerView.ViewHolder?, realPosition: Int, item: CatelogData) {

            holder?.itemView?.let { it ->
                it.findViewById<TextView>(R.id.snc_item_chapterName).text = item.chapterName
                val dataCount = mDatas.size
                // Row numbers appear only past 100 items. With 250 items, position 0 reads 第1 条
                // normally and 第250 条 when reversed.
                if (dataCount > 100) {
                    val snc_item_nume = it.findViewById<TextView>(R.id.snc_item_num)
                    if (sortReversed) {
                        snc_item_nume.text = "第${dataCount - realPosition} 条"
                    } else {
                        snc_item_nume.text = "第${realPosition + 1} 条"
                    }
                }
                // Opens the chapter in the active tab's reader in JSONP mode, then hands it the
                // catalog href.
                it.setOnClickListener {
                    val activity = getActivity()
                    var novelReadFragment: NovelReaderFragment? = null
                    if (activity is BrowserActivity) {
                        val tabManager = activity.mTabManager
                        if (tabManager != null) {
                            novelReadFragment = tabManager.getActiveTab()?.getKingWeb()?.novelReadManager?.showReaderNovelFragment(false, item.chapterUrl, NovelParserData(""), null, ParseType.JSONP)

                        }
                    }
                    novelReadFragment?.setCatalogUrl(novelData.href)
                    GAManager.Builder()
                            .setCategory("推荐内容列表-新")
                            .setAction("小说推荐目录点击")
                            .submit()
                }
            }

        }
    }


    private fun initEvent() {
        // The label is set from the state before the flip. The current list is then copied in
        // reverse, the adapter cleared and refilled, which renumbers every row.
        requireView().findViewById<TextView>(R.id.snc_novel_sort).setOnClickListener {
            catelogAdapter?.let {
                if (sortReversed) {
                    requireView().findViewById<TextView>(R.id.snc_novel_sort).text = "倒序"
                } else {
                    requireView().findViewById<TextView>(R.id.snc_novel_sort).text = "正序"
                }
                sortReversed = !sortReversed
                val mDatas = it.mDatas.reversed()
                it.clear()
                it.addNewDatas(mDatas)
            }
            GAManager.Builder()
                    .setCategory("推荐内容列表-新")
                    .setAction("小说推荐目录点击倒叙")
                    .setLabel("小说目录的倒叙按钮点击次数")
                    .submit()
        }
        requireView().findViewById<ImageView>(R.id.snc_back).setOnClickListener {
            removeFragmentFromActivity()
            GAManager.Builder()
                    .setCategory("推荐内容列表-新")
                    .setAction("小说推荐目录点击返回按钮")
                    .setLabel("返回按钮的点击次数")
                    .submit()
        }
        requireView().findViewById<TextView>(R.id.snc_to_original_page).setOnClickListener {
            removeFragmentFromActivity()
            (activity as? BrowserActivity)?.mSharkBrowser?.loadUrl(novelData.href)
            GAManager.Builder()
                    .setCategory("推荐内容列表-新")
                    .setAction("小说推荐目录点击去网页按钮")
                    .setLabel("去网页按钮的点击次数")
                    .submit()
        }
        requireView().findViewById<TextView>(R.id.snc_novel_group).setOnClickListener {
            showChapterSelector()
            GAManager.Builder()
                    .setCategory("推荐内容列表-新")
                    .setAction("小说推荐目录点击条数按钮")
                    .setLabel("条数按钮的点击次数")
                    .submit()
        }
        requireView().findViewById<ImageView>(R.id.snc_novel_group_indicator).setOnClickListener {
            showChapterSelector()
            GAManager.Builder()
                    .setCategory("推荐内容列表-新")
                    .setAction("小说推荐目录点击条数按钮")
                    .setLabel("条数按钮的点击次数")
                    .submit()
        }
        requireView().findViewById<RecyclerView>(R.id.snc_novel_catlog_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                //有更多页,滑动时处理
                if (multPage.not()) return
                val layoutManager = recyclerView.layoutManager ?: return
                val lastItemPosition = (layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                // Fires only while scrolling down with the last adapter item (the footer, if
                // present) fully visible, so each such scroll event can call loadNextPage again.
                if (dy > 0) {
                    if (lastItemPosition == layoutManager.itemCount - 1) {
                        catelogParser.loadNextPage()
                    }
                }
            }
        })
    }


    /**
     * Builds the block popup. The block count is the chapter count divided by 100, rounded up: 250
     * chapters give 3 blocks (1-100, 101-200, 201-250), and 0 chapters give no rows.
     */
    private fun initChapterSelector(chapterNum: Int): ViewGroup {
        val chapterSelectorView = activity!!.layoutInflater.inflate(R.layout.popup_chapter_selector, null) as ViewGroup
        val s = if ((chapterNum % 100) > 0) chapterNum / 100 + 1 else chapterNum / 100
        val h = 28f.dpToPx
        // Each row is given 28dp, and the scroll area is capped at 8 rows' height.
        val dataH = if (s > 8) {
            h * 8
        } else {
            h * s
        }
        val chapterSelector = chapterSelectorView.findViewById<LinearLayout>(R.id.chapterSelector)
        val popView = chapterSelectorView.findViewById<ScrollView>(R.id.popup_chapter_selector)
        popView.layoutParams.height = dataH
        chapterSelectorView.setOnClickListener {
            windowManager.removeView(chapterSelectorView)
        }
        for (i in 0 until s) {
            val textView = TextView(context)
            val text = "第${i * 100 + 1}-" +
                    (if (i != s - 1) {
                        "${(i + 1) * 100}条"
                    } else {
                        // The last block ends at the real chapter count rather than a multiple of
                        // 100.
                        chapterNum.toString()
                    })
            textView.text = text
            textView.textSize = 12f
            textView.setTextColor(ContextCompat.getColorStateList(context!!, R.color.black))
            val param = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            param.topMargin = 7f.dpToPx
            param.bottomMargin = 7f.dpToPx
            textView.layoutParams = param
            chapterSelector.addView(textView)
            val lineView = View(context);
            lineView.background = ContextCompat.getDrawable(context!!, R.color.divideLineBgColor)
            lineView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5f.dpToPx)
            chapterSelector.addView(lineView)
            textView.setOnClickListener {
                requireView().findViewById<TextView>(R.id.snc_novel_group).text = text
                windowManager.removeView(chapterSelectorView)
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.snc_novel_catlog_list)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisiblePos: Int = layoutManager.findFirstVisibleItemPosition()
                val lastVisiblePos: Int = layoutManager.findLastVisibleItemPosition()
                val diff = lastVisiblePos - firstVisiblePos
                val count = catelogAdapter?.mDatas?.size ?: 0
                // Converts a block to a 1-based start position. With 250 chapters reversed, block
                // 0 gives max(250-100, 0)+1 = 151; unreversed, block 2 gives 201.
                val target = if (sortReversed) Math.max(count - (i + 1) * 100, 0) + 1 else i * 100 + 1
                // When jumping forward, scrollToPosition only brings the target onto the bottom
                // row, so the visible span (diff) is added to push the block start near the top.
                // With rows 0-10 showing and target 201, it scrolls to 209.
                if (target > firstVisiblePos) {
                    requireView().findViewById<RecyclerView>(R.id.snc_novel_catlog_list).scrollToPosition(target + diff - 2)
                } else {
                    requireView().findViewById<RecyclerView>(R.id.snc_novel_catlog_list).scrollToPosition(Math.max(target - 1, 0))
                }
            }
        }
        // Posted so the rows added above are laid out before the popup is first shown.
        chapterSelector.post {
            chapterSelector.requestLayout()
            chapterSelector.invalidate()
        }
        return chapterSelectorView
    }

}
