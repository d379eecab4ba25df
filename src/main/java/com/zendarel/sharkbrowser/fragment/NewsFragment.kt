/*
 * Shows a paged news list for one category in a swipe-to-refresh RecyclerView and opens a tapped
 * item's converted URL in NewsWebActivity. Each request goes through loadNews to NewsPresenter,
 * and the answer comes back to getNewsSuccess or getNewsFail. The flags mIsRefresh and mIsLoadMore
 * decide whether the answer replaces or extends the adapter's data. mStartKey and mNewKey are
 * taken from each answer and sent with the next request. Build it with newInstance so categoryName
 * is set before onViewCreated starts the first load.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.NewsWebActivity
import com.zendarel.sharkbrowser.adapter.NewsAdapter
import com.zendarel.sharkbrowser.adapter.NewsRecyclerAdapter
import com.zendarel.sharkbrowser.db.bean.NewsRetBean
import com.zendarel.sharkbrowser.ext.toUrl
import com.zendarel.sharkbrowser.presenter.NewsContract
import com.zendarel.sharkbrowser.presenter.NewsPresenter
import com.calsavik.ext.logTagged
import kotlinx.android.synthetic.main.view_refresh_recycler_list.*
import java.util.ArrayList

class NewsFragment : Fragment(), NewsContract.View, SwipeRefreshLayout.OnRefreshListener {
    private lateinit var mView:View
    /**
     * Page sent with the next request: onRefresh sets it to -1, and the scroll listener turns -1
     * into 1 and otherwise adds one.
     */
    private var mCurrentPage = 1
    private var mPageSize = 20
    /**
     * Holds the rowKey of the adapter's last item after each successful answer.
     */
    private var mStartKey = ""
    private var mNewKey = ""
    /**
     * Starts true, so the first answer from onViewCreated goes through addNewDatas.
     */
    private var mIsRefresh = true
    private var mIsLoadMore = false
    private var mNewsRetBean: NewsRetBean? = null
    private var mNewsListBeanList: MutableList<NewsRetBean.NewsListBean> = ArrayList()
    private var mNewsAdapter: NewsAdapter? = null
    var categoryName: String? = null

    private val presenter: NewsPresenter = NewsPresenter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept across view destruction and inflated only once per fragment
        // instance.
        if(!::mView.isInitialized){
            mView = inflater.inflate(R.layout.view_refresh_recycler_list, null)
        }
        (mView.parent as? ViewGroup)?.removeView(mView)
        return mView
    }

    override fun getNewsCache(newsRetBean: NewsRetBean) {}

    override fun getNewsSuccess(newsRetBean: NewsRetBean) {
        mNewsRetBean = newsRetBean
        mNewsListBeanList = newsRetBean.getNewsList()
        // If both flags are set, the refresh branch runs and mIsLoadMore stays true until a later
        // answer.
        if (mIsRefresh) {
            mNewsAdapter?.addNewDatas(mNewsListBeanList)
            mIsRefresh = false
        } else if (mIsLoadMore) {
            mNewsAdapter?.addMoreDatas(mNewsListBeanList)
            mIsLoadMore = false
        }
        // With 40 items in the adapter, the rowKey of item 39 becomes the start key.
        if (mNewsAdapter != null && mNewsAdapter!!.mDatas.size != 0) {
            val rowKey: String = mNewsAdapter!!.mDatas[mNewsAdapter!!.mDatas.size - 1].rowKey
            mStartKey = rowKey
        }
        // An empty newkey leaves the previous value in place.
        if (newsRetBean.getNewkey().length != 0) {
            mNewKey = newsRetBean.getNewkey()
        }
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun getNewsFail(status: String, msg: String, index: Int) {
        // Undoes the scroll listener's increment so the same page is asked for again: a failed
        // page 3 puts the counter back to 2.
        if (mIsLoadMore) {
            mCurrentPage--
        }
        mIsRefresh = false
        mIsLoadMore = false
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The synthetic views exist only once onCreateView has returned mView.
        swipeRefreshLayout!!.setColorSchemeResources(R.color.mainColor)
        swipeRefreshLayout.setOnRefreshListener(this@NewsFragment)
        val mLayoutManager = LinearLayoutManager(context!!)
        commonList.layoutManager = mLayoutManager
        commonList.isNestedScrollingEnabled = true
        // The adapter is handed the current list; later answers reach it only through addNewDatas
        // or addMoreDatas.
        mNewsAdapter = NewsAdapter(context!!, mNewsListBeanList)
        mNewsAdapter!!.setHasStableIds(true)
        commonList.adapter = mNewsAdapter
        mNewsAdapter?.setOnItemClickListener(object : NewsRecyclerAdapter.OnItemClickListener<NewsRetBean.NewsListBean> {
            override fun onItemClick(position: Int, data: NewsRetBean.NewsListBean) {

                val bundle = Bundle()
                bundle.putString("url", data.originalUrl.toUrl())
                activity!!.apply {
                    val intent = Intent(this, NewsWebActivity::class.java)
                    intent.putExtras(bundle)
                    if (this !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                }
            }

            override fun onItemLongClick(position: Int, data: NewsRetBean.NewsListBean) {
            }
        })
        commonList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                "滑倒顶部".logTagged("istop" + recyclerView.canScrollVertically(1))
                // Loads the next page once scrolling stops with the last fully visible item within
                // five of the end. With 20 items, index 15 or higher triggers it. The mIsLoadMore
                // check stops a second request while one is pending.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastCompletelyVisibleItemPosition =
                        (recyclerView.layoutManager as LinearLayoutManager)
                            .findLastCompletelyVisibleItemPosition()
                    // Near the end of the list: advance to the next page
                    if (lastCompletelyVisibleItemPosition >= mNewsAdapter!!.itemCount - 5 &&
                        !mIsLoadMore
                    ) {
                        if (mCurrentPage == -1) {
                            mCurrentPage = 1
                        } else {
                            mCurrentPage++
                        }
                        mIsLoadMore = true
                        loadNews()
                    }
                }
            }
        })
        // Shows the spinner for the first load; the answer or a failure clears it.
        swipeRefreshLayout.isRefreshing = true
        loadNews()
    }

    /** Asks for the page [mCurrentPage] of this fragment's category; the answer comes to getNewsSuccess. */
    private fun loadNews() =
        presenter.getNews(categoryName ?: "", mCurrentPage, mPageSize, mStartKey, mNewKey, 0, "", 0f, 0f, "")

    override fun getNewsStart() {

    }

    /**
     * Called by a pull-to-refresh gesture. Marks the next answer as a replacement and asks for
     * page -1.
     */
    override fun onRefresh() {
        mIsRefresh = true
        mCurrentPage = -1
        loadNews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(categoryName: String): NewsFragment {
            return NewsFragment().apply {
                this.categoryName = categoryName
            }
        }
    }
}
