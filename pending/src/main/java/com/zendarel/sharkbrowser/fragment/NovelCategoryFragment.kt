/*
 * Shows a novel's chapter catalog that an off-screen WebView parses from a web page, and lets the
 * reader jump between chapters. requestCatalogByUrl reads a JSON config holding the catalog URL
 * and three script strings, loads the URL and starts an 8-second error timer. When the page
 * finishes, CatalogWebViewClient runs the scripts, and setCatelogData turns the chapter JSON into
 * adapter rows and clears that timer. curChapterPosition and isCatalogReverse are shared by
 * notifyDataSetChanged, the order toggle and the two chapter-stepping methods, so every index
 * refers to the list in its current display order.
 */
package com.zendarel.sharkbrowser.fragment

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.CatalogVerticalListAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.ext.LogUtils
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.netAvailable
import kotlinx.android.synthetic.main.fragment_novel_category.*
import online.bugfly.novelwebparser.data.CatelogData
import org.json.JSONObject
import java.lang.reflect.Type

/**
 * 网页小说目录
 */
class NovelCategoryFragment : Fragment(), View.OnClickListener {
    /**
     * The layout is inflated once and kept here, so a later onCreateView returns the same view
     * with its list and state intact.
     */
    private var rootView: View? = null
    private var catalogAdapter: CatalogVerticalListAdapter? = null  //目录列表
    private var catalogWebView: WebView? = null
    private var isLoadDataSuccess = false   //json数据是否全部加载完毕
    private var isCatalogReverse = false    //目录正反序开关
    private var categoryListener: CategoryListener? = null  //点击监听
    /**
     * Set true once a load starts, so later requestCatalogByUrl calls skip loading; retry reloads
     * without checking it.
     */
    private var isLoadCatalog = false  //是否已开始加载目录
    /**
     * Index of the current chapter in the adapter list as currently displayed; onClick remaps it
     * when the order flips.
     */
    private var curChapterPosition = 0
    private var catalogDataList: MutableList<CatelogData> = mutableListOf()    //目录数据集合
    /**
     * Each highlighted chapter title is appended here, and duplicates are kept.
     */
    private var catalogCacheList: MutableList<String> = mutableListOf()  //记录加载过的章节
    private var curChapterName = ""
    private var catalogUrl = ""
    /**
     * Scripts read from the request JSON and run in onPageFinished; optString leaves them "" when
     * a key is missing.
     */
    private var chapterJs = ""
    private var bookNameJs = ""
    private var bookStateJs = ""
    /**
     * Carries the pending loadError timeouts posted by requestCatalogByUrl and retry.
     */
    private val handler: Handler = Handler()

    companion object {
        fun newInstance(): NovelCategoryFragment {
            return NovelCategoryFragment()
        }
    }

    /**
     * A view that still has a parent cannot be returned again, so the cached root is detached
     * first.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater!!.inflate(R.layout.fragment_novel_category, null)
        }
        val parent: ViewParent? = rootView!!.parent
        if (parent is ViewGroup) {
            parent.removeView(rootView)
        }
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val linearLayoutManager = LinearLayoutManager(context)
        catalogList.layoutManager = linearLayoutManager
        catalogAdapter = CatalogVerticalListAdapter(context, catalogDataList)
        catalogList.adapter = catalogAdapter
        catalogList.isScrollbarFadingEnabled

        initView()
    }

    /**
     * The WebView is created only once, with JavaScript on because the catalog is read by injected
     * scripts, network images blocked and a fixed desktop user agent; an item tap notifies the
     * listener and then highlights that chapter.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initView() {
        invertedOrder.setOnClickListener(this)
        retry.setOnClickListener(this)
        if (catalogWebView == null) {
            catalogWebView = WebView(context)
            catalogWebView!!.settings.javaScriptEnabled = true
            catalogWebView!!.settings.domStorageEnabled = true
            //不开启图片
            catalogWebView!!.settings.blockNetworkImage = true
            //设置webView的UA字符串
            catalogWebView!!.settings.userAgentString = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36"
            catalogWebView?.webChromeClient = CatalogWebChromeClient()
            catalogWebView!!.webViewClient = CatalogWebViewClient(this)
        }
        val linearLayoutManager = LinearLayoutManager(activity)
        catalogList.layoutManager = linearLayoutManager
        catalogAdapter = CatalogVerticalListAdapter(activity, catalogDataList)
        catalogList.adapter = catalogAdapter
        catalogAdapter!!.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<CatelogData> {
            override fun onItemClick(position: Int, data: CatelogData) {
                categoryListener?.onItemClick(data)
                notifyDataSetChanged(data.chapterName)
            }

            override fun onItemLongClick(position: Int, data: CatelogData) {
            }

        })

        //快速滑动
        rvbSlider.setRecyclerView(catalogList)
    }

    /**
     * 设置目录返回数据
     */
    @Synchronized
    @SuppressLint("SetTextI18n")
    private fun setCatelogData(jsonDataStr: String) {
        // Gson needs the TypeToken to build a list of CatelogData rather than untyped maps from
        // the JSON array returned by the chapter script.
        categoryBox?.visibility = View.VISIBLE
        val type: Type = object : TypeToken<MutableList<CatelogData>>() {}.type
        val catelogData = GsonHolder.gson?.fromJson<Any>(jsonDataStr, type) as MutableList<CatelogData>
        catalogDataList = catelogData
        catalogAdapter?.clearData()
        catalogAdapter?.addData(catalogDataList)
        // Only a non-empty list cancels the timeout and hides loading; an empty array leaves the
        // timer running, so loadError still appears after 8 seconds. removeMessages(0) matches the
        // runnables from postDelayed, because posted messages have what 0. Example: 120 rows gives
        // "共120章".
        if (catalogAdapter != null && catalogAdapter!!.getDataList().size > 0) {
            handler.removeMessages(0)
            totalChapter?.text = "共" + catalogAdapter!!.getDataList().size + "章"
            catalogCacheList.add(curChapterName)
            if (curChapterName.isNotEmpty()) {
                notifyDataSetChanged(curChapterName)
            }
            loadingBox?.visibility = View.GONE
            updateLoadingState(false)
        }
    }

    /**
     * 通过目录链接获取Url数据
     */
    fun requestCatalogByUrl(jsonData: String, title: String, isSupport: Boolean) {
        // Skips the request when a load has already started, or when the data is empty or the
        // literal "null"; the title is stored so setCatelogData can highlight it once rows arrive.
        if (!isLoadCatalog && jsonData.isNotEmpty() && jsonData != "null") {
            LogUtils.log(this, "requestCatalogByUrl", "jsonData:$jsonData")
            try {
                curChapterName = title
                val resultJson = JSONObject(jsonData)
                catalogUrl = resultJson.optString("url")
                chapterJs = resultJson.optString("chapterFunStr")
                bookNameJs = resultJson.optString("nameFunStr")
                bookStateJs = resultJson.optString("completeFunStr")

                isLoadCatalog = true
                catalogWebView?.loadUrl(catalogUrl)
                // Every call posts its own timeout, and loadError runs unless setCatelogData
                // removes it first.
                handler.postDelayed({
                    loadError()
                }, 8000)
            } catch (e: Exception) {
                // Malformed JSON shows the "not supported" hint instead of a loading state.
                updateLoadingState(true)
            }
        }

        // Runs whether or not a load was started above, so an unsupported page always ends on the
        // hint.
        if (!isSupport) {
            updateLoadingState(true)
        }
    }

    /**
     * 加载失败
     */
    private fun loadError() {
        // The network hint is added only when an activity exists and reports no connection; an
        // analytics event carries the catalog URL as its action.
        loadingErrorBox?.visibility = View.VISIBLE
        loadingBox?.visibility = View.GONE
        if (activity != null && !activity.netAvailable()) {
            errorNetwork?.visibility = View.VISIBLE
        }
        SharkApp.instance.getTracker()?.run {
            val eventValue = "网页小说目录解析"
            send(com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(eventValue).setAction(catalogUrl).build())
        }
    }

    /**
     * true shows the "not supported" hint with retry hidden; false is the success path and hides
     * both the error and loading boxes.
     */
    private fun updateLoadingState(isHintOrFinish: Boolean) {
        if (isHintOrFinish) {
            loadingErrorBox.visibility = View.VISIBLE
            retry.visibility = View.GONE
            loadingBox.visibility = View.GONE
            ivHint.setImageDrawable(resources.getDrawable(R.drawable.icon_catelog_book2x))
            tvHint.text = "暂不支持目录解析"
        } else {
            loadingErrorBox?.visibility = View.GONE
            loadingBox?.visibility = View.GONE
        }
    }

    /**
     * 滚动到指定章节，
     * 并记录当前章节位置
     */
    fun notifyDataSetChanged(title: String) {
        // An empty title empties the whole list, not just the selection.
        if (title.isEmpty()) {
            catalogAdapter?.clearData()
            catalogAdapter?.notifyDataSetChanged()
            return
        }

        //设置当前阅读章节为选中状态
        catalogAdapter?.run {
            catalogCacheList.add(title)
            setCurrentChapter(title)
            // Matches by substring in either direction and takes the first hit; a title "Chapter
            // 12" would match an earlier entry "Chapter 1" because the title contains it.
            val data = getDataList().firstOrNull { it.chapterName.contains(title) || title.contains(it.chapterName) }
            data?.let {
                curChapterPosition = catalogAdapter!!.getDataList().indexOf(it)
                catalogList?.scrollToPosition(curChapterPosition)
            }
        }
    }

    /**
     * 获取上一章节
     */
    fun getNextChapter(): CatelogData? {
        // Moves one entry toward the start of the original order: with 10 chapters and the current
        // one at original index 5, normal order returns position 4. Reversed, the current one sits
        // at position 4 and this returns position 5, which also holds original index 4.
        val nextChapter = if (isCatalogReverse) {
            curChapterPosition + 1
        } else {
            curChapterPosition - 1
        }

        // Returns null past either end, or when there is no adapter.
        if (nextChapter >= 0 && nextChapter < (catalogAdapter?.getDataList()?.size ?: 0)) {
            return catalogAdapter?.getDataList()?.get(nextChapter)
        }

        return null
    }

    /**
     * 获取下一章节
     */
    fun getPreviousChapter(): CatelogData? {
        // Moves the opposite way, so the same example returns original index 6 in either order.
        val prevChapter = if (isCatalogReverse) {
            curChapterPosition - 1
        } else {
            curChapterPosition + 1
        }
        catalogAdapter?.getDataList()?.size

        if (prevChapter < 0 || prevChapter >= (catalogAdapter?.getDataList()?.size ?: 0)) {
            return null
        }

        return catalogAdapter?.getDataList()?.get(prevChapter)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // Reverses the adapter list in place and mirrors the position: size 10 and position 2
            // become 7, so the chapter-stepping methods keep pointing at the same chapter.
            R.id.invertedOrder -> {
                catalogAdapter?.let {
                    it.getDataList().reverse()
                    curChapterPosition = it.getDataList().size - 1 - curChapterPosition
                    it.notifyDataSetChanged()
                    catalogList.scrollToPosition(0)
                    isCatalogReverse = !isCatalogReverse
                }
                if (isCatalogReverse) {
                    invertedOrder.text = resources.getString(R.string.ascOrder)
                } else {
                    invertedOrder.text = resources.getString(R.string.descOrder)
                }
            }
            // Reloads the stored URL and arms a fresh 8-second timeout, regardless of
            // isLoadCatalog.
            R.id.retry -> {
                isLoadDataSuccess = false
                loadingErrorBox.visibility = View.GONE
                loadingBox.visibility = View.VISIBLE
                catalogWebView?.loadUrl(catalogUrl)
                handler.postDelayed({
                    loadError()
                }, 8000)
            }
        }
    }

    fun setCategoryListener(categoryListener: CategoryListener) {
        this.categoryListener = categoryListener
    }

    override fun onDestroy() {
        // Removing pending callbacks stops a queued loadError from touching views after
        // destruction; the WebView is then stopped, destroyed and dropped.
        handler.removeCallbacksAndMessages(null)
        catalogWebView?.stopLoading()
        catalogWebView?.destroy()
        catalogWebView = null
        super.onDestroy()
    }

    /**
     * Alerts are confirmed at once so page scripts don't wait on a dialog; the file chooser is
     * claimed as handled without ever calling its callback.
     */
    class CatalogWebChromeClient : WebChromeClient() {

        //重写alert()方法
        override fun onJsAlert(
            webView: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            //结果返回
            result.confirm()
            return true
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams
        ): Boolean {
            return true
        }
    }

    /**
     * Holds the fragment so that it can read its scripts and listener and pass results back into
     * it.
     */
    class CatalogWebViewClient(private val fragment: NovelCategoryFragment) : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // A blank page has no catalog, so no scripts run on it.
            if (url == "about:blank") {
                return
            }
            // 执行解析脚本，获取目录、书名和连载状态
            view?.evaluateJavascript(fragment.chapterJs) { result ->
                if (result != null && result.isNotEmpty() && result != "null") {
                    fragment.setCatelogData(result)
                }
            }
            // The book name is passed on as that JSON text, so a string result keeps its
            // surrounding quotes.
            view?.evaluateJavascript(fragment.bookNameJs) { result ->
                if (result != null) {
                    fragment.categoryListener?.onGetBookName(result)
                }
            }
            // The state script runs, but its result is discarded.
            view?.evaluateJavascript(fragment.bookStateJs, null)
        }
    }

    /**
     * Implemented by the host to receive the parsed book name and tapped chapters.
     */
    interface CategoryListener {
        fun onGetBookName(bookName: String)

        fun onItemClick(data: CatelogData)
    }
}
