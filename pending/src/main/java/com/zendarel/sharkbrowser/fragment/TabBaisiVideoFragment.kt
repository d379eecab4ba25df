/*
 * Shows a paged, pull-to-refresh list of videos and keeps playback in step with scrolling,
 * visibility and network changes. Each request goes through requestVideoData, which records the
 * cursor in rowNum before calling the presenter. The presenter answers through getVideoStart,
 * getVideoSuccess or getVideoFail. A zero cursor is a refresh, and only items newer than the
 * list's first one are kept. Any other cursor is a load-more whose page is appended. Playback
 * stops when the playing item scrolls off screen, on pause, on refresh and on losing Wi-Fi, and
 * the network subscription lives from onViewCreated to onDestroyView.
 */
package com.zendarel.sharkbrowser.fragment

import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.BaisiVideoAdapter
import com.zendarel.sharkbrowser.data.BaisiVideoData
import com.zendarel.sharkbrowser.db.bean.BaisiVideoBean
import com.zendarel.sharkbrowser.ext.isNetworkDisconnected
import com.zendarel.sharkbrowser.ext.removeEmptyView
import com.zendarel.sharkbrowser.ext.setListEmptyView
import com.zendarel.sharkbrowser.ext.showToast
import com.calsavik.ext.ContextUtils
import com.zendarel.sharkbrowser.presenter.BaisiVideoContract
import com.zendarel.sharkbrowser.presenter.BaisiVideoPresenter
import com.calsavik.base.util.RxBus
import com.zendarel.sharkbrowser.event.NetChangeEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_tab_list.*

@Suppress("DEPRECATION")
class TabBaisiVideoFragment : BaseTabFragment(), SwipeRefreshLayout.OnRefreshListener, BaisiVideoContract.View {

    // Subscription made in registerNetListener and disposed in onDestroyView; each onViewCreated
    // makes a new one.
    private var netDisposable: Disposable?=null

    companion object {
        fun newInstance(listener: BaisiVideoAdapter.VideoClickListener): TabBaisiVideoFragment {
            val fragment = TabBaisiVideoFragment()
            fragment.listener = listener
            return fragment
        }
    }

    private val presenter= BaisiVideoPresenter(this)
    private var view: View? = null
    private var data: BaisiVideoData? = null
    private var beanList: List<BaisiVideoBean> = arrayListOf()
    private var adapter: BaisiVideoAdapter?=null
    // Cursor for the next load-more page, taken from the response's info.np.
    private var currentRowNum:Long=0
    // Cursor of the request in flight; getVideoSuccess reads it to tell a refresh (0) from a
    // load-more.
    private var rowNum:Long=0
    private var currentPage=1
    private var pageSize=20
    // Set by getVideoStart and cleared on success or failure, so scrolling to the end starts no
    // second load while one runs.
    private var isLoading=false
    private var listener: BaisiVideoAdapter.VideoClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is cached and reused; it is detached from any old parent first, since
        // Android refuses to add a view that already has one.
        if (view == null) {
            view = inflater!!.inflate(R.layout.fragment_tab_list, null)
        }
        val viewGroup = view!!.parent as? ViewGroup
        viewGroup?.removeView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        registerNetListener()
        swipeRefreshLayout.setColorSchemeResources(R.color.mainColor)
        swipeRefreshLayout.setOnRefreshListener(this)
        val linearLayoutManager = LinearLayoutManager(context)
        commonList.layoutManager = linearLayoutManager
        commonList.isNestedScrollingEnabled=false
        adapter = BaisiVideoAdapter(context, beanList)
        // listener is set through newInstance. It is only passed to the adapter when present.
        listener?.let { adapter?.setListener(it) }
        commonList.adapter = adapter
        commonList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firtVis = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                val endVis = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // A null currentPosition counts as not visible, so playback stops whenever the
                // playing row is off screen.
                if ((firtVis..endVis).contains(adapter?.currentPosition)) {
                } else {
                    adapter?.stopPlaying()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        val lastVis = (recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                        // Load-more starts near the end: with 20 items, the last fully visible
                        // position must be 15 or more.
                        if (lastVis >= adapter!!.itemCount - 5) {
                            if(!isLoading) {
                                requestVideoData(currentRowNum, currentPage)
                            }
                        }
                    }
                }
            }
        })
        // The first load uses cursor 0, so it takes the refresh path in getVideoSuccess.
        swipeRefreshLayout.isRefreshing=true
        requestVideoData(0,currentPage)
        setListEmptyView(swipeRefreshLayout)
    }

    private fun registerNetListener() {
        // Events are handled on the main thread because they touch the adapter and show a toast.
        netDisposable=RxBus.observe(NetChangeEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    activity?.let { activity ->
                        if (!isNetworkDisconnected(activity)) {
                            // On switching away from Wi-Fi, any playback is stopped, with a prompt if the
                            // adapter asks for one.
                            if(!ContextUtils.wifiAvailable(activity)) {
                                if (adapter != null) {
                                    if (adapter!!.needsWifiPrompt()) {
                                        showToast(this@TabBaisiVideoFragment.activity, R.string.wifiDisableVideoPlayPrompt)
                                    }
                                    adapter!!.stopPlaying()
                                }
                            }
                        }
                    }
                }
    }

    // In full screen the refresh layout gives up nested scrolling and the list takes it; otherwise
    // the reverse.
    override fun showFullScreen(fullScreen:Boolean){
        swipeRefreshLayout?.isNeedNestedScroll=!fullScreen
        commonList?.isNestedScrollingEnabled=fullScreen
    }

    override fun windowPause(){
        adapter?.stopPlaying()
    }

    override fun getVideoStart() {
        isLoading=true
    }

    override fun getVideoSuccess(data: BaisiVideoData) {
        this.data = data
        this.beanList=data.list
        // rowNum 0 marks a refresh or first load, so only unseen items are added. Any other rowNum
        // is a load-more page, which is appended to the adapter's beans.
        if(rowNum==0L){
            // On a first load the adapter is empty, so every item passes and no tip is shown.
            val filterBeans=filterNewBeans(beanList)
            if(filterBeans.isEmpty()){
                adapter?.showTip(resources.getString(R.string.findNoneNewData))
            }else {
                if(adapter!=null&&adapter!!.getBeans().isNotEmpty()) {
                    adapter?.showTip(resources.getString(R.string.findSomeNewData).replace("{number}", filterBeans.size.toString()))
                }
                adapter?.addBeans(filterBeans)
                // The page number advances only when a refresh found new items.
                currentPage ++
            }
            commonList?.scrollToPosition(0)

            // The cursor is set only once, so later refreshes do not move where load-more
            // continues.
            if(currentRowNum==0L){
                data.info?.let {
                    currentRowNum=it.np
                }
            }
        }else{
            // A load-more page is joined to the current beans and the cursor moves to the
            // response's next value.
            adapter?.let { it.replaceBeans(it.getBeans() + beanList) }
            data.info?.let {
                currentRowNum=it.np
            }
        }
        swipeRefreshLayout.isRefreshing=false
        isLoading=false
        removeEmptyView(swipeRefreshLayout)
    }

    // Returns the leading items of beans that come before the one whose id matches the adapter's
    // first item. For example, a first id of 7 and response ids [9, 8, 7, 6] give [9, 8]. With no
    // match the result is empty, and with an empty adapter all beans pass.
    private fun filterNewBeans(beans:List<BaisiVideoBean>):List<BaisiVideoBean>{
        if(adapter!=null&&adapter!!.getBeans().isNotEmpty()){
            val filterBeans: MutableList<BaisiVideoBean> = arrayListOf()
            for((i, bean) in beans.withIndex()){
                if(bean.id==adapter!!.getBeans()[0].id){
                    var temp=0
                    while (temp<i){
                        filterBeans.add(beans[temp])
                        temp++
                    }
                    return filterBeans
                }
            }
            return emptyList()
        }
        return beans
    }

    // Only the loading indicators are reset; the cursors stay, so the same request can be retried.
    override fun getVideoFail(status: String, msg: String) {
        swipeRefreshLayout.isRefreshing=false
        isLoading=false
    }

    // rowNum must be set before the call, because getVideoSuccess decides on it.
    private fun requestVideoData(currentRowNum:Long,currentPage:Int){
        rowNum=currentRowNum
        presenter.getVideos(rowNum,currentPage ,pageSize)
    }

    override fun onRefresh() {
        // A refresh always uses cursor 0 and stops any playing video.
        requestVideoData(0, currentPage)
        windowPause()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // A hidden tab only pauses, while onPause stops playback.
        if (!isVisibleToUser) {
            adapter?.pauseVideo()
        }
    }

    override fun onPause() {
        super.onPause()
        adapter?.stopPlaying()
    }

    fun refreshToPlay(){
        // Rebinds every row so the adapter can act on its current play state.
        adapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The bus subscription ends with the view, so events no longer reach a dead view.
        netDisposable?.let {
            if(!it.isDisposed){
                it.dispose()
            }
        }
    }
}
