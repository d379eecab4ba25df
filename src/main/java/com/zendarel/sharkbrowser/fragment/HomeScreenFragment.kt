/*
 * Builds the browser's second home screen: a six-column grid of recommended sites and a vertical
 * list of navigation-site categories. onViewCreated sets up the grid, then asks WebsitePresenter
 * and RecommendWebsitePresenter for data, and their success callbacks replace the adapters'
 * contents. Clicks in either list go to the SharkBrowserController passed to setBrowserController,
 * so that setter must run before the user can tap; until then the null-safe call drops the click.
 * switchBgLightMode pushes the current home page mode and night mode into the divider and the
 * adapters, and each IndexEvent on RxBus redraws the recommended grid.
 */
package com.zendarel.sharkbrowser.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.NavigationSiteAdapter
import com.zendarel.sharkbrowser.adapter.RecommendWebsiteAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.adapter.base.ExpandData
import com.zendarel.sharkbrowser.event.IndexEvent
import com.zendarel.sharkbrowser.data.WebsiteData
import com.zendarel.sharkbrowser.data.emus.HomePageMode
import com.zendarel.sharkbrowser.db.bean.WebsiteBean
import com.zendarel.sharkbrowser.db.bean.WebsiteCategoryBean
import com.zendarel.sharkbrowser.ext.dpToPx
import com.calsavik.ext.dpToPxFloat
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.browser.SharkBrowserController
import com.zendarel.sharkbrowser.module.home.BrowserHomeTwoPageController
import com.zendarel.sharkbrowser.module.home.WebsiteExpandAdapter
import com.zendarel.sharkbrowser.presenter.RecommendWebsiteContract
import com.zendarel.sharkbrowser.presenter.RecommendWebsitePresenter
import com.zendarel.sharkbrowser.presenter.WebsiteContract
import com.zendarel.sharkbrowser.presenter.WebsitePresenter
import com.zendarel.sharkbrowser.widget.DefaultItemDecoration
import com.calsavik.base.GAManager
import com.calsavik.base.util.RxBus
import com.calsavik.ext.logTagged
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class HomeScreenFragment : Fragment(), RecommendWebsiteContract.View, WebsiteContract.View,
    CoroutineScope {
    /**
     * Exception handler registered under whatever key it is given; it logs only the exception
     * message, so the stack trace and exception type are not recorded.
     */
    class NavigationErrorHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logTagged("initNavigationSite error", "${exception.message}")
        }
    }

    /**
     * Delegates to the MainScope below, so coroutines launched from this fragment run on the main
     * dispatcher under a supervisor job.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext


    /**
     * Root view kept across view recreation, so the layout is inflated once and then reused.
     */
    private var mView: View? = null

    private val scope = MainScope()

    private var recommendWebsitePresenter: RecommendWebsitePresenter? = null

    private var mBrowserController: SharkBrowserController? = null
    private var mBrowerHomeController: BrowserHomeTwoPageController? = null
    private var mRecommendWebsiteAdapter: RecommendWebsiteAdapter? = null
    private var mNavigationSiteAdapter: NavigationSiteAdapter? = null


    private var mOnUrlChangeEvent: Disposable? = null
    private var nightModeChange: Disposable? = null
    /**
     * The requesting flag is true from getRecommendWebsiteStart until a success or failure
     * callback arrives; the success flag becomes true on the first result, cached or not, and is
     * never reset here.
     */
    private var isRecommendWebsiteDataRequestedSuccess = false
    private var isRecommendWebsiteRequesting = false
    /**
     * Created when the fragment is constructed, with this fragment as its view, so it already
     * exists when onViewCreated calls getWebsite.
     */
    private var websitePresenter = WebsitePresenter(this)

    override fun getRecommendWebsiteStart() {
        isRecommendWebsiteRequesting = true
    }

    /**
     * Inflates only on the first call. Later calls return the cached view after detaching it from
     * its old parent, because a View that still has a parent cannot be added to a new container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_browserhome_screen_2, null)
        }
        var mViewGroup = mView!!.parent as? ViewGroup
        mViewGroup?.removeView(mView)
        return mView
    }

    /**
     * The RxBus subscriptions are disposed here rather than in onDestroyView, so they stay active
     * for as long as the fragment holds its cached view.
     */
    override fun onDestroy() {
        super.onDestroy()
        mOnUrlChangeEvent?.let {
            if(!it.isDisposed) it.dispose()
        }
        nightModeChange?.let {
            if(!it.isDisposed) it.dispose()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A new presenter is created each time the view is created and replaces the previous one.
        recommendWebsitePresenter = RecommendWebsitePresenter(this)

        // initView runs before initRecommendWebsiteList, so on the first pass neither adapter
        // exists yet and only the divider colour is applied.
        initView()
        initRecommendWebsiteList()
        websitePresenter.getWebsite()
        recommendWebsitePresenter?.getRecommendSite()


        // Drops any earlier subscription first, so a recreated view does not leave two observers
        // refreshing the grid.
        nightModeChange?.dispose()
        nightModeChange = RxBus.observe(IndexEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                mRecommendWebsiteAdapter?.notifyDataSetChanged()
            }
    }

    private fun initView() {
        mBrowerHomeController?.onDismissed()
        switchBgLightMode()
    }

    private var mRecommendWebsiteBeanList: MutableList<WebsiteBean> = arrayListOf<WebsiteBean>()

    private fun initRecommendWebsiteList() {

        // Six columns with vertical scrolling disabled, so the grid lays out every item and leaves
        // scrolling to its parent.
        var lm = object : GridLayoutManager(context!!, 6) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recommendWebsiteList).layoutManager = lm
        // The RecyclerView belongs to the reused cached view, so this check stops another 15 dp
        // decoration from being stacked on each view creation.
        if (requireView().findViewById<RecyclerView>(R.id.recommendWebsiteList).itemDecorationCount == 0) {
            requireView().findViewById<RecyclerView>(R.id.recommendWebsiteList).addItemDecoration(
                DefaultItemDecoration(dpToPx(context!!, 15))
            )
        }

        // A new adapter is built on each call, but every one wraps the same list instance held by
        // the fragment.
        mRecommendWebsiteAdapter = RecommendWebsiteAdapter(context!!, mRecommendWebsiteBeanList)
        requireView().findViewById<RecyclerView>(R.id.recommendWebsiteList).adapter = mRecommendWebsiteAdapter

        mRecommendWebsiteAdapter?.setOnItemClick(object : CommonRecyclerAdapter.OnItemClick<WebsiteBean> {
            override fun onItemClick(position: Int, data: WebsiteBean) {
                mBrowserController?.loadUrl(data.webUrl)
                // Records the click as an analytics event whose label is the URL followed directly
                // by the site name, with no separator.
                GAManager.Builder()
                    .setCategory("默认站点点击-新")
                    .setAction("第二屏默认名站")
                    .setLabel(data.webUrl + data.webName)
                    .submit()
            }
        })

    }

    /**
     * 初始化导航站
     */
    private fun initNavigationSite() {
        val handler = CoroutineExceptionHandler.Key
        launch(NavigationErrorHandler(handler) + GlobalScope.coroutineContext) {
        }


        val expandList = ArrayList<ExpandData>()
        WebsiteExpandAdapter(context!!, expandList)

    }

    private fun updateCache(websiteList: List<WebsiteBean>, isCache: Boolean = false) {
        // Cached results first put the adapter into its night-mode state (true) and only then swap
        // in the data.
        if (isCache) {
            mRecommendWebsiteAdapter?.notifyDataOnNightMode(true)
        }
        // clear followed by addMoreDatas replaces the contents instead of appending to them, so an
        // empty list leaves the grid empty.
        mRecommendWebsiteAdapter?.clear();//清空适配器
        mRecommendWebsiteAdapter?.addMoreDatas(websiteList)
    }

    override fun getRecommendWebsiteSuccess(websiteList: List<WebsiteBean>, isCache: Boolean) {
        updateCache(websiteList, isCache)
        // Both success and failure clear the requesting flag, but only success sets the
        // requested-success flag.
        isRecommendWebsiteDataRequestedSuccess = true
        isRecommendWebsiteRequesting = false
    }

    override fun getRecommendSiteFail(status: String, msg: String) {
        isRecommendWebsiteRequesting = false
    }

    fun switchBgLightMode() {
        // Returns early while the fragment is detached or the activity is destroyed, because the
        // colour lookups below dereference context with !!.
        if (context == null || activity == null || activity!!.isDestroyed) {
            return
        } else {
            val mode = BrowserHelper.getHomePageMode()
            updateSearchInputLeftDrawble(mode)
            mRecommendWebsiteAdapter?.notifyDataOnHomePageMode(mode)
            mNavigationSiteAdapter?.notifyDataOnHomePageMode(mode)

            // Any non-default home page mode gets a translucent white divider and skips the
            // night-mode update of the navigation adapter. Only Default mode chooses between the
            // night and day divider colours.
            if (mode != HomePageMode.Default) {
                view?.findViewById<TextView>(R.id.firstHomeTopDivide)?.setBackgroundColor(  Color.parseColor("#32FFFFFF"))
            } else {
                val isNightMode = BrowserHelper.isNightMode()
                if (isNightMode) {
                    view?.findViewById<TextView>(R.id.firstHomeTopDivide)?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.night))
                } else {
                    view?.findViewById<TextView>(R.id.firstHomeTopDivide)?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.firstHomeDivider))
                }
                mNavigationSiteAdapter?.notifyDataOnNightMode(isNightMode)
            }
        }
    }

    fun updateSearchInputLeftDrawble(homeMode: HomePageMode) {
    }

    private fun setWebsite(data: WebsiteData?) {
        // Returns without changing the list when the response carries no data or the fragment is
        // detached.
        if(data == null || context == null || activity == null){
            return
        }
        // Each successful response builds a new adapter from the category list and swaps it into
        // the RecyclerView.
        mNavigationSiteAdapter = NavigationSiteAdapter(context!!, data.categoryList as MutableList<WebsiteCategoryBean>)
        // Change and move animations on the navigation list each last 200 ms.
        view?.findViewById<RecyclerView>(R.id.navigationSiteList)?.itemAnimator?.changeDuration  = 200
        view?.findViewById<RecyclerView>(R.id.navigationSiteList)?.itemAnimator?.moveDuration = 200

        view?.findViewById<RecyclerView>(R.id.navigationSiteList)?.layoutManager = LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
        view?.findViewById<RecyclerView>(R.id.navigationSiteList)?.adapter = mNavigationSiteAdapter

        mNavigationSiteAdapter?.setOnSiteClickListener(object : NavigationSiteAdapter.OnSiteClickListener {
            override fun onSiteClicked(url: String) {
                mBrowserController?.loadUrl(url)
            }

        })

    }


    override fun getWebsiteFail(status: String, msg: String) {
    }

    override fun getWebsiteStart() {
    }
    private val TOUCH_WIDTH = 30

    fun setBrowserController(controller: SharkBrowserController?) {
        mBrowserController = controller
    }

    /**
     * Slides the second-screen layout down by (1 - positionOffset) × 270 dp. An offset of 0 places
     * it 270 dp below its resting position, 0.5 places it 135 dp below, and 1 brings it back to 0.
     */
    fun updateScreen2Translation(positionOffset: Float){
        logTagged("updateScreen2Translation","positionOffset:${positionOffset}")
        view?.findViewById<CoordinatorLayout>(R.id.screen2Layout)?.run {
            translationY = (1 - positionOffset) * dpToPxFloat(270f)
        }
    }

    override fun getWebsiteSuccess(websiteData: WebsiteData) {
        setWebsite(websiteData)
    }


    companion object {
        /**
         * Plain factory; the fragment takes no arguments.
         */
        fun newInstance(): HomeScreenFragment {
            return HomeScreenFragment()
        }

        const val SCREEN_INDEX = 1
    }

}
