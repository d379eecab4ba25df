/*
 * Builds the first page of the browser home screen: a cached root view, a grid of recommended
 * sites, quick-navigation categories, weather from location, and a tabbed news pager under a
 * collapsible app bar. onViewCreated creates five presenters with this fragment as their view,
 * wires the listeners, and then starts the location, home-tab, section and recommended-site loads.
 * Each presenter reports back through start, success and fail callbacks. Those callbacks update
 * the views and a pair of requesting/loaded flags, which onRefresh reads to retry only data not
 * yet received. App bar offset changes are passed on as on-top or not-on-top state to the browser
 * controller, the two-page controller and every tab page. An RxBus AdapterRefreshEvent re-applies
 * theme colors. Controllers are set from outside through setters and are always called
 * null-safely, so a call made before they are set does nothing.
 */
package com.zendarel.sharkbrowser.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import com.google.android.material.appbar.AppBarLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.baidu.location.BDLocation
import com.baidu.location.BDAbstractLocationListener
import com.google.android.gms.analytics.HitBuilders
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.module.browser.SharkBrowserController
import com.zendarel.sharkbrowser.adapter.RecommendWebsiteAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonFragmentPagerAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import com.calsavik.base.util.RxBus
import com.zendarel.sharkbrowser.event.AdapterRefreshEvent
import com.zendarel.sharkbrowser.data.WeatherData
import com.zendarel.sharkbrowser.data.WebsiteData
import com.zendarel.sharkbrowser.db.bean.HomeTabBean
import com.zendarel.sharkbrowser.db.bean.SectionBean
import com.zendarel.sharkbrowser.db.bean.WebsiteBean
import com.zendarel.sharkbrowser.db.bean.WebsiteCategoryBean
import com.zendarel.sharkbrowser.ext.checkPermissions
import com.zendarel.sharkbrowser.ext.dpToPx
import com.calsavik.base.util.GsonHolder
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.manager.ChannelHelper
import com.zendarel.sharkbrowser.presenter.HomeTabsContract
import com.zendarel.sharkbrowser.presenter.HomeTabsPresenter
import com.zendarel.sharkbrowser.presenter.RecommendWebsiteContract
import com.zendarel.sharkbrowser.presenter.RecommendWebsitePresenter
import com.zendarel.sharkbrowser.presenter.SectionContract
import com.zendarel.sharkbrowser.presenter.SectionPresenter
import com.zendarel.sharkbrowser.presenter.WeatherContract
import com.zendarel.sharkbrowser.presenter.WeatherPresenter
import com.zendarel.sharkbrowser.presenter.WebsiteContract
import com.zendarel.sharkbrowser.presenter.WebsitePresenter
import com.zendarel.sharkbrowser.service.LocationHelper
import com.zendarel.sharkbrowser.widget.DefaultItemDecoration
import com.zendarel.sharkbrowser.widget.PullDownCoordinatorLayout
import com.zendarel.sharkbrowser.widget.RecyclerViewEmptySupport
import com.zendarel.sharkbrowser.widget.WebsiteCategoryItemView
import com.zendarel.sharkbrowser.module.home.BrowserHomeTwoPageController
import com.zendarel.sharkbrowser.widget.tabview.TabShortLineLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_browserhome_screen_1.*
import org.json.JSONArray

/**
 * Implements the five presenter View contracts so each presenter can call back into this fragment.
 * It also implements BrowserHomeFirstScreenController, and setupTabs passes this fragment to every
 * TabNewsFragment it creates.
 */
class BrowserHomeFirstScreenFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, SectionContract.View, WeatherContract.View, RecommendWebsiteContract.View
    , WebsiteContract.View, HomeTabsContract.View, BrowserHomeFirstScreenController {

    // create takes no arguments and sets no state, so the browser and two-page controllers must be
    // supplied afterwards through the setters.
    companion object FACTORY {
        fun create(): BrowserHomeFirstScreenFragment {
            return BrowserHomeFirstScreenFragment()
        }
    }

    // Starts true. collapseAppBar, tab selection and any partial app bar offset set it false. Only
    // the delayed task in moveTop sets it true again. Callers read it through canResetPosition.
    private var isResetPosition = true
    // Passed to checkPermissions and matched in onRequestPermissionsResult, so only this
    // fragment's own location request triggers the follow-up.
    private val permissionRequestCode = 4101
    private var city = ""
    private var isPendingLoad = false
    private var urlChangeDisposable: Disposable? = null
    // Subscription to AdapterRefreshEvent. It is disposed before resubscribing in onViewCreated
    // and again in onDestroy, so a recreated view holds a single subscription.
    private var newsEventDisposable: Disposable? = null
    // Index of the last tab chosen in onTabSelected. recommendWebsiteAdapterRefresh uses it to
    // re-highlight that tab in the new theme.
    private var currentTabPosition: Int = 0
    // Extra pixels added to the leading drawable's width when initTopSearch decides whether a
    // touch hit the icon.
    private val touchWidth: Int = 30
    // Coordinates as "latitude,longitude", for example "31.23,121.47". They are written by
    // LocationListener and also saved through SettingsManager.
    private var latLng: String = ""
    private var locationListener = LocationListener()
    // Kept across view recreation so onCreateView inflates the layout once and reuses it
    // afterwards.
    private var rootView: View? = null

    // 请求状态标志
    private var isSectionDataLoaded: Boolean = false
    // The loaded flags become true only on success and are never reset, so once a piece of data
    // arrives onRefresh stops asking for it. The requesting flags are set by the presenters' start
    // callbacks and cleared on success or failure.
    private var isRecommendDataLoaded: Boolean = false
    private var isWebsiteDataLoaded: Boolean = false
    private var isHomeTabsLoaded: Boolean = false
    // Set only by getWeatherStart and cleared by weather success or failure. Unlike the other
    // data, weather has no loaded flag, so onRefresh retries it every time it is not in flight.
    private var isWeatherRequesting: Boolean = false
    // Gate for requestLocation. It is cleared when a location fix starts, then set back to true by
    // a 120-second timer or at once by getWeatherFail.
    private var isNeedLocation: Boolean = true
    private var isSectionRequesting: Boolean = false
    private var isRecommendRequesting: Boolean = false
    private var isWebsiteRequesting: Boolean = false
    private var isHomeTabsRequesting: Boolean = false

    // Created in onViewCreated. Until then they are null and every ?. call on them does nothing.
    private var sectionPresenter: SectionPresenter? = null
    private var weatherPresenter: WeatherPresenter? = null
    private var recommendWebsitePresenter: RecommendWebsitePresenter? = null
    private var websitePresenter: WebsitePresenter? = null
    private var homeTabsPresenter: HomeTabsPresenter? = null

    // Assigned by setBrowserController or setBrowserControllerValue. Page loads, search and on-top
    // state all go through it.
    private var browserController: SharkBrowserController? = null
    // Receives weather, sections, section adapter refreshes and the pager-on-top state.
    private var twoPageController: BrowserHomeTwoPageController? = null
    private var parentController: BrowserHomeFirstScreenController? = null
    private var recommendAdapter: RecommendWebsiteAdapter? = null
    private var websiteData: WebsiteData? = null
    // Index-aligned with tabTitles and with the pager pages. setupTabs fills it once, and
    // viewOnTop, viewNotOnTop and refreshAllTabs iterate it.
    private var tabFragments:MutableList<TabNewsFragment> = ArrayList()
    private var tabTitles: MutableList<String> = ArrayList()
    // Set true when this code collapses the app bar and cleared only by viewNotOnTop. It prevents
    // repeated collapse calls while the bar is already collapsed.
    private var isAppBarCollapsed = false

    // Handed to RecommendWebsiteAdapter at construction. Later updates go through the adapter's
    // clear and addMoreDatas, not through this list.
    private var recommendWebsiteBeans:MutableList<WebsiteBean> = ArrayList()

    // Acts as a one-shot listener. The first non-null location is stored, weather is requested,
    // and then the listener unregisters itself and stops LocationHelper. A later fix needs another
    // requestLocation. A null location is ignored and the listener stays registered.
    inner class LocationListener : BDAbstractLocationListener(){
        override fun onReceiveLocation(location: BDLocation?) {
            location?.run {
                // The coordinate string built here, for example "31.23,121.47", is what
                // requestWeatherByCity receives, not the city name.
                latLng = "${latitude},${longitude}"
                // A null city is stored as an empty string.
                city = getCity() ?: ""

                SettingsManager.saveCity(city)
                SettingsManager.saveLatLng(latLng)

                weatherPresenter?.requestWeatherByCity(latLng)
                LocationHelper.unregisterListener(this@LocationListener)
                LocationHelper.stop()
            }
        }
    }

    override fun getTabPosition() = tabLayout.selectedTabPosition
    // Collapses without animation, only when this code has not already collapsed the bar. It also
    // blocks position reset.
    override fun collapseAppBar() {
        isResetPosition = false
        if(!isAppBarCollapsed){
            firstHomeAppBar.setExpanded(false, false)
            isAppBarCollapsed = true
        }
    }

    // Inflates only on the first call. On later calls the cached rootView may still be attached to
    // its previous container. It is detached first because a View with a parent cannot be added to
    // another ViewGroup; adding it would throw IllegalStateException.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (rootView == null) {
            rootView = inflater!!.inflate(R.layout.fragment_browserhome_screen_1, null)
        }

        val rootParent = rootView!!.parent

        if (rootParent is ViewGroup) {
            rootParent.removeView(rootView)
        }

        return rootView
    }

    // Presenters are created before anything can call them. The load requests go out after the app
    // bar, tabs, search box and recommended grid are wired, so success callbacks find the adapter
    // and views ready.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        weatherPresenter = WeatherPresenter(this)
        sectionPresenter = SectionPresenter(this)
        recommendWebsitePresenter = RecommendWebsitePresenter(this)
        websitePresenter = WebsitePresenter(this)
        homeTabsPresenter = HomeTabsPresenter(this)

        initListeners()
        initRecommendList()
        twoPageNews.viewTreeObserver.addOnGlobalLayoutListener {  }
        // Of these scroll callbacks only onSatisfyToSearch does anything: it opens search through
        // browserController.
        twoPageNews.setOnScrollListener(object : PullDownCoordinatorLayout.OnScrollListener {
            override fun onScroll(dy: Int) {
            }

            override fun onDown() {
            }

            override fun onSatisfyToSearch() {
                browserController?.toSearchActivity()
            }

            override fun onStop(distance: Int, isError: Boolean, isOnSearchState: Boolean) {
            }

        })

        // Called with the default isNeed2Request = false. Without location permission,
        // requestLocation falls back to a weather request that carries no coordinates.
        requestLocation()
        homeTabsPresenter?.loadHomeTabs()
        sectionPresenter?.getSection()
        recommendWebsitePresenter?.getRecommendSite()
        // Disposing the earlier subscription keeps the refresh from running twice after the view
        // is recreated.
        newsEventDisposable?.dispose()
        // Observed on the main thread because the handler changes view colors and notifies
        // adapters.
        newsEventDisposable = RxBus.observe(AdapterRefreshEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    recommendWebsiteAdapterRefresh()
                }

    }

    // The current pager page's theme is refreshed by index; while tabFragments does not hold that
    // page yet, no tab is refreshed.
    private fun recommendWebsiteAdapterRefresh() {
        // The recommended-site and section adapters are notified first. Then one of two color sets
        // is chosen by the night-mode flag. currentTabPosition is passed so the highlight lands on
        // the tab last selected.
        recommendAdapter?.notifyDataSetChanged()
        twoPageController?.setSectionAdapterRefresh()
        if (SettingsManager.isNightMode()) {
            //夜间模式
            //底部新闻分组框背景
            firstHomeAppBar.setBackgroundColor(Color.parseColor("#202020"))
            //分组标题栏背景
            tabLayout.setBackgroundColor(Color.parseColor("#202020"))
            //分组标题栏文字颜色
            tabLayout.setTabTextColors(ColorStateList.valueOf(Color.parseColor("#666666")))
            //分组标题栏高亮颜色
            tabLayout.setSelectTabColors(ColorStateList.valueOf(Color.parseColor("#4780f8")),currentTabPosition)

            //底部信息流内置adapter刷新
            tabFragments.getOrNull(viewPager.currentItem)?.notifyData()

        } else {
            //白天模式
            //底部新闻分组框背景
            firstHomeAppBar.setBackgroundColor(Color.parseColor("#ffffff"))
            //分组标题栏背景
            tabLayout.setBackgroundColor(Color.parseColor("#ffffff"))
            //分组标题栏文字颜色
            tabLayout.setTabTextColors(ColorStateList.valueOf(Color.parseColor("#343842")))
            //分组标题栏高亮颜色
            tabLayout.setSelectTabColors(ColorStateList.valueOf(Color.parseColor("#0096ff")),currentTabPosition)

            //底部信息流内置adapter刷新
            tabFragments.getOrNull(viewPager.currentItem)?.notifyData()
        }
    }

    /**
     * 初始化各个视图的监听方法
     */
    private fun initListeners() {

        // Both pull directions start disabled. The offset listener below re-enables pull-down only
        // while the app bar is fully expanded.
        twoPageNews.setAblePullUp(false)
        twoPageNews.setAblePullDown(false)

        firstHomeAppBar.setExpanded(true, true)
        firstHomeAppBar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // verticalOffset is zero or negative. With a scroll range of 600: offset -600
                // counts as fully collapsed and calls viewOnTop; offset 0 enables pull-down and
                // leaves the other state untouched; offset -250 marks the view not on top and
                // blocks position reset. If the range is 0, an offset of 0 matches the first
                // branch and counts as on top.
                val totalScrollRange = Math.abs(verticalOffset)
                if (appBarLayout != null && totalScrollRange == appBarLayout.getTotalScrollRange()) {
                    viewOnTop()
                    twoPageNews.setAblePullDown(false)
                } else if (Math.abs(verticalOffset) == 0) {
                    twoPageNews.setAblePullDown(true)
                } else {
                    isResetPosition = false
                    viewNotOnTop()
                    twoPageNews.setAblePullDown(false)
                }
            }
        })

        // Swiping between news pages is turned off. The page changes through tab taps until
        // setVpScrollEnable(true) is called.
        viewPager.setScroll(false)
        // This reaches the two-page controller only if setBrowserHomeTwoPageController was called
        // before the view was created.
        twoPageController?.onViewpagerHeightChanged()

        initTopSearch()
    }

    /**
     * 初始化推荐网址列表
     */
    private fun initRecommendList() {
        // Six columns, with vertical scrolling disabled, so the grid never scrolls by itself.
        recommendWebsiteList.layoutManager = object : GridLayoutManager(context, 6) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        // 15 dp of item spacing, converted to pixels for the current display density.
        recommendWebsiteList.addItemDecoration(DefaultItemDecoration(requireContext().dpToPx(15)))
        recommendAdapter = RecommendWebsiteAdapter(requireContext(), recommendWebsiteBeans)
        recommendWebsiteList.adapter = recommendAdapter
        try {
            recommendAdapter?.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<WebsiteBean> {
                // Opens the site, then sends an analytics event whose label joins name and URL.
                // For example, name "News" and URL u give the label "News(u)".
                override fun onItemClick(position: Int, data: WebsiteBean) {
                    val webName = data.getWebName()
                    val webUrl = data.getWebUrl()
                    browserController?.loadUrl(webUrl)
                    SharkApp.instance.getTracker()?.run {
                        send(HitBuilders.EventBuilder().setCategory(requireContext().getString(R.string.ga_category_recommend_website))
                                .setAction(requireContext().getString(R.string.ga_event_recommend_website_click))
                                .setLabel("$webName(${webUrl})").build())
                    }
                }

                override fun onItemLongClick(position: Int, data: WebsiteBean) {}
            })
        } catch (e: Exception) {
        }
    }

    // Makes the box visible even for an empty list. The adapter's contents are replaced by
    // clearing and re-adding, and the cache update flag is set only when needFragmentRefresh is
    // true.
    private fun updateRecommendWebsites(websiteList: List<WebsiteBean>, needFragmentRefresh: Boolean = false) {
        homeRecommendWebsiteBox?.visibility = View.VISIBLE
        if(needFragmentRefresh) {
            recommendAdapter?.setUpdateCache(true)
        }
        recommendAdapter?.clear()
        recommendAdapter?.addMoreDatas(websiteList)
    }

    /**
     * 显示首页导航数据
     */
    private fun showWebsiteData(b: WebsiteData?) {
        // A null argument leaves the current views and websiteData unchanged.
        if (b != null) {
            websiteData = b
            // Old category views are removed first so repeated successes do not stack duplicates.
            websiteList.removeAllViews()
            homeQuickNavigationBox.visibility = View.VISIBLE
            for (i in 0 until b.categoryList.size) {
                // Builds one view per category in list order. The cast throws ClassCastException
                // if an element is not a WebsiteCategoryBean.
                val view = WebsiteCategoryItemView(context, b.categoryList[i] as WebsiteCategoryBean)
                view.setWebsiteController(object : WebsiteCategoryItemView.WebsiteController {
                    override fun onToWebsite(websiteName: String, url: String) {
                        browserController?.loadUrl(url)
                        SharkApp.instance.getTracker()?.send(HitBuilders.EventBuilder().setCategory(requireContext().getString(R.string.ga_category_website_item))
                                .setAction(websiteName)
                                .build())
                    }

                })
                websiteList.addView(view)
            }
            // Rebound on every call, so the button always opens the moreLink of the latest data.
            quickNaVigationviewMoreBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    browserController?.loadUrl(b.moreLink)
                }

            })
        }
    }

    /**
     * 根据当前的频道来将底部信息流进行对应的修改,修剪信息流
     */
    private fun setupTabs(elements: List<HomeTabBean>){

        var showTabs : List<HomeTabBean> = elements

        val channel = ChannelHelper.channel
        // Only for the "baidu" channel, tabs whose nameCN equals one fixed label are dropped
        // before any page is built.
        if (channel == "baidu") {
            showTabs = showTabs.filter {
                it.nameCN != "军事"
            }
        }

        // Tabs are built only while the pager has no adapter. For example, getHomeTabsCache
        // followed by getHomeTabsSuccess builds from the cached list, and the network list is then
        // ignored even if it differs.
        if(viewPager != null && viewPager.adapter==null) {

            // If the context is not an AppCompatActivity, nothing is built and the adapter stays
            // null, so the next call tries again.
            var fragmentManager: FragmentManager? = (context as? AppCompatActivity)?.supportFragmentManager

            if (fragmentManager != null) {
                // Keeps every page alive. For example, 8 tabs give a limit of 7. With one tab or
                // none the value falls below 1, and ViewPager uses its default of 1 instead.
                viewPager.offscreenPageLimit = showTabs.size - 1

                for (i in 0 until showTabs.size) {
                    val tabFragment = TabNewsFragment.newInstance(showTabs[i].nameEN,this@BrowserHomeFirstScreenFragment)
                    // The first page loads eagerly and every other page is created lazy.
                    tabFragment.setLazyLoad(i!=0)
                    tabFragments.add(tabFragment)
                    tabTitles.add(showTabs[i].nameCN)
                }


                var adapter = CommonFragmentPagerAdapter(fragmentManager, tabFragments, tabTitles)
                viewPager.adapter = adapter
                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    // When a page other than the first is selected, that page has lazy loading set
                    // again.
                    override fun onPageSelected(position: Int) {
                        if (position != 0) {
                            tabFragments[viewPager?.currentItem!!].setLazyLoad(true)
                        }
                    }

                })

                tabLayout.setupWithViewPager(viewPager)
                tabLayout.setTabMode(0)
                tabLayout.addOnTabSelectedListener(object : TabShortLineLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabShortLineLayout.Tab?) {
                    }

                    // Restores the tab text colors for the current mode whenever a tab loses
                    // selection.
                    override fun onTabUnselected(tab: TabShortLineLayout.Tab?) {
                        if (SettingsManager.isNightMode()) {
                            tabLayout.setTabTextColors(ColorStateList.valueOf(Color.parseColor("#666666")))
                        } else {
                            tabLayout.setTabTextColors(ColorStateList.valueOf(Color.parseColor("#343842")))
                        }
                    }

                    // Records the tab index, applies the highlight and collapses the app bar once.
                    // A tab tap therefore also moves the news list to the top of the screen.
                    override fun onTabSelected(tab: TabShortLineLayout.Tab?) {
                        isResetPosition = false
                        currentTabPosition = tab!!.position
                        if (SettingsManager.isNightMode()) {
                            //夜间模式
                            tabLayout.setSelectTabColors(ColorStateList.valueOf(Color.parseColor("#0096ff")),currentTabPosition)
                        } else {
                            //白天模式
                            tabLayout.setSelectTabColors(ColorStateList.valueOf(Color.parseColor("#0096ff")),currentTabPosition)
                        }
                        if(!isAppBarCollapsed){
                            firstHomeAppBar.setExpanded(false, false)
                            isAppBarCollapsed = true
                        }
                    }
                })

            }
        }
    }

    // Changes the height on the existing LayoutParams and reassigns them, so the pager is laid out
    // again at the new size.
    fun resizeViewPagerHeight(height: Int) {
        if (viewPager != null) {
            var vpLayoutParams: ViewGroup.LayoutParams = viewPager.layoutParams
            vpLayoutParams.height = height
            viewPager.layoutParams = vpLayoutParams
        }
    }

    // The divider color comes from a color resource. The search box, header and line colors come
    // from fixed pairs chosen by the night-mode flag. The ?. calls skip views that are not
    // present.
    fun refreshTheme() {
        firstHomeTopDivide?.setBackgroundColor(resources.getColor(R.color.firstHomeDivider))

        if (SettingsManager.isNightMode()) {
            searchInputTwoPage?.setBackgroundColor(Color.parseColor("#303030"))
            homeRlTwoPage?.setBackgroundColor(Color.parseColor("#202020"))
            homeLines?.setBackgroundColor(Color.parseColor("#303030"))
        } else {
            searchInputTwoPage?.setBackgroundColor(Color.parseColor("#f6f6f6"))
            homeRlTwoPage?.setBackgroundColor(Color.parseColor("#ffffff"))
            homeLines?.setBackgroundColor(Color.parseColor("#e8e8e8"))
        }
    }

    fun stopRefresh(){

    }

    // Returns the coordinates LocationListener last saved, not the latLng field.
    fun getLatLngString(): String {
        return SettingsManager.getLatLng()
    }

    /**
     * 新闻列表回到顶部并展开首页头部
     */
    fun moveTop() {
        // Expanding with animation produces intermediate offsets, and the offset listener sets
        // isResetPosition false on each of them. Setting it true after 500 ms lets the final value
        // stay true once the animation ends.
        if (firstHomeAppBar != null) {
            scrollCurrentToTop()
            firstHomeAppBar.setExpanded(true, true)
            Handler().postDelayed({
                isResetPosition = true
            }, 500)
        }
    }

    fun canResetPosition(): Boolean {
        return isResetPosition
    }

    // Calls onTabPause on every page, each cast to BaseTabFragment.
    fun refreshAllTabs() {
        for (fragment in tabFragments) {
            (fragment as BaseTabFragment).onTabPause()
        }
    }

    fun requestLocation(isNeed2Request: Boolean = false) {

        // During the 120 seconds after a fix starts, calls return here without locating again or
        // requesting weather.
        if(!isNeedLocation){
            stopRefresh()
            return
        }

        if(checkPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), permissionRequestCode, isNeed2Request)) {
            // Cached weather is shown right away while the new location is still being fetched.
            showCacheWeather(SettingsManager.getWeatherCache())
            LocationHelper.initialize(requireActivity())
            LocationHelper.registerListener(locationListener)
            LocationHelper.start()
            isNeedLocation = false
            // 两分钟后允许再次定位
            Handler().postDelayed({
                isNeedLocation = true
            }, 1000L * 120)
        }else{
            // Without permission, weather is requested without coordinates.
            weatherPresenter?.requestWeather()
        }
    }

    // Expects a JSON array whose first object holds currentCity, an integer pm25 and a
    // weather_data array whose first entry is parsed as WeatherData. For example,
    // [{"currentCity":"X","pm25":40,"weather_data":[{...}]}]. Malformed text throws JSONException,
    // which this method does not catch.
    private fun showCacheWeather(weatherStr: String?) {
        if (!TextUtils.isEmpty(weatherStr)) {
            val jsonArray = JSONArray(weatherStr)
            val userVo = jsonArray.getJSONObject(0)
            val currentCity = userVo.getString("currentCity")
            val pm25 = userVo.getInt("pm25")
            val weather_data = userVo.getJSONArray("weather_data")
            var weatherData = GsonHolder.gson?.fromJson(weather_data.getString(0), WeatherData::class.java) as WeatherData
            weatherData.currentCity = currentCity
            weatherData.setPm25(pm25)
            twoPageController?.onWeatherGetted(weatherData)
        }
    }

    fun setBrowserHomeTwoPageController(controller: BrowserHomeTwoPageController?) {
        twoPageController = controller
    }

    fun getCachedCity(): String {
        // Throws NullPointerException if SettingsManager returns null.
        return SettingsManager.getCity()!!
    }

    fun getBrowserController(): SharkBrowserController? {
        return browserController
    }

    fun setBrowserController(controller: SharkBrowserController?) {
        browserController = controller
    }

    fun getTabFragments(): MutableList<TabNewsFragment> = tabFragments

    // Replaces the list that viewOnTop, viewNotOnTop, refreshAllTabs and the theme refresh
    // iterate.
    fun setTabFragments(fragments: MutableList<TabNewsFragment>){
        tabFragments = fragments
    }

    fun getWeatherStart() {
        isWeatherRequesting = true
    }

    override fun setSectionRequesting() {
        isSectionRequesting = true
    }

    override fun getWebsiteStart() {
        isWebsiteRequesting = true
    }

    override fun setTabRequesting() {
        isHomeTabsRequesting = true
    }

    override fun getRecommendWebsiteStart() {
        isRecommendRequesting = true
    }

    // isNeedLocation is not reset here, so another fix waits for the 120-second timer.
    override fun getWeatherSuccess(weatherData: WeatherData) {
        twoPageController?.onWeatherGetted(weatherData)
        stopRefresh()
        isWeatherRequesting = false
    }

    override fun onSectionSuccess(sectionList: List<SectionBean>) {
        twoPageController?.onSectionGetted(sectionList)
        isSectionDataLoaded = true
        isSectionRequesting = false
    }

    override fun getWebsiteSuccess(websiteData: WebsiteData) {
        showWebsiteData(websiteData)
        isWebsiteDataLoaded = true
        isWebsiteRequesting = false
    }

    // Marks tabs as loaded, whereas the cache callback below does not. After a cache-only load,
    // onRefresh still asks the network.
    override fun getHomeTabsSuccess(datas: List<HomeTabBean>) {
        setupTabs(datas)
        isHomeTabsLoaded = true
        isHomeTabsRequesting = false
    }

    override fun getHomeTabsCache(datas: List<HomeTabBean>) {
        setupTabs(datas)
    }

    override fun getRecommendWebsiteSuccess(websiteList: List<WebsiteBean>, needFragmentRefresh: Boolean) {
        updateRecommendWebsites(websiteList, needFragmentRefresh)
        isRecommendDataLoaded = true
        isRecommendRequesting = false
    }

    // Passes null to the two-page controller and reopens the location gate at once, so the next
    // refresh can locate again.
    fun getWeatherFail(status: String, msg: String) {
        stopRefresh()
        twoPageController?.onWeatherGetted(null)
        isWeatherRequesting = false
        isNeedLocation = true
    }

    // Failures clear only the requesting flag. The loaded flag stays false, so the next onRefresh
    // retries.
    override fun getSectionFail(status: String, msg: String) {
        isSectionRequesting = false
    }

    override fun getWebsiteFail(status: String, msg: String) {
        isWebsiteRequesting = false
    }

    override fun getHomeTabsFail(status: String, msg: String) {
        isHomeTabsRequesting = false
    }

    override fun getRecommendSiteFail(status: String, msg: String) {
        isRecommendRequesting = false
    }


    /**
     * 下拉刷新时重新请求尚未成功的数据
     */
    override fun onRefresh() {
        // Retries weather whenever no weather request is in flight. requestLocation may still
        // return early while its 120-second gate is closed.
        if(!isWeatherRequesting) {
            if(checkPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), permissionRequestCode, false)) {
                requestLocation()
            }else{
                weatherPresenter?.requestWeather()
            }
        }
        if(!isSectionRequesting && !isSectionDataLoaded) {
            sectionPresenter?.getSection()
        }
        if(!isRecommendRequesting && !isRecommendDataLoaded) {
            recommendWebsitePresenter?.getRecommendSite()
        }
        if(!isHomeTabsRequesting && !isHomeTabsLoaded) {
            homeTabsPresenter?.loadHomeTabs()
        }
    }

    fun setBrowserControllerValue(browserController: SharkBrowserController?) {
        this.browserController = browserController
    }

    // Only the first result is checked because this request code is used for a single permission.
    // An empty result falls back to a weather request without location.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation()
            } else {
                weatherPresenter?.requestWeather()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The location listener is released in onDestroy. A fix that arrives between onDestroyView
        // and onDestroy can still reach weatherPresenter.
        LocationHelper.unregisterListener(locationListener)
        LocationHelper.stop()
        if (urlChangeDisposable != null && !urlChangeDisposable!!.isDisposed) {
            urlChangeDisposable!!.dispose()
        }
        if(newsEventDisposable!=null && !newsEventDisposable!!.isDisposed){
            newsEventDisposable!!.dispose()
        }
    }

    fun refreshCurrentFragment() {
        (tabFragments[viewPager.currentItem]).refreshNews()
        tabFragments[viewPager.currentItem].setLoading(false)
    }

    fun scrollCurrentToTop(){
        // Any failure, such as a missing page, view or list, is caught, and the call then does
        // nothing.
        try {
            (tabFragments[viewPager?.currentItem!!].view!!.findViewById(R.id.commonList) as RecyclerViewEmptySupport).scrollToPosition(0)
        }catch (e:Exception){
        }
    }

    fun setVpScrollEnable(scroll: Boolean) {
        viewPager.setScroll(scroll)
    }

    fun getVpScrollState(): Boolean? {
        // Returns false when the pager reference is null. The result is never null.
        return viewPager?.isScroll ?: false
    }

    // Broadcasts the on-top state to the browser controller, the two-page controller and every tab
    // page, each tab cast to BaseTabFragment.
    fun viewOnTop() {
        browserController?.setNewsOnTop(true)
        twoPageController?.setNesViewpagerIsTop(true)
        browserController?.setBottomBarOnTop(true)
        for (fragment in tabFragments) {
            (fragment as BaseTabFragment).setViewOnTop(true)
        }
    }

    fun viewNotOnTop() {
        // Clearing the flag lets collapseAppBar and tab selection collapse the app bar again.
        isAppBarCollapsed = false
        browserController?.setNewsOnTop(false)
        twoPageController?.setNesViewpagerIsTop(false)
        browserController?.setBottomBarOnTop(false)
        for (fragment in tabFragments) {
            (fragment as BaseTabFragment).setViewOnTop(false)
        }
    }

    /**
     * 新二级界面搜索框点击事件
     */
    fun initTopSearch() {
        // Every ACTION_UP first reports a search input click. Then it decides between the icon and
        // the search screen. For example, left 20, drawable width 48 and touchWidth 30 treat rawX
        // ≤ 98 as an icon tap. Returning false lets the view process the event too.
        searchInputTwoPage.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                val drawable = searchInputTwoPage.compoundDrawables[0]
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        browserController?.onSearchInputClick()
                        if (drawable != null) {
                            if (event.rawX <= searchInputTwoPage.left + drawable.bounds.width() + touchWidth) {
                                browserController?.onSearchIconClick()
                            } else {
                                browserController?.toSearchActivity()
                            }
                        } else {
                            browserController?.toSearchActivity()
                        }
                    }
                }
                return false
            }
        })
        // With no key listener, the box does not accept typed input and acts only as a touch
        // target.
        searchInputTwoPage.keyListener = null
    }

}
