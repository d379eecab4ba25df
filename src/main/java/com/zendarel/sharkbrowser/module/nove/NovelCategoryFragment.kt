/*
 * Shows a novel's chapter catalog in a scrolling list, fills it from one of several catalog
 * parsers and tells the host which chapter the reader picks. A parse is started by one of the
 * parse methods, which also posts an 8-second error timeout. Parser callbacks are moved to the UI
 * thread, where they fill the adapter and cancel that timeout. The current chapter is tracked as
 * an adapter index, mCurChapterPosition, which is found again by chapter name after each load.
 * That index is mirrored when the list is reversed, and next and previous chapter lookups go
 * through it.
 */
package com.zendarel.sharkbrowser.module.nove

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.CatalogVerticalListAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.data.NovelParse
import com.zendarel.sharkbrowser.module.novelreader.CatalogCallback
import com.zendarel.sharkbrowser.module.novelreader.CategoryParse
import com.zendarel.sharkbrowser.module.novelreader.CategoryParseEngine
import com.zendarel.sharkbrowser.module.novelreader.CategoryParseListener
import com.zendarel.sharkbrowser.module.novelreader.NovelWebViewCatalogParser
import com.calsavik.base.GAManager
import com.calsavik.ext.ContextUtils
import kotlinx.android.synthetic.main.fragment_novel_category.*
import online.bugfly.novelwebparser.data.CatelogData
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.uiThread
import java.net.URL

class NovelCategoryFragment : Fragment(), View.OnClickListener, CategoryParseListener, CatalogCallback {

    /**
     * Lets the host show the catalog's title and open a chapter chosen from the list.
     */
    interface CategoryListener {
        fun onTitleChanged(title: String)
        fun onChapterSelected(data: CatelogData)
    }

    //目录是否为倒序
    private var mIsCatalogReverse: Boolean = false
    //是否已经抓取到目录
    private var mIsLoadDataSucuess = false
    /**
     * Holds the active parser, which may be a CategoryParseEngine or a NovelWebViewCatalogParser;
     * paging and retry only act on the first kind.
     */
    private var mCategoryParseEngine: CategoryParse? = null
    private var mCategoryListener: CategoryListener? = null
    /**
     * Runs at the end of onViewCreated, so the host can call methods that touch the views.
     */
    private var mOnViewCreatedListener: (() -> Unit)? = null
    private var mParseCallback: (() -> Unit)? = null
    private var mCatalogAdapter: CatalogVerticalListAdapter? = null
    private var mCatalogCacheList = mutableListOf<String>()
    private var mCatalogDataList = mutableListOf<CatelogData>()
    /**
     * Carries the 8-second loadError timeouts that each parse start posts.
     */
    private var mHandler = Handler()
    /**
     * This is an index into the adapter's current order, so it has to be mirrored whenever the
     * list is reversed.
     */
    private var mCurChapterPosition = 0
    private var mCateLogUrl = ""
    private var mCurChapterName = ""


    private var mView: View? = null

    companion object {
        fun newInstance() = NovelCategoryFragment()
    }

    private fun initView() {
        invertedOrder.setOnClickListener(this)
        retry.setOnClickListener(this)

        //adapter
        val rvProvinceManager = LinearLayoutManager(activity!!)
        catalogList.layoutManager = rvProvinceManager
        mCatalogAdapter = CatalogVerticalListAdapter(activity!!, mCatalogDataList)
        catalogList.adapter = mCatalogAdapter

        mCatalogAdapter!!.setOnItemClick(object : CommonRecyclerAdapter.OnItemClick<CatelogData> {
            override fun onItemClick(i: Int, data: CatelogData) {
                // The pick is ignored if the chapter's URL does not contain the host of the
                // current chapter. The list is then re-highlighted and scrolled by the picked
                // name.
                if (data.chapterUrl.isNotEmpty()) {
                    val curChapter = mCatalogAdapter?.mDatas?.get(mCurChapterPosition)
                    if (curChapter != null) {
                        // only follow chapters on the same host as the current one
                        val host = runCatching { URL(curChapter.chapterUrl).host }.getOrNull()
                        if (host != null && !data.chapterUrl.contains(host)) return
                        mCategoryListener?.onChapterSelected(data)
                        notifyDataSetChanged(data.chapterName)
                    }
                }
            }
        })
        rvbSlider.setRecyclerView(catalogList)
    }

    private fun initEvent() {
        catalogList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                catalogList.run {
                    val linearLayoutManager = layoutManager
                    linearLayoutManager?.let { manager ->
                        val view = manager.getChildAt(manager.childCount - 1) ?: return@let
                        val bottom = view.bottom
                        val bottomThirdPartyApp = recyclerView.bottom - recyclerView.paddingBottom
                        val position = manager.getPosition(view)
                        if (bottom == bottomThirdPartyApp && position == manager.itemCount - 1) {
                            loadNextPageCatgory()
                        }
                    }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is cached and reused; it is first detached from any previous parent so
        // it can be added again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_novel_category, null)
        }
        (mView!!.parent as? ViewGroup)?.removeView(mView)

        return mView
    }

    /**
     * Shows the error box and also reports the catalog URL as an analytics event. When the device
     * is offline, a network hint is shown as well.
     */
    private fun loadError() {
        loadingErrorBox?.visibility = View.VISIBLE
        loadingBox?.visibility = View.GONE
        activity?.run {
            if (!ContextUtils.netAvailable(requireActivity())) {
                errorNetwork?.visibility = View.VISIBLE
            }
        }
        GAManager.Builder()
                .setCategory("网页小说目录解析")
                .setAction(mCateLogUrl)
                .submit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only CategoryParseEngine can load more pages; a WebView parser is not asked for more pages.
     */
    private fun loadNextPageCatgory() {
        with(mCategoryParseEngine) {
            if (this is CategoryParseEngine) {
                loadNextPage()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.invertedOrder -> {
                mCatalogAdapter?.run {
                    mDatas.reverse()
                    // The position is mirrored so it keeps pointing at the same chapter: with 10
                    // items, index 2 becomes 7.
                    if (mCurChapterPosition in mDatas.indices) mCurChapterPosition = mDatas.size - 1 - mCurChapterPosition
                    notifyDataSetChanged()
                    catalogList.scrollToPosition(0)
                    mIsCatalogReverse = !mIsCatalogReverse
                }
                if (mIsCatalogReverse) {
                    invertedOrder.text = resources.getString(R.string.ascOrder)
                } else {
                    invertedOrder.text = resources.getString(R.string.descOrder)
                }
            }
            R.id.retry -> {
                // A new timeout is posted. Only a CategoryParseEngine is restarted, with a plain
                // parse of the saved URL, so a rule-based or WebView parse gets the timeout but no
                // new parse.
                mIsLoadDataSucuess = false
                loadingErrorBox.visibility = View.GONE
                loadingBox.visibility = View.VISIBLE
                mHandler.postDelayed({ loadError() }, 8000)
                // The parse that timed out is dropped and the catalog is read again.
                (mCategoryParseEngine as? CategoryParseEngine)?.let {
                    it.release()
                    mCategoryParseEngine = CategoryParseEngine(this).apply { parse(mCateLogUrl) }
                }
            }
        }
    }

    /**
     * 获取目录采集的章节数据
     */
    fun getChapterlist(): MutableList<CatelogData>? = mCatalogAdapter?.mDatas

    /**
     * Returns null when the index falls outside the adapter's data, for example before any catalog
     * has loaded.
     */
    fun getCurChapter(): CatelogData? {
        return if (mCurChapterPosition >= 0 && mCurChapterPosition <= (mCatalogAdapter?.datas?.size
                        ?: 0) - 1) mCatalogAdapter?.datas?.get(mCurChapterPosition)
        else null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rvProvinceManager = LinearLayoutManager(context!!)
        catalogList.layoutManager = rvProvinceManager
        mCatalogAdapter = CatalogVerticalListAdapter(context!!, mCatalogDataList)
        catalogList.adapter = mCatalogAdapter

        // initView sets a fresh layout manager and adapter on the list again, so the adapter that
        // stays in use is the one it creates.
        initView()
        initEvent()
        mOnViewCreatedListener?.invoke()
    }

    /**
     * The last item's URL is returned only for single-page catalogs. For paged catalogs, or before
     * a CategoryParseEngine exists, it returns an empty string.
     */
    fun getLatestChapter(): String {
        if (mCategoryParseEngine is CategoryParseEngine && !(mCategoryParseEngine as CategoryParseEngine).isMultPage()) {
            return mCatalogAdapter?.datas?.lastOrNull()?.chapterUrl ?: ""
        }

        return ""
    }

    fun getNextChapter(): CatelogData? {
        // In reversed order the next chapter sits one index earlier: with 10 reversed items and
        // position 7, the next chapter is at index 6.
        val nextChapterIndex = if (mIsCatalogReverse) mCurChapterPosition - 1 else mCurChapterPosition + 1

        return if (nextChapterIndex in 0..(mCatalogAdapter?.datas?.size ?: 0) - 1)
            mCatalogAdapter?.datas?.get(nextChapterIndex)
        else null
    }

    fun getPreviousChapter(): CatelogData? {
        val previousChapterIndex = if (mIsCatalogReverse) mCurChapterPosition + 1 else mCurChapterPosition - 1

        return if (previousChapterIndex in 0..(mCatalogAdapter?.datas?.size ?: 0) - 1)
            mCatalogAdapter?.datas?.get(previousChapterIndex)
        else null
    }

    /**
     * The new data is added first and then checked for size, so an empty load leaves the loading
     * box and the timeout in place. If data is present, removeMessages(0) clears the pending
     * timeout, because posted runnables are messages with what 0 on this handler.
     */
    private fun loadCateory(datas: MutableList<CatelogData>) {
        categoryBox?.visibility = View.VISIBLE
        mCatalogAdapter?.run {
            setTextColor()
        }

        mCatalogAdapter?.addNewDatas(datas)
        mCatalogAdapter?.run {
            if (this.datas.size > 0) {
                mHandler.removeMessages(0)
                notifyDataSetChanged(mCurChapterName)
                loadingBox?.visibility = View.GONE
                nonSupportCatelogParse(false)

                totalChapter?.text = "最新章节:" + this.datas.last().chapterName
            }
        }
    }

    fun parseCatelogByJoup(categoryUrl: String?) {
        // Only the first call with a non-empty URL starts a parse; later calls are ignored once a
        // URL is saved or an engine exists.
        if (mCategoryParseEngine == null && categoryUrl != null && mCateLogUrl.isEmpty() && categoryUrl.isNotEmpty()) {
            mCateLogUrl = categoryUrl
            mHandler.postDelayed({ loadError() }, 8000)

            mCategoryParseEngine = CategoryParseEngine(this)
            (mCategoryParseEngine as? CategoryParseEngine)?.parse(categoryUrl)
        }
    }

    fun setCurChapterName(title: String) {
        mCurChapterName = title
    }

    /**
     * Takes a callback and does not create a view; the callback runs at the end of onViewCreated.
     */
    fun onCreateView(listener: () -> Unit) {
        mOnViewCreatedListener = listener
    }

    fun onParseUnSupport(callback: () -> Unit) {
        mParseCallback = callback
    }

    /**
     * Parsers may call this off the main thread, so the view changes are posted to the UI thread.
     */
    override fun unSupport() {
        activity?.runOnUiThread {
            nonSupportCatelogParse(true)
        }
    }

    fun setCategoryListener(listener: CategoryListener) {
        mCategoryListener = listener
    }

    private fun nonSupportCatelogParse(unSupport: Boolean) {
        // The retry button is hidden here, because retrying cannot help when parsing is not
        // supported. The host is told through mParseCallback.
        if (unSupport) {
            loadingErrorBox.visibility = View.VISIBLE
            retry.visibility = View.GONE
            loadingBox.visibility = View.GONE

            ivHint.setImageDrawable(resources.getDrawable(R.drawable.icon_catelog_book2x))
            tvHint.text = "暂不支持目录解析"

            mParseCallback?.invoke()
        } else {
            loadingErrorBox?.visibility = View.GONE
            loadingBox?.visibility = View.GONE
        }
    }

    /**
     * Unlike the URL-only overload, this one has no guard, so each call replaces the engine and
     * posts another timeout.
     */
    fun parseCatelogByJoup(novelParseReg: NovelParse, catelogUrl: String?) {
        if (catelogUrl != null) {
            mCateLogUrl = catelogUrl
            mHandler.postDelayed({ loadError() }, 8000)

            mCategoryParseEngine = CategoryParseEngine(novelParseReg, this)
            (mCategoryParseEngine as? CategoryParseEngine)?.parseByRule(catelogUrl)
        }
    }

    fun notifyDataSetChanged(title: String) {
        // With an empty title, the list is only redrawn and no chapter is located.
        if (title.isEmpty()) {
            mCatalogAdapter?.setTextColor()
            mCatalogAdapter?.notifyDataSetChanged()
        } else {
            mCatalogAdapter?.apply {
                // The search runs on a background thread over a copy of the list. mCurChapterPosition
                // is written and the scroll is made back on the UI thread.
                val snapshot = datas.toList()
                // checkCatalog receives the title on the UI thread before the background search
                // starts.
                checkCatalog(title)
                this@NovelCategoryFragment.doAsync {
                    mCatalogCacheList.add(title)

                    // An item named exactly as the title wins; else a match is accepted if either
                    // name contains the other, and the first such item in list order wins.
                    val catalogData = snapshot.find { it.chapterName == title }
                            ?: snapshot.find { it.chapterName.contains(title) || title.contains(it.chapterName) }

                    catalogData?.run {
                        uiThread {
                            // The match is looked up again in the live list, because the list may
                            // have been reversed or extended while the search ran.
                            val index = mCatalogAdapter!!.datas.indexOf(this)

                            if (index >= 0) {
                                mCurChapterPosition = index
                                catalogList?.scrollToPosition(index)
                            }
                        }
                    }
                }
            }
        }
    }

    fun parseCatelogByWebView(context: Context, jsonData: String, title: String, isSupport: Boolean) {
        mHandler.postDelayed({ loadError() }, 8000)

        // The WebView parser reports back through the CatalogCallback methods below.
        mCategoryParseEngine = NovelWebViewCatalogParser(context, this)
        (mCategoryParseEngine as? NovelWebViewCatalogParser)?.requestCatalog(jsonData, title, isSupport)
    }

    override fun parseSuccess(chapterList: MutableList<CatelogData>, multPage: Boolean) {
        context?.runOnUiThread {
            // All of this runs on the UI thread because parsers can call back from other threads.
            mCatalogAdapter?.setIsMultPage(multPage)
            loadCateory(chapterList)

            if (multPage) {
                // A paged catalog gets a loading footer; it stays until addCategoryList receives
                // an empty page.
                mCatalogAdapter?.setFooterView(View.inflate(this@NovelCategoryFragment.context, R.layout.item_catalog_list_loading, null))
            } else if (mCatalogAdapter?.footerView != null) {
                mCatalogAdapter?.removeFooterView()
            }

            // Double quotes are stripped from the parser's name before it is passed on as the
            // title.
            mCategoryParseEngine?.getName()?.replace("\"", "")?.let {
                mCategoryListener?.onTitleChanged(it)
            }
            if (chapterList.isNotEmpty()) notifyDataSetChanged(mCurChapterName)
        }
    }

    /**
     * Both overloads treat the catalog as single-page; the complete flag is not used.
     */
    override fun onCatalogLoaded(catalogs: List<CatelogData>) = parseSuccess(catalogs.toMutableList(), false)

    override fun onCatalogLoaded(catalogs: List<CatelogData>, complete: Boolean) = parseSuccess(catalogs.toMutableList(), false)

    override fun onCatalogError() = unSupport()

    /**
     * The footer is removed before new chapters are appended and added back afterwards. An empty
     * page leaves it off, which ends the paging indicator.
     */
    override fun addCategoryList(chapterList: MutableList<CatelogData>) {
        context?.runOnUiThread {
            if (mCatalogAdapter?.footerView != null) {
                mCatalogAdapter?.removeFooterView()
            }

            if (chapterList.isEmpty()) return@runOnUiThread

            mCatalogAdapter?.addMoreDatas(chapterList)
            mCatalogAdapter?.setFooterView(View.inflate(this@NovelCategoryFragment.context, R.layout.item_catalog_list_loading, null))
        }
    }
}
