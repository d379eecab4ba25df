/*
 * Shows one news category as a paged list and serves as the view for NewsPresenter through the
 * NewsContract.View callbacks (getNewsStart, then getNewsSuccess, getNewsCache or getNewsFail).
 * Paging state, which covers the start and load-more indexes, the key pair, the cached count and
 * the last refresh time, is kept per category in SettingsManager and mirrored in fields. It is
 * read back before each fetch and written after each success. Loading is gated by lazyLoad, which
 * runs from onResume, onViewCreated and setUserVisibleHint but only acts once the view exists and
 * the page is visible. A header area above the list plays a loading animation during a fetch and
 * then shows a short tip.
 */
package com.zendarel.sharkbrowser.fragment

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.NewsWebActivity
import com.zendarel.sharkbrowser.adapter.NewsAdapter
import com.zendarel.sharkbrowser.adapter.NewsRecyclerAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.NewsRetBean
import com.zendarel.sharkbrowser.db.bean.SeenNewsBean
import com.zendarel.sharkbrowser.event.UrlViewEvent
import com.zendarel.sharkbrowser.ext.toUrl
import com.zendarel.sharkbrowser.ext.toggleAnim
import com.zendarel.sharkbrowser.fragment.base.BaseTabFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.presenter.NewsContract
import com.zendarel.sharkbrowser.presenter.NewsPresenter
import com.zendarel.sharkbrowser.widget.NestedRefreshLayout
import com.zendarel.sharkbrowser.widget.RecyclerViewEmptySupport
import com.calsavik.base.util.RxBus
import com.calsavik.ext.ContextUtils
import com.zendarel.sharkbrowser.db.DaoHelper

/**
 * Hosts the list for the category in categoryName, which must be non-null before any loading path
 * runs, since most methods dereference it with !!.
 */
class TabNewsFragment : BaseTabFragment(), NewsContract.View {
    override fun windowPause() {

    }

    /**
     * Last successful network response; getNewsCache compares against its first title.
     */
    private var newsRetBean: NewsRetBean? = null
    private var newsAdapter: NewsAdapter? = null
    private var presenter: NewsPresenter? = null
    /**
     * The response's realCount, persisted per category and reset to 0 by clearData.
     */
    private var cacheNum = 0
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Set by getNewsStart and cleared by getNewsSuccess and getNewsFail; while true, refreshNews
     * returns early and load-more requests are ignored.
     */
    private var isLoading = false
    /**
     * Both this flag and isViewCreaded must be true before lazyLoad does anything.
     */
    var isVisible2User = false
    var isViewCreaded = false
    var isSuccess = false
    private var oneNum = 1
    /**
     * Set by the presenter through showFullScreen.
     */
    private var isPullOnLoad = false
    private var isFullScreen = false
    /**
     * True after a load-more gesture, false again once refreshNews runs.
     */
    private var isTabFirst = false
    /**
     * Defaults are replaced in onCreate or newInstance from SettingsManager, and later by the
     * server's fullinterval. For example, 60 * 60 * 1000 = 3,600,000 ms.
     */
    private var allRefreshTime = 60 * 60 * 1000  //60分钟刷新一次列表
    /**
     * The default 20 * 60 * 1000 = 1,200,000 ms; it is replaced the same way by the server's
     * interval.
     */
    private var autoRefreshTime = 20 * 60 * 1000  //20分钟的自动刷新间隔
    /**
     * Opaque token from the last response, stored per category.
     */
    private var passback = ""

    private var rootView: View? = null
    /**
     *
     * 获取的类型名称
     */
    var categoryName: String? = null

    /**
     * Replaced by each response's list; the adapter is built with the initial empty instance.
     */
    private var newsList: MutableList<NewsRetBean.NewsListBean> = ArrayList()
    private var startIndex: Int = -1
    /**
     * Starts at 2, rises by one per load-more success and is persisted.
     */
    private var loadMoreIndex: Int = 2
    /**
     * A value below 2 routes a success to the prepend branch, and each such success increments it.
     * So 1 handles the first result, then 2 sends later results to the append branch.
     */
    private var pullIndex: Int = 1
    private var pageSize: Int = 20
    /**
     * getNewsCache only applies cached data while this is 1.
     */
    private var currentIndex: Int = 1
    private var requestCount: Int = 1
    /**
     * startKey and newKey come from the persisted "endKey,newkey" string at index 0 and index 1.
     */
    private var startKey: String = ""
    private var newKey: String = ""
    private val screenFragment = HomeScreenFragment.newInstance()

    /**
     * Resets the persisted paging state and its mirrored fields to their defaults. It leaves the
     * last refresh time untouched, so elapsed-time checks made afterwards still see the old
     * timestamp.
     */
    private fun clearData() {
        SettingsManager.setCacheNum(categoryName!!, 0)
        SettingsManager.setLoadMoreIndex(categoryName!!, 2)
        SettingsManager.setStartIndex(categoryName!!, -1)
        SettingsManager.setKeys(categoryName!!, "")
        SettingsManager.setPassback(categoryName!!, "")
        startIndex = -1
        loadMoreIndex = 2
        pullIndex = 1
        pageSize = 20
        currentIndex = 1
        requestCount = 1
        startKey = ""
        newKey = ""
        cacheNum = 0
    }

    /**
     * 第一次检测到有数据，自动隐藏掉头部动画
     */
    private fun hideFirstAnimaTitleView() {
        // Waits 1000 ms, then runs toggleAnim on the header with false flags. When that animator
        // ends, removeAllImgView hides the three header frames.
        view?.findViewById<RelativeLayout>(R.id.tabTopView)?.let {

            Handler().postDelayed({
                toggleAnim(
                    it,
                    false,
                    false,
                    object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            removeAllImgView()
                        }

                        override fun onAnimationCancel(animation: Animator) {

                        }

                        override fun onAnimationRepeat(animation: Animator) {

                        }

                        override fun onAnimationStart(animation: Animator) {

                        }
                    })
            }, 1000)
        }
    }

    /**
     * 页面可见且视图已创建时加载新闻：
     * 超过全量刷新间隔且有网络时重新加载；
     * 距上次刷新的时间不在自动刷新间隔与全量刷新间隔之间时，有缓存则显示缓存，没有则重新加载；
     * 否则以非首次加载的方式刷新
     */
    private fun lazyLoad() {

        // The elapsed time since the last refresh for this category picks the path.
        if (isVisible2User && isViewCreaded) {
            val time = System.currentTimeMillis() - SettingsManager.getLastRefreshTime(
                categoryName!!
            )

            // With network, once the full interval has passed, this path can clear paging state
            // inside refreshNews.
            if (time >= allRefreshTime && ContextUtils.netAvailable(activity!!)) {
                refreshNews()
            }else {
                // Elapsed time is below the auto interval, or at least the full interval; the
                // latter means there is no network here. Example with 20 and 60 minutes: 5 min
                // gives the cache path, 30 min gives refreshNews(false), and 70 min offline gives
                // the cache path.
                if (autoRefreshTime > (System.currentTimeMillis() - SettingsManager.getLastRefreshTime(
                        categoryName!!
                    )) || (allRefreshTime - 1) < (System.currentTimeMillis() - SettingsManager.getLastRefreshTime(
                        categoryName!!
                    ))
                ) {
                    // Without a cache it falls back to refreshNews, which shows a "no new data"
                    // tip when offline.
                    if (SettingsManager.getNewsCache(categoryName!!) == null) {
                        refreshNews()
                    } else {
                        getNewsCache(SettingsManager.getNewsCache(categoryName!!)!!)
                        hideFirstAnimaTitleView()
                    }
                } else {
                    refreshNews(false)
                }
            }

        }
    }

    private fun showTopImgHeader() {
        // Acts only while the animation frame is GONE, so a header that is already animating is
        // not restarted. showTopImgHeaderOther skips this check.
        view?.findViewById<FrameLayout>(R.id.tabFlAnima)?.let {
            if (it.visibility == View.GONE) {
                view?.findViewById<RelativeLayout>(R.id.tabTopView)?.let {
                    // The no-argument Handler posts to the current thread's looper, so the swap of
                    // frames runs after the current message.
                    Handler().post {
                        view?.findViewById<FrameLayout>(R.id.tabFlSuccess)?.visibility = View.GONE
                        view?.findViewById<FrameLayout>(R.id.tabFlAnima)?.visibility = View.VISIBLE
                        toggleAnim(it, true)
                    }
                }
            }
        }

    }

    /**
     * Presenter callback at fetch start; the header is shown only for the prepend branch
     * (pullIndex < 2) once the adapter and list view exist.
     */
    override fun getNewsStart() {
        isLoading = true
        if (newsAdapter != null && pullIndex < 2 && view?.findViewById<RecyclerViewEmptySupport>(R.id.commonList) != null) {
            showTopImgHeader()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the system recreates the fragment, the field set by newInstance is lost and only
        // the arguments Bundle survives, so the name and its intervals are restored from there.
        if (categoryName == null) {
            categoryName = arguments?.getString("categoryName")
            categoryName?.let {
                allRefreshTime = SettingsManager.getAllRefreshTime(it)
                autoRefreshTime = SettingsManager.getAutoRefreshTime(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is reused across view recreations. It is detached from any previous
        // parent first, because a view with a parent cannot be added to another.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab_list, null)
        }
        rootView!!.let {
            val parent = it.parent
            if (parent is ViewGroup) {
                parent.removeView(rootView)
            }
        }
        return rootView
    }

    override fun onResume() {

        // Loading is attempted before super.onResume.
        lazyLoad()
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The empty view stays visible until cached or fetched data arrives.
        if (SettingsManager.getNewsCache(categoryName!!) == null) {
            view.findViewById<LinearLayout>(R.id.emptyView).visibility = View.VISIBLE
        }
        linearLayoutManager = LinearLayoutManager(context!!)
        presenter = NewsPresenter(this)

        Glide.with(SharkApp.instance).load(R.drawable.news_loading)
            .into(view.findViewById<ImageView>(R.id.tabIvAnima))

        // Pull-to-refresh is disabled on both refresh layouts; only load-more at the bottom stays
        // active.
        view.findViewById<NestedRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        view.findViewById<RecyclerViewEmptySupport>(R.id.commonList).layoutManager =
            linearLayoutManager
        view.findViewById<SmartRefreshLayout>(R.id.refrashLayout).isNestedScrollingEnabled = false
        view.findViewById<SmartRefreshLayout>(R.id.refrashLayout).setEnableRefresh(false)
        // The adapter is created with newsList, which is empty at this point.
        newsAdapter = NewsAdapter(context!!, newsList)
        (view.findViewById<RecyclerViewEmptySupport>(R.id.commonList).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        // Change animations are disabled so that the notifyItemChanged calls after a click redraw
        // a row without a cross-fade.
        view.findViewById<RecyclerViewEmptySupport>(R.id.commonList).adapter = newsAdapter
        view.findViewById<SmartRefreshLayout>(R.id.refrashLayout).let {
            it.setOnLoadMoreListener(object : com.scwang.smart.refresh.layout.listener.OnLoadMoreListener {
                override fun onLoadMore(refreshLayout: com.scwang.smart.refresh.layout.api.RefreshLayout) {
                    // postDelayed with 0 defers the work to a later message on the layout's
                    // thread.
                    refreshLayout.layout.postDelayed({
                        if (!isLoading) {
                            isTabFirst = true
                            // Persisted keys are split on a comma. After clearData the stored
                            // value is empty, so "".split(",") gives [""], and index 1 throws. The
                            // catch then keeps the previous newKey, while loadMoreIndex, cacheNum
                            // and startKey are already updated.
                            try {
                                loadMoreIndex =
                                    SettingsManager.getLoadMoreIndex(categoryName!!)
                                cacheNum = SettingsManager.getCacheNum(categoryName!!)
                                startKey =
                                    SettingsManager.getKeys(categoryName!!).split(",")[0]
                                newKey = SettingsManager.getKeys(categoryName!!).split(",")[1]

                            } catch (e: Exception) {
                            }
                            // A fetch is started only after the full interval has elapsed;
                            // otherwise the load-more indicator is simply closed.
                            if (System.currentTimeMillis() - SettingsManager.getLastRefreshTime(
                                    categoryName!!
                                ) >= allRefreshTime
                            ) {
                                refreshNews()
                            } else {
                                refreshLayout.finishLoadMore()
                            }
                        }
                    }, 0)
                }
            })

        }
        newsAdapter?.setOnItemClickListener(object :
            NewsRecyclerAdapter.OnItemClickListener<NewsRetBean.NewsListBean> {
            override fun onItemClick(position: Int, data: NewsRetBean.NewsListBean) {
                // Both branches recolor the title to mark the item read and open NewsWebActivity
                // with the converted url. Each then calls notifyItemChanged after 500 ms so the
                // row repaints in the new color.
                if (!isPullOnLoad) {
                    val bundle = Bundle()
                    data.titleColor = Color.parseColor("#40343842")
                    bundle.putString(
                        "url",
                        data.originalUrl.toUrl(true)
                    )

                    val ctx: Context = activity!!
                    val intent = Intent(ctx, NewsWebActivity::class.java)
                    intent.putExtras(bundle)
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    if (ctx !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    ctx.startActivity(intent)
                    Handler().postDelayed({
                        newsAdapter?.notifyItemChanged(position)
                    }, 500)
                } else {
                    val bundle = Bundle()
                    data.titleColor = Color.parseColor("#40343842")
                    bundle.putString(
                        "url",
                        data.originalUrl.toUrl(true)
                    )
                    val ctx: Context = activity!!
                    val intent = Intent(ctx, NewsWebActivity::class.java)
                    intent.putExtras(bundle)
                    if (ctx !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    ctx.startActivity(intent)
                    Handler().postDelayed({
                        newsAdapter?.notifyItemChanged(position)
                    }, 500)
                }
                // Each click also stores the title and raw url as a SeenNewsBean; the !! throws if
                // DBManager has no session.
                val daoSession = DBManager.daoSession
                val historyNews = SeenNewsBean()
                historyNews.title = data.title
                historyNews.url = data.originalUrl
                DaoHelper.save(daoSession!!.seenNewsBeanDao, historyNews)
            }

            override fun onItemLongClick(position: Int, data: NewsRetBean.NewsListBean) {
                // The !! throws when no holder is laid out at that position. Otherwise the url and
                // row view are broadcast as a UrlViewEvent on RxBus.
                val viewHolder =
                    view.findViewById<RecyclerViewEmptySupport>(R.id.commonList)
                        .findViewHolderForLayoutPosition(position)!!
                RxBus.post(UrlViewEvent(data.originalUrl.toUrl(true), viewHolder.itemView))
            }
        })
        // Set only after the adapter and listeners exist, so lazyLoad never runs against a
        // half-built view.
        isViewCreaded = true
        lazyLoad()
    }

    /**
     * The pager reports visibility here; becoming visible triggers a load attempt.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisible2User = isVisibleToUser
        if (isVisibleToUser) {

            lazyLoad()

        }
    }

    fun notifyData() {
        // The full-list refresh is skipped when newsList is empty.
        newsAdapter?.let {
            if (newsList.size > 0) {
                it.notifyDataSetChanged()
            }
        }
    }

    fun removeAllImgView() {
        view?.findViewById<FrameLayout>(R.id.tabFlSuccess)?.visibility = View.GONE
        view?.findViewById<FrameLayout>(R.id.tabFlAnima)?.visibility = View.GONE
        view?.findViewById<FrameLayout>(R.id.rlShowNewsRemind)?.visibility = View.GONE
    }

    /*
     * 滚动式回到第一个
     * */
    fun scrollToTop() {
        // stopScroll comes first so an ongoing fling cannot override the jump to position 0.
        val rv = view!!.findViewById(R.id.commonList) as RecyclerViewEmptySupport
        rv.stopScroll()
        linearLayoutManager?.scrollToPositionWithOffset(0, 0)
        // After the next layout pass, item 0 is offset by the list height minus its own height.
        // For example, a 1000 px list and a 200 px first item put the item's top at 800 px.
        rv.post {
            val firstView = linearLayoutManager?.findViewByPosition(0)
            if (firstView != null) {

                linearLayoutManager?.let {
                    it.scrollToPositionWithOffset(0,
                        view!!.findViewById<RecyclerViewEmptySupport>(R.id.commonList)
                            .measuredHeight - firstView.measuredHeight
                    )
                }

            }
        }
    }

    fun showTopImgHeaderOther() {
        view?.findViewById<RelativeLayout>(R.id.tabTopView)?.let {
            Handler().post {
                view?.findViewById<FrameLayout>(R.id.tabFlSuccess)?.visibility = View.GONE
                view?.findViewById<FrameLayout>(R.id.tabFlAnima)?.visibility = View.VISIBLE
                toggleAnim(it, true)
            }
        }
    }

    /**
     * Clears paging state when the full interval has passed with network. It then stops if a fetch
     * is running, or if there is no network and no cache. Otherwise it reloads startIndex, the
     * keys and cacheNum from SettingsManager.
     */
    fun refreshNews(isOnceLoad: Boolean = true) {
        if (System.currentTimeMillis() - SettingsManager.getLastRefreshTime(
                categoryName!!
            ) >= allRefreshTime && ContextUtils.netAvailable(activity!!)
        ) {
            clearData()
        }
        if (isLoading) {
            return
        }
        if (!ContextUtils.netAvailable(activity!!) && SettingsManager.getNewsCache(
                categoryName!!
            ) == null
        ) {
            if (!ContextUtils.netAvailable(activity!!)) {
                showTips(resources.getString(R.string.findNoneNewData))
            }
            return
        }
        isTabFirst = false

        startIndex =
            SettingsManager.getStartIndex(categoryName!!)

        // A stored value of "abc,def" gives startKey "abc" and newKey "def"; a missing part throws
        // and becomes "".
        startKey = try {
            SettingsManager.getKeys(categoryName!!).split(",")[0]
        } catch (e: Exception) {
            ""
        }
        newKey = try {
            SettingsManager.getKeys(categoryName!!).split(",")[1]
        } catch (e: Exception) {
            ""
        }
        cacheNum = SettingsManager.getCacheNum(categoryName!!)

    }

    fun isFirstPage(isFirstPage: Boolean) {
        this.isFullScreen = isFirstPage
    }

    override fun showFullScreen(fullScreen: Boolean) {
        this.isPullOnLoad = fullScreen
    }

    override fun getNewsSuccess(newsRetBean: NewsRetBean) {
        // Callbacks arriving after the fragment is detached are dropped, since resources and the
        // view are used below.
        if (!isAdded) {
            return
        }
        // requestCount counts successes.
        requestCount++
        this.newsRetBean = newsRetBean
        newsList = newsRetBean.newsList
        passback = newsRetBean.passback ?: ""

        cacheNum = newsRetBean.realCount
        val interval = newsRetBean.interval
        val fullinterval = newsRetBean.fullinterval
        if (interval != 0) {
            // The server gives minutes, and 0 keeps the current value. For example, interval 15
            // gives 15 * 1000 * 60 = 900,000 ms, stored per category.
            val intervalTime: Int = interval * 1000 * 60
            SettingsManager.setAutoRefreshTime(categoryName!!, intervalTime)
            autoRefreshTime = intervalTime
        }
        if (fullinterval != 0) {
            val fullintervalTime: Int = fullinterval * 1000 * 60
            SettingsManager.setAllRefreshTime(categoryName!!, fullintervalTime)
            allRefreshTime = fullintervalTime
        }
        SettingsManager.setPassback(categoryName ?: "", passback)
        SettingsManager.setCacheNum(categoryName ?: "", cacheNum)

        // This runs before setLastRefreshTime at the end, so the elapsed time still measures from
        // the previous refresh. A stale list is emptied before the new items go in.
        if (System.currentTimeMillis() - SettingsManager.getLastRefreshTime(
                categoryName!!
            ) >= allRefreshTime && newsAdapter!!.datas.isNotEmpty()
        ) {
            newsAdapter?.clear()
        }
        if (pullIndex < 2) {
            if (newsAdapter != null || newsAdapter!!.datas.isNotEmpty()) {
                val tips = resources?.getString(R.string.findSomeNewData)
                val replacetips =
                    tips?.replace("{number}", newsList.size.toString())

                showTips(replacetips)

                // The empty view is hidden 1000 ms later, after the tip has appeared.
                Handler().postDelayed({
                    view?.findViewById<LinearLayout>(R.id.emptyView)?.visibility = View.GONE
                }, 1000)
            }
            // New items go in at the prepend branch, and the list jumps to the top to show them.
            newsAdapter?.addNewDatas(newsList)
            view!!.findViewById<RecyclerViewEmptySupport>(R.id.commonList)
                .scrollToPosition(0)
            if (pullIndex != 1) {
                startIndex--
                SettingsManager.setStartIndex(
                    categoryName ?: "",
                    startIndex
                )
            }

            pullIndex++
        } else if (pullIndex >= 2) {
            // The append branch closes the load-more indicator, appends the items and persists the
            // next loadMoreIndex.
            view!!.findViewById<SmartRefreshLayout>(R.id.refrashLayout).finishLoadMore()
            newsAdapter?.addMoreDatas(newsList)
            loadMoreIndex += 1
            SettingsManager.setLoadMoreIndex(
                categoryName ?: "",
                loadMoreIndex
            )
        }
        // Stored as "endKey,newkey" with nulls as empty. For example, "k9" and null store "k9,",
        // and Kotlin's split reads that back as ["k9", ""].
        SettingsManager.setKeys(
            categoryName ?: "",
            "${newsRetBean.endKey ?: ""},${newsRetBean.newkey ?: ""}"
        )
        SettingsManager.setLastRefreshTime(
            categoryName!!,
            System.currentTimeMillis()
        )
        // isLoading is cleared last, after all state for this response is persisted.
        isLoading = false
        isSuccess = true
    }

    override fun getNewsCache(newsRetBean: NewsRetBean) {
        // Cached data always hides the empty view, even when the content below is not replaced.
        view!!.findViewById<LinearLayout>(R.id.emptyView).visibility = View.GONE
        // Only the first cache delivery replaces the list, because currentIndex is then
        // incremented. It is skipped when its first title matches the last network response. An
        // empty list or no prior response throws, and the catch lets the replacement proceed.
        if (currentIndex == 1) {
            val tempList = newsRetBean.newsList
            try {
                if (tempList[0].title == this.newsRetBean?.newsList!![0].title) {
                    return
                }
            } catch (e: Exception) {
            }
            newsAdapter?.clear()
            newsAdapter?.addMoreDatas(tempList)

        }
        currentIndex++
    }

    override fun getNewsFail(status: String, msg: String, index: Int) {

        // finishLoadMore(false) ends the indicator as failed.
        view!!.findViewById<SmartRefreshLayout>(R.id.refrashLayout).finishLoadMore(false)
        // An index above 1 is treated as a load-more failure: loading is cleared with no tip.
        if (index > 1) {
            isLoading = false
            return
        }
        // For status "-100", a tip appears only when the index is not 1, meaning 0 or below here.
        // Every other status always shows the tip. Each path clears isLoading.
        if (status == "-100") {
            if (index != 1) {
                showTips(resources.getString(R.string.findNoneNewData))
            }
            isLoading = false
        } else {
            showTips(resources.getString(R.string.findNoneNewData))
            isLoading = false
        }
    }

    /**
     * With isRefresh, the remind frame and header are shown on the next message and hidden after
     * 3000 ms. Otherwise the text is shown at once in the success frame and hidden after 1000 ms.
     * Nothing happens without tabTopView, and exceptions are swallowed.
     */
    private fun showTips(t: String?, isRefresh: Boolean = false) {
        try {
            if (isRefresh) {
                view?.findViewById<RelativeLayout>(R.id.tabTopView)?.let {
                    Handler().post {
                        view?.findViewById<FrameLayout>(R.id.rlShowNewsRemind)?.visibility =
                            View.VISIBLE
                        toggleAnim(it, true)
                    }
                    Handler().postDelayed({
                        toggleAnim(
                            it,
                            false,
                            false,
                            object : Animator.AnimatorListener {
                                override fun onAnimationEnd(animation: Animator) {
                                    removeAllImgView()
                                }

                                override fun onAnimationCancel(animation: Animator) {

                                }

                                override fun onAnimationRepeat(animation: Animator) {

                                }

                                override fun onAnimationStart(animation: Animator) {

                                }
                            })
                    }, 3000)
                }
            } else {
                view?.findViewById<RelativeLayout>(R.id.tabTopView)?.let {
                    showSuccessTips(t ?: "")

                    Handler().postDelayed({
                        toggleAnim(
                            it,
                            false,
                            false,
                            object : Animator.AnimatorListener {
                                override fun onAnimationEnd(animation: Animator) {
                                    removeAllImgView()
                                }

                                override fun onAnimationCancel(animation: Animator) {

                                }

                                override fun onAnimationRepeat(animation: Animator) {

                                }

                                override fun onAnimationStart(animation: Animator) {

                                }
                            })
                    }, 1000)
                }
            }
        } catch (e: Exception) {
        }

    }

    private fun getNewsData(
        index: Int,
        startKey: String,
        newKey: String,
        count: Int,
        city: String
    ) {
    }

    /**
     * Swaps the animation frame for the success frame and sets its text.
     */
    private fun showSuccessTips(text: String) {
        view?.findViewById<FrameLayout>(R.id.tabFlAnima)?.visibility = View.GONE
        view?.findViewById<FrameLayout>(R.id.tabFlSuccess)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tabTvSuccess)?.text = text

    }

    companion object {
        /**
         * The name is set both as a field, for immediate use, and in arguments, so onCreate can
         * restore it after recreation. The stored intervals for the category are loaded as well.
         */
        fun newInstance(categoryName: String): TabNewsFragment {
            val fragment = TabNewsFragment()
            fragment.categoryName = categoryName
            fragment.arguments = Bundle().apply { putString("categoryName", categoryName) }
            fragment.allRefreshTime = SettingsManager.getAllRefreshTime(categoryName)
            fragment.autoRefreshTime = SettingsManager.getAutoRefreshTime(categoryName)
            return fragment
        }
    }
}
