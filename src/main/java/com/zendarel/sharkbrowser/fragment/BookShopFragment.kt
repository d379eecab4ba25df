/*
 * Shows a bookstore web page inside BookShelfActivity, with a RecyclerView list of book links as a
 * second view. After the view is created, a delayed runnable sets up the WebView, registers the
 * "bookshop" JavaScript bridge, builds the list adapter and loads the shop page. Injected script
 * rewrites each book link so a tap calls WebListener.onClickBook. That call, any page navigation
 * to a Baidu search URL and any tap in the list all send a "url" extra back to the host activity
 * through setResult and then finish it. backClick moves back through the same rlWeb/shopList
 * visibility toggle that a list tap sets.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonSyntaxException
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookShelfActivity
import com.zendarel.sharkbrowser.adapter.BookShopAdapter
import com.zendarel.sharkbrowser.data.NovelParserData
import com.zendarel.sharkbrowser.data.WebAddBookShelfData
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookShopBean
import com.zendarel.sharkbrowser.db.bean.NovelBean
import com.zendarel.sharkbrowser.ext.loadJs
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.calsavik.base.GAManager
import com.calsavik.base.util.GsonHolder
import com.calsavik.ext.logTagged
import com.zendarel.sharkbrowser.db.DaoHelper
import java.net.URLDecoder

/**
 * 书城
 */
class BookShopFragment : Fragment() {
    private val TAG = BookShopFragment::class.java.simpleName
    private var mView: View? = null
    /**
     * Set in onAttach by casting the context, so attaching to any other activity throws
     * ClassCastException. It is cleared in onDetach, so the activity?. calls do nothing after
     * detach.
     */
    private var activity: BookShelfActivity? = null
    private var shopAdapter: BookShopAdapter? = null
    /**
     * Handed to the adapter in initDataView; loadData replaces it with a copy of the new list.
     */
    private var dataList = mutableListOf<BookShopBean>()
    private var mNovelJsList: List<NovelParserData>? = null
    /**
     * Last URL given to loadUrl; refresh reloads it.
     */
    private var url: String? = null
    /**
     * For every ".photo-bg" element, reads data-name and data-auth from its fieldset and joins
     * them with a space. It then sets the element's href to call bookshop.onClickBook with that
     * text, so name "A" and author "B" become onClickBook('A B').
     */
    private var shopWebPageJs = """var novelNodes = document.querySelectorAll(".photo-bg");
var novelDataArr = [];
Array.from(novelNodes).forEach(function(element,index,array) {
    var child = element.querySelector("fieldset")
    var keyword = child.getAttribute("data-name") + ' ' +child.getAttribute("data-auth")
    element.href = "javascript:bookshop.onClickBook('"+keyword+"')"
});"""

    companion object {
        fun newInstance(): BookShopFragment {
            return BookShopFragment()
        }

        const val SHOP_URL = "https://book.168play.cn/011318"
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as BookShelfActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated root is cached in mView, so a recreated view reuses the same WebView and
        // list instead of inflating new ones.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_bookshop, null)
        }
        //缓存的rootView需要判断是否已经被加过parent，
        //如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        val parent = mView!!.parent as? ViewGroup
        parent?.removeView(mView)
        return mView
    }

    override fun onDetach() {
        super.onDetach()
        activity = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Setup runs 600 ms later on the WebView's message queue, so settings, the bridge and the
        // adapter all exist before the first page loads.
        this.view?.findViewById<WebView>(R.id.webView)?.postDelayed(Runnable {
            initView()
            initDataView()
            loadUrl("https://book.168play.cn/011318")
        }, 600)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 刷新链接
     */
    fun refresh() {
        // Posted so the scroll, stop and reload run in that order on the WebView's thread.
        // stopLoading cancels any load in progress before the stored url is loaded again.
        view?.findViewById<WebView>(R.id.webView)?.post {
            view?.findViewById<WebView>(R.id.webView)?.scrollTo(0, 0)
            view?.findViewById<WebView>(R.id.webView)?.stopLoading()
            view?.findViewById<WebView>(R.id.webView)?.loadUrl(url)
        }
    }

    fun backClick() {
        // WebView history is tried first. With no history and the list hidden, the list is shown
        // again in place of the web container; otherwise the host activity closes.
        if (requireView().findViewById<WebView>(R.id.webView).canGoBack()) {
            requireView().findViewById<WebView>(R.id.webView).goBack()
        } else {
            if (!requireView().findViewById<WebView>(R.id.webView).canGoBack() && requireView().findViewById<RecyclerView>(R.id.shopList).visibility == View.GONE) {
                requireView().findViewById<RecyclerView>(R.id.shopList).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rlWeb).visibility = View.GONE
            } else {
                activity?.finish()
            }
        }
    }

    fun loadUrl(url: String) {
        // The URL is stored before loading, so refresh can repeat it even when the view is not
        // available yet.
        this.url = url
        view?.findViewById<WebView>(R.id.webView)?.loadUrl(url)
    }

    private fun initView() {
        requireView().findViewById<WebView>(R.id.webView)!!.apply {
            val settings: WebSettings = settings
            // 支持JS
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            settings.setSupportZoom(false) //不支持缩放
            // 缩放，默认支持，当webView默认支持设置为true时，控制缩放的控件就会显示在WebView屏幕上
            settings.builtInZoomControls = true
            // Lets page scripts open windows without a user gesture.
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

            settings.useWideViewPort = true //将图片调整到适合webView的大小

            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.domStorageEnabled = true
            settings.setDatabaseEnabled(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, HTTP resources inside HTTPS pages may still load under
                // the compatibility rules.
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            settings.userAgentString = SettingsManager.getUserAgent()
            //设置WebViewClient
            webViewClient = KingWC()
            webChromeClient = KingCC()
            // Exposes WebListener to page scripts as window.bookshop, the name that shopWebPageJs
            // calls.
            addJavascriptInterface(WebListener(), "bookshop")
            // WebView timers are paused and resumed process-wide, so this restarts JavaScript
            // timers stopped by any earlier pauseTimers call.
            resumeTimers()
        }
    }

    private fun initDataView() {
        // Needs the fragment to still be attached when the delayed setup runs, because of
        // activity!! and context!!.
        var layoutManager = LinearLayoutManager(activity!!)
        layoutManager.orientation = RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.shopList).layoutManager = layoutManager
        shopAdapter = BookShopAdapter(context!!, dataList)
        requireView().findViewById<RecyclerView>(R.id.shopList).adapter = shopAdapter
        shopAdapter?.setOnBookClickListener(object : BookShopAdapter.OnBookClickListener {
            override fun onBookClick(data: BookShopBean.NovelWeb) {
                // The chosen url goes back to the host activity as its result. The analytics event
                // and the visibility switch still run afterwards, because finish only schedules
                // the activity to close.
                val intent = Intent()
                intent.putExtra("url", data.url)
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
                GAManager.Builder().setCategory(getString(R.string.ga_category_bookshop))
                    .setAction(getString(R.string.ga_event_bookshop_click))
                    .setLabel("${data.text}\n${data.url}")
                    .submit()

                requireView().findViewById<RecyclerView>(R.id.shopList).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rlWeb).visibility = View.VISIBLE
            }
        })
    }

    fun loadData(dataList: List<BookShopBean>) {
        // Kept for the list's adapter, which is made once the page is set up (initDataView).
        this.dataList = dataList.toMutableList()
        // Clears the adapter, adds the new items and redraws the whole list.
        shopAdapter?.clear()
        shopAdapter?.addMoreDatas(dataList)
        shopAdapter?.notifyDataSetChanged()
    }

    /**
     * 监听书城的网页
     */
    private fun interceptNovelSearchPage(url: String?) {
        // Null URLs are ignored. Only URLs whose decoded form contains "baidu" and a word=
        // parameter are turned into a result for the host activity.
        if (url == null) return

        // A malformed percent escape makes decode throw IllegalArgumentException, and that URL is
        // left alone.
        val decodeUrl = try {
            URLDecoder.decode(url, "utf-8")
        } catch (e: IllegalArgumentException) {
            return
        }
        if (decodeUrl.contains("baidu")) {
            // 取出百度搜索链接中 word= 之后的关键词
            val wordIndex = decodeUrl.indexOf("word=")
            if (wordIndex < 0) return
            // The keyword is everything after the five characters of "word=", including any later
            // parameters. For example, "...word=abc&pn=2" yields "abc&pn=2".
            val keyword = decodeUrl.substring(wordIndex + 5)
            if (keyword.isEmpty()) return
            val intent = Intent()
            // Builds a Baidu search URL from the from-key in SettingsManager and the keyword. The
            // keyword is inserted as decoded text and is not encoded again.
            intent.putExtra(
                "url",
                "https://m.baidu.com/s?from={key}&word={keyword}"
                    .replace("{key}", SettingsManager.getBaiduKey())
                    .replace("{keyword}", keyword)
            )
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        }
    }

    private inner class WebListener {
        /**
         * 点击书
         */
        @JavascriptInterface
        fun onClickBook(name: String) {
            if (name.isNullOrEmpty()) return
            // Sends the same Baidu search as interceptNovelSearchPage, using the "name author"
            // text from the injected script.
            val intent = Intent()
            intent.putExtra(
                    "url",
                "https://m.baidu.com/s?from={key}&word={keyword}"
                    .replace("{key}", SettingsManager.getBaiduKey())
                    .replace("{keyword}", name)
            )
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        }

        @JavascriptInterface
        fun onAddBookShelf(result: String) {
            try {
                // Malformed JSON raises JsonSyntaxException, which the catch below swallows, so no
                // book is added.
                val data = GsonHolder.gson?.fromJson(result, WebAddBookShelfData::class.java) as WebAddBookShelfData
                val mNovelBean = NovelBean()
                mNovelBean.url = data.readUrl
                mNovelBean.allowdel = 1
                mNovelBean.logo = data.coverUrl
                mNovelBean.name = data.bookName
                mNovelBean.state = 1
                // A new shelf entry starts at page 0, and its current chapter is the read URL.
                mNovelBean.currentPageIndex = 0
                mNovelBean.currentReadChapterUrl = data.readUrl
                val daoSession = DBManager.daoSession!!
                val sortNumber = daoSession.novelBeanDao.count()
                // sortNumber is the number of rows already stored, so the new book sorts after
                // them; with three books it gets 3.
                mNovelBean.sortNumber = sortNumber.toInt()
                DaoHelper.insert(
                        daoSession.novelBeanDao,
                        mNovelBean)
                // The toast is posted from the bridge thread, and the shelf refresh is also forced
                // onto the UI thread through runOnUiThread.
                Handler().post {
                    context!!.showToast(R.string.addSuccess)
                    activity?.runOnUiThread(Runnable {
                        activity!!.refreshToFirstPage()
                    })
                }
            } catch (e: JsonSyntaxException) {
            }
        }
    }

    /**
     * 重写WebViewClient
     */
    private inner class KingWC : WebViewClient() {
        /**
         * 跳转到新页面执行
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            logTagged(TAG, "shouldOverrideUrlLoading url:" + url)
            // Both overloads log the URL, pass it to interceptNovelSearchPage and return false, so
            // the WebView still loads it. Navigation actually ends only when the host activity
            // finishes.
            interceptNovelSearchPage(url)
            return false
        }

        /**
         * Overload used for WebResourceRequest callbacks on newer Android versions.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            logTagged(TAG, "shouldOverrideUrlLoading url:" + request?.url?.toString())
            interceptNovelSearchPage(request?.url?.toString())
            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        /**
         * 加载完执行
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            view?.apply {
                // The link rewrite is lost whenever a new page loads, so the script is injected
                // again after every finished page.
                loadJs(this, shopWebPageJs)
            }
            logTagged(TAG, "onPageFinished")
        }

    }

    private inner class KingCC : WebChromeClient() {
        /**
         * 监听页面加载进度
         */
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // In night mode, adds a style element with id nightModel only if one is not already
            // there. It forces a dark background and grey text on every element, except that one
            // listed host gets a transparent background instead.
            if (BrowserHelper.isNightMode()) {
                loadJs(view!!, "var sytleStr='*{background-color:#212121 !important;color:#a6a6a6 !important;}';var styleNight=document.getElementById('nightModel');var host=document.domain;var nightWhiteStr='h5.m.taobao.com';var num=nightWhiteStr.indexOf(host);if(num>=0){sytleStr='*{background-color:rgba(255,255,255,0.0) !important;color:#a6a6a6 !important;}';}if(!styleNight){var style = document.createElement('style');style.setAttribute(\"id\", \"nightModel\"); style.innerHTML = sytleStr; document.head.appendChild(style)}")

            }
            if (view != null) {
                // The title often arrives before onPageFinished, so the book links are rewritten
                // earlier as well.
                loadJs(view!!, shopWebPageJs)
            }
        }
    }
}
