/*
 * Builds the browser's home screen as a FrameLayout holding a two-page pager: page 0 is the main
 * home fragment and page 1 is an optional second-screen fragment. Swipes on the pager and scrolls
 * inside the main fragment both feed an offset from 0 to 1 into moveSearchBoxWithGestures, which
 * slides, shrinks and restyles the search box and fades the weather block and logo. Weather data
 * comes from WeatherPresenter, which calls back into getWeatherSuccess. When location permission
 * is granted, a one-shot LocationHelper fix supplies the longitude,latitude string for the weather
 * request. Setup runs only from the three-argument constructor, and switchBgLightMode restyles the
 * views for the current home page mode and night mode.
 */
package com.zendarel.sharkbrowser.module.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.binioter.guideview.GuideBuilder
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.adapter.base.McFragmentPagerAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.WeatherData
import com.zendarel.sharkbrowser.data.emus.HomePageMode
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.ext.checkPermissions
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.dpToPxFloat
import com.zendarel.sharkbrowser.fragment.HomeMainFragment
import com.zendarel.sharkbrowser.fragment.HomeScreenFragment
import com.zendarel.sharkbrowser.manager.GuideManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.module.browser.SharkBrowserController
import com.zendarel.sharkbrowser.presenter.WeatherContract
import com.zendarel.sharkbrowser.presenter.WeatherPresenter
import com.zendarel.sharkbrowser.service.LocationHelper
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.widget.FatherNoScrollViewPager
import com.calsavik.ext.logTagged
import com.calsavik.ext.logVerbose
import java.util.ArrayList
import kotlin.math.abs
import org.jetbrains.anko.doAsync

class BrowserHomePage(context: Context) : FrameLayout(context), WeatherContract.View {

    /**
     * Every use goes through a safe call, so a null controller turns the search, scan and weather
     * taps into no-ops.
     */
    internal var mBrowserController: SharkBrowserController? = null
    /**
     * Created eagerly, so it is always available and always sits at page 0 of the pager.
     */
    private var mHomeMainFragment: HomeMainFragment = HomeMainFragment.newInstance()

    private var mScreenShot: Bitmap? = null

    /**
     * Stays null until the delayed add in initView or showSecondScreen(true) creates it; once
     * created it is kept and reused.
     */
    private var mScreenFragment: HomeScreenFragment? = null

    private var weatherPresenter: WeatherPresenter? = null
    /**
     * Empty until the first location fix arrives, then holds "longitude,latitude", for example
     * "121.5,31.2".
     */
    private var mLatLng = ""

    /**
     * Only this constructor runs setup. Both fields must be assigned before initBrowserHomePage,
     * because initView passes them to the fragment and the adapter; the one-argument constructor
     * alone leaves mFragmentManager uninitialised.
     */
    constructor(
        context: Context,
        fragmentManager: FragmentManager,
        browserController: SharkBrowserController?
    ) : this(context) {
        mBrowserController = browserController
        mFragmentManager = fragmentManager
        initBrowserHomePage()
    }

    override fun getWeatherSuccess(weatherData: WeatherData) {
        setWeather(weatherData)
    }

    @SuppressLint("SetTextI18n")
    private fun setWeather(weatherData: WeatherData?) {
        if (context == null || weatherData == null) {
            return
        }
        try {
            logVerbose(this, "setWeather weatherData----->$weatherData")
            // Takes the text between the first full-width colon and the degree sign, so a date
            // ending in "：25℃" shows "25°". If there is no colon, indexOf gives -1 and the cut
            // starts at 0. If there is no "℃", substring throws, the catch below swallows it, and
            // none of the views are updated.
            val temp: String = weatherData.date.substring(weatherData.date.indexOf("：") + 1, weatherData.date.indexOf("℃"))
            findViewById<TextView>(R.id.temperature).text = temp + "°"
            findViewById<TextView>(R.id.region).text =
                weatherData.currentCity + "  " + weatherData.weather
            findViewById<TextView>(R.id.airQuality).text =
                weatherData.quality + "  " + weatherData.aqi
            val airQualityColor: Int
            // The checks run in this order and the first substring match wins; a label matching
            // none of them gets the fine colour.
            airQualityColor = when {
                weatherData.quality.contains("重度") -> {
                    R.color.quality_severe
                }
                weatherData.quality.contains("中度") -> {
                    R.color.quality_moderate
                }
                weatherData.quality.contains("轻度") -> {
                    R.color.quality_mild
                }
                weatherData.quality.contains("良") -> {
                    R.color.quality_fine
                }
                weatherData.quality.contains("优") -> {
                    R.color.quality_optimal
                }
                else -> {
                    R.color.quality_fine
                }
            }
            findViewById<TextView>(R.id.airQuality).setTextColor(
                ContextCompat.getColor(
                    context,
                    airQualityColor
                )
            )
            // The weather block is only revealed once every field has been filled without an
            // exception.
            findViewById<FrameLayout>(R.id.weatherBox).visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Assigned by the three-argument constructor before initView builds the adapter with it.
     */
    private lateinit var mFragmentManager: FragmentManager
    // Kept once found: initView changes the pager's id to hashCode(), so a later lookup by
    // R.id.homeViewPagerTwoPage would find nothing.
    private val homeViewPagerTwoPage: FatherNoScrollViewPager by lazy { findViewById<FatherNoScrollViewPager>(R.id.homeViewPagerTwoPage) }
    /**
     * fragmentList and titleList are handed to the adapter; the delayed second-screen add appends
     * to both before notifying it.
     */
    private var fragmentList: MutableList<Fragment> = ArrayList()
    private var titleList: MutableList<String> = ArrayList()
    private var mTwoHomeFragmentAdapter: McFragmentPagerAdapter? = null

    /**
     * This order is required: initEvent looks up the inflated views and the pager, and initData's
     * location request uses the presenter that initView creates.
     */
    private fun initBrowserHomePage() {
        initView()
        initEvent()
        initData()
    }

    private fun initData() {
        requestLocation()
    }

    /**
     * Preference key read with a default of true, meaning the guide has not yet been shown; it is
     * set to false once the guide appears.
     */
    private val KEY_NOVELSEARCHRECOMMENDGUIDE = "key_NovelSearchRecommendGuide"

    @SuppressLint("ClickableViewAccessibility")
    private fun initEvent() {
        // Tapping the search background and tapping the search icon both open the search screen.
        findViewById<RelativeLayout>(R.id.searchInputBgBox).setOnClickListener {
            mBrowserController?.toSearchActivity()
        }
        findViewById<ImageView>(R.id.homeScan).setOnClickListener {
            mBrowserController?.toQrCodeScan()
        }

        findViewById<ImageView>(R.id.homeSearch).setOnClickListener{
            mBrowserController?.toSearchActivity()
        }
        // The engine's icon: a long press switches the search engine.
        findViewById<ImageView>(R.id.homeSearch).setOnLongClickListener {
            mBrowserController?.showSeCheckDialog()
            true
        }

        // The listener receives this page so it can call back into it.
        findViewById<ImageView>(R.id.homeSpeechSearch).setOnClickListener(
            HomeSpeechSearchListener(
                this
            )
        )

        // When checkPermissions reports no coarse-location permission, a dialog asks the user, and
        // its confirm button calls requestLocation(true). The weather page loads straight away in
        // either case, so it carries only a location that has already arrived.
        findViewById<FrameLayout>(R.id.weatherBox).setOnClickListener {
            if (!(context as BrowserActivity).checkPermissions(
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    0,
                    false
                )
            ) {
                val commonDialog = CommonDialog(
                    context as BrowserActivity,
                    true,
                    resources.getString(R.string.title_get_location)
                )
                commonDialog.setBtnClickCallback(object : CommonDialog.BtnClickCallback {
                    override fun onCancelBtnClick(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onConfirmBtnClick(dialog: Dialog) {
                        requestLocation(true)
                        dialog.dismiss()
                    }
                })
                commonDialog.show()
                commonDialog.setConfirmBtnText("开启")
                commonDialog.setCancelBtnText("取消")
            } else {
                requestLocation(true)
            }
            // The location query is appended only when a fix has already filled mLatLng.
            mBrowserController?.loadUrl("http://m.iapple123.com/weather" + if (mLatLng.isEmpty()) "" else "?location=$mLatLng")
        }
        // 记录偏移的值
        var lastPositionOffset = 0f
        // lastPositionOffset is captured by both this listener and the main fragment's scroll
        // callback, so pager swipes can lock out the inner scroll handling.
        homeViewPagerTwoPage
            .setOnPageChangeListener(object :
                ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                /**
                 *
                 * @param position    当前第几页，从0开始
                 * @param positionOffset  偏移百分比，范围0~1
                 * @param positionOffsetPixels   偏移了多少像素
                 */
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    /*匹配主页面手势滑动,监测上页面快滑会跳跃，这里过滤一下*/
                    if (abs(positionOffset - lastPositionOffset) > 0.3) return
                    // Once the search box sits at its full upward offset, pager scrolls stop
                    // moving it, and lastPositionOffset is not updated. Offsets that jump by more
                    // than 0.3 from the last accepted value are skipped: after 0.1 is accepted,
                    // 0.5 is ignored.
                    if (findViewById<FrameLayout>(R.id.searchBoxLayout).translationY == (-SEARCH_BOX_OFFSET_DP).dpToPxFloat()) return
                    lastPositionOffset = positionOffset
                    moveSearchBoxWithGestures(positionOffset, 0)
                    mScreenFragment?.updateScreen2Translation(positionOffset)
                    // A swipe that is almost complete, above 0.99, resets the main fragment's
                    // scroll view.
                    if (positionOffset > 0.99f) {
                        mHomeMainFragment.restoreScrollView()
                    }
                }

                override fun onPageSelected(position: Int) {
                }
            })
        // Inner scrolling moves the search box only on page 0, and only while the last accepted
        // pager offset is below 0.7.
        mHomeMainFragment.setOnScrollCallback {
            if (homeViewPagerTwoPage.currentItem == 0 && lastPositionOffset < 0.7f) {
                moveSearchBoxWithGestures(it, 1)
                mScreenFragment?.updateScreen2Translation(it)
            }
        }
    }

    private fun initView() {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Inflates the layout into this view, so later findViewById calls search this page's own
        // children.
        View.inflate(context, R.layout.view_browser_home_two_page, this)
        homeViewPagerTwoPage.setScroll(true)
        // 加载界面
        homeViewPagerTwoPage.offscreenPageLimit = 4
        mHomeMainFragment.setBrowserController(mBrowserController)
        fragmentList.add(mHomeMainFragment)
        titleList.add("1")
        // 添加第二屏
        var isShowSecondScreen = SettingsManager
                .getBoolean("key_show_second_screen", true)
        // The second screen is added 500 ms later. By then the adapter built below exists, so
        // notifyDataSetChanged reaches it and page 2 appears.
        if (isShowSecondScreen) postDelayed (object : Runnable {
            override fun run() {
                mScreenFragment = HomeScreenFragment.newInstance()
                mScreenFragment?.setBrowserController(mBrowserController)
                fragmentList.add(mScreenFragment!!)
                titleList.add("2")
                mTwoHomeFragmentAdapter?.notifyDataSetChanged()
            }
        }, 500)

        mTwoHomeFragmentAdapter =
            McFragmentPagerAdapter(mFragmentManager, fragmentList, titleList, McFragmentPagerAdapter.currentId())
        // After this call the pager no longer answers to its layout id; the lazy property above
        // has already cached it.
        homeViewPagerTwoPage.setId(hashCode())
        homeViewPagerTwoPage.adapter =
            mTwoHomeFragmentAdapter
        homeViewPagerTwoPage.setCurrentItem(0)

        // The presenter is created before initData runs, so requestLocation can use it. updateSe
        // and switchBgLightMode come after inflation because both look up views.
        weatherPresenter = WeatherPresenter(this)
        updateSe()
        switchBgLightMode()
    }

    /**
     * One-shot listener. A null location is ignored and listening continues. The first non-null
     * fix stores longitude before latitude (latitude 31.2, longitude 121.5 gives "121.5,31.2"),
     * requests the weather, then unregisters this listener and stops LocationHelper.
     */
    private var mLocationListener = object : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation?) {
            logTagged("setWeather onReceiveLocation", "lat----->${location?.latitude}")
            logTagged("setWeather onReceiveLocation", "lon----->${location?.longitude}")
            if (location != null) {
                val latitude = location.latitude
                val longitude = location.longitude
                mLatLng = "$longitude,$latitude"
                weatherPresenter?.requestWeatherByCity(mLatLng)
                LocationHelper.unregisterListener(this)
                LocationHelper.stop()
            }
        }

    }

    /**
     * isNeed2Request is passed to checkPermissions along with REQUEST_CODE_LOCATION. When
     * permission is granted, location setup runs on a background thread; otherwise the weather is
     * requested without coordinates.
     */
    fun requestLocation(isNeed2Request: Boolean = false) {
        if ((context as Activity).checkPermissions(
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_CODE_LOCATION,
                isNeed2Request
            )
        ) {
            // Show the cached weather while the location is looked up.
            weatherPresenter?.getWeatherByCache()
            doAsync {
                LocationHelper.initialize(SharkApp.instance)
                LocationHelper.registerListener(mLocationListener)
                LocationHelper.start()

            }
        } else {
            weatherPresenter?.requestWeather()
        }
    }

    /**
     * Returns 0 for the main page and 1 for the second screen.
     */
    fun getShowPage(): Int {
        return homeViewPagerTwoPage.currentItem
    }

    /**
     * Runs UpdateSeTask on a background thread through anko's doAsync, with no exception handler.
     */
    fun updateSe() {
        doAsync(null, UpdateSeTask(this@BrowserHomePage))
    }

    fun setAppBarLayoutScrollEnable(enable: Boolean) {
        mHomeMainFragment.setAppBarLayoutScrollEnable(enable)
    }

    /**
     * Uses the same indices as getShowPage.
     */
    fun setCurrentShowPage(pageIndex: Int) {
        homeViewPagerTwoPage.currentItem = pageIndex
    }

    fun setHomeIconBg() {
        mHomeMainFragment.notifyHomeListView()
    }

    /**
     * Showing reuses the existing second-screen fragment if one was created. Hiding requires that
     * one exists, or the !! throws. It retires the old adapter through changeId and removes the
     * fragment from fragmentList, then builds and installs a new adapter with nextId.
     * mScreenFragment stays set, so a later show adds the same instance again.
     */
    fun showSecondScreen(show: Boolean) {
        if (show) {
            // 添加
            if (mScreenFragment == null) {
                mScreenFragment = HomeScreenFragment.newInstance()
                mScreenFragment?.setBrowserController(mBrowserController)
            }
            mTwoHomeFragmentAdapter?.addFragment(mScreenFragment)

        } else {
            // 移除
            mTwoHomeFragmentAdapter?.changeId()
            fragmentList.remove(mScreenFragment!!)
            mTwoHomeFragmentAdapter =
                McFragmentPagerAdapter(mFragmentManager, fragmentList, titleList, McFragmentPagerAdapter.nextId())
            mTwoHomeFragmentAdapter?.notifyDataSetChanged()
            homeViewPagerTwoPage.setAdapter(mTwoHomeFragmentAdapter)
        }
    }

    /**
     * Undoes toHomeBookmarkEditMode.
     */
    fun exitHomeBookmarkEditMode() {
        findViewById<RelativeLayout>(R.id.searchInputBgBox).alpha = 1f
        findViewById<RelativeLayout>(R.id.searchInputBgBox).isEnabled = true
    }

    /**
     * Offset 0 means the resting layout and 1 means fully collapsed. translationY is offset × -250
     * dp, so 0.5 lifts the box 125 dp. The weather block and logo stay fully opaque until the
     * offset passes 0.1, then their alpha follows 1 - offset.
     */
    fun moveSearchBoxWithGestures(positionOffset: Float, direction: Int) {
        findViewById<FrameLayout>(R.id.searchBoxLayout).translationY = positionOffset * (-SEARCH_BOX_OFFSET_DP).dpToPxFloat()
        val alpha = (1 - positionOffset)
        if (alpha > 0.9) {
            //总体透明度
            findViewById<FrameLayout>(R.id.weatherBox).alpha = 1f
            findViewById<ImageView>(R.id.homeLogo).alpha = 1f
        } else {
            //天气模块透明
            findViewById<FrameLayout>(R.id.weatherBox).alpha = alpha
            findViewById<ImageView>(R.id.homeLogo).alpha = alpha
        }
        // Margins change only above 0.8 and otherwise keep their last value. At offset 0.9, alpha
        // is 0.1, so both margins become 7 dp and the hint alpha is (0.2-0.1)/0.2 = 0.5, reaching
        // 1 at offset 1.
        if (positionOffset > 0.8) {
            val dp = (alpha * 70f.dpToPxFloat()).toInt()
            //搜索框在0.8~1的范围 改变搜索栏的宽度，左边，右上角的图标边距在0到70dp之间渐变
            val layoutParamsLeft =
                findViewById<ImageView>(R.id.homeSearch).layoutParams as ViewGroup.MarginLayoutParams
            layoutParamsLeft.leftMargin = dp
            val layoutParamsRight =
                findViewById<ImageView>(R.id.homeScan).layoutParams as ViewGroup.MarginLayoutParams
            layoutParamsRight.rightMargin = dp
            //搜索提示也相应变化
            findViewById<TextView>(R.id.homeSearchHintText).alpha = (0.2f - alpha) / 0.2f
        } else {
            findViewById<TextView>(R.id.homeSearchHintText).alpha = 0f
        }

        if (positionOffset > 0.9) {
            findViewById<TextView>(R.id.homeSearchDivideLine).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.homeSearchDivideLine).visibility = View.GONE
        }
        // In Default mode the stroke thins from 2 dp to 0 as alpha falls; other modes draw no
        // stroke.
        val shape = findViewById<RelativeLayout>(R.id.searchInputBgBox).background as? GradientDrawable
        if (BrowserHelper.getHomePageMode() == HomePageMode.Default) {
            shape?.setStroke(
                (2f.dpToPxFloat() * alpha).toInt(),
                resources.getColor(R.color.newMainEditSoildBg)
            ) //描边
        } else {
            shape?.setStroke(0, resources.getColor(R.color.newMainEditSoildBg))
        }
        // The box height goes from 60 dp down to 30 dp: 45 dp at offset 0.5. requestLayout applies
        // the new height and the margin changes made above.
        findViewById<RelativeLayout>(R.id.searchInputBgBox).layoutParams.height =
            (60f.dpToPxFloat() - 30f.dpToPxFloat() * positionOffset).toInt()
        findViewById<RelativeLayout>(R.id.searchInputBgBox).requestLayout()
    }

    /**
     * Turns finger swiping between the two pages on or off.
     */
    fun homeVpIsScroll(isScroll:Boolean){
        homeViewPagerTwoPage.setScroll(isScroll)
    }

    /**
     * Forwards to the main fragment, which reloads its bookmark grid.
     */
    fun loadData() {
        mHomeMainFragment.loadHomeBookmarkData()
    }

    /**
     * Skipped before layout, while the size is still 0. Each call allocates a new RGB_565 bitmap,
     * which has no alpha, and draws this view into it. If the allocation throws, the previous
     * bitmap, if any, is redrawn instead.
     */
    fun refreshScreenShot() {
        if (width == 0 || height == 0) return
        try {
            mScreenShot = Bitmap.createBitmap(
                width, height,
                Bitmap.Config.RGB_565
            )
        } catch (e: Exception) {
            logTagged("refreshScreenShot", "${e.message}")
        }
        val canvas = mScreenShot?.let { Canvas(it) }
        canvas?.let { this.draw(it) }
    }

    /**
     * Hands an activity result to the main fragment; the overload below adds a single bookmark
     * directly.
     */
    fun updateHomeBookMark(data: Intent) {
        mHomeMainFragment.onActivityResultData(data)
    }

    fun updateHomeBookMark(data: HomeBookmarkBean){
        mHomeMainFragment.addHomeBookmark(data)
    }

    /**
     * Toggles between the two pages. From page 1 it always returns to page 0.
     */
    fun restoration() {
        if (homeViewPagerTwoPage.currentItem == 0) {
            homeViewPagerTwoPage.setCurrentItem(1)
        } else {
            homeViewPagerTwoPage.setCurrentItem(0)
        }
    }

    /**
     * Shows a one-time highlight around the search box. It returns early once the preference
     * records that the guide was shown. That flag is cleared only in onShown, so a guide that
     * never appears is offered again next time.
     */
    fun showNovelSearchRecommendGuide() {
        val imageView = ImageView(context)
        imageView.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.guide_fiction_prompt_home
            )
        )
        if (!SettingsManager.getBoolean(KEY_NOVELSEARCHRECOMMENDGUIDE, true)) return
        val builder = GuideBuilder()
        builder.setTargetView(findViewById<RelativeLayout>(R.id.searchInputBgBox))
            .setAlpha(50)
            .setAutoDismiss(true)
            .setHighTargetPadding(15f.dpToPx())
            .setHighTargetCorner(0)
            .setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
                override fun onShown() {
                    SettingsManager.put(KEY_NOVELSEARCHRECOMMENDGUIDE, false)
                }

                override fun onDismiss() {
                }
            }).addComponent(
                GuideManager.GuideViewComponent(
                    imageView,
                    4,
                    0,
                    0,
                    32
                )
            )
        // Showing is posted 200 ms later on the search box so the target view has been laid out.
        val mGuide = builder.createGuide()
        findViewById<RelativeLayout>(R.id.searchInputBgBox).postDelayed(object : Runnable {
            override fun run() {
                mGuide.show(context as Activity)
            }
        }, 200)

    }

    /**
     * The second screen is restyled first and may still be null during the 500 ms delay. The
     * method returns early if the layout is not inflated. The logo is reset to the default image,
     * and only the light custom mode replaces it.
     */
    fun switchBgLightMode() {
        mScreenFragment?.switchBgLightMode()
        if (findViewById<RelativeLayout>(R.id.searchInputBgBox) == null) return
        setHomeIconBg()
        updateSe()
        findViewById<ImageView>(R.id.homeLogo).setImageResource(R.drawable.logo_shark_home)
        // 自定义黑色
        if (BrowserHelper.getHomePageMode() == HomePageMode.CostomDark) {
            // In both custom modes the background is swapped in a posted runnable rather than
            // immediately.
            findViewById<RelativeLayout>(R.id.searchInputBgBox).post {
                findViewById<RelativeLayout>(R.id.searchInputBgBox).background =
                    ContextCompat.getDrawable(context, R.drawable.edittext_home_costom_bg)
            }
            findViewById<TextView>(R.id.region).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.weatherTextColor
                )
            )
            findViewById<TextView>(R.id.temperature).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.weatherTextColor
                )
            )
            findViewById<ImageView>(R.id.homeSearch)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.icon_search_input
                    )
                )
            findViewById<ImageView>(R.id.homeScan)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.icon_scan_normal
                    )
                )
        } else if (BrowserHelper.getHomePageMode() == HomePageMode.CostomLight) {
            findViewById<RelativeLayout>(R.id.searchInputBgBox).post {
                findViewById<RelativeLayout>(R.id.searchInputBgBox).background =
                    ContextCompat.getDrawable(context, R.drawable.edittext_home_costom_bg)
            }
            findViewById<ImageView>(R.id.homeLogo).setImageResource(R.drawable.logo_shark_home_light)
            findViewById<TextView>(R.id.region).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
            findViewById<TextView>(R.id.temperature).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.white
                )
            )
            findViewById<ImageView>(R.id.homeSearch)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.icon_search_input_light
                    )
                )
            findViewById<ImageView>(R.id.homeScan)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.icon_scan_normal_light
                    )
                )
        } else {
            // On page 1 the search box is collapsed, so its stroke is cleared to match
            // moveSearchBoxWithGestures at full offset.
            if (homeViewPagerTwoPage.currentItem == 1) {
                val shape =
                    findViewById<RelativeLayout>(R.id.searchInputBgBox).background as? GradientDrawable
                shape?.setStroke(0, resources.getColor(R.color.newMainEditSoildBg)) //描边
            }
            findViewById<ImageView>(R.id.homeSearch)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.icon_search_input
                    )
                )
            findViewById<ImageView>(R.id.homeScan)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.icon_scan_normal
                    )
                )
            // In night mode the logo is dimmed to 0.6 and the weather text turns grey. Otherwise
            // full opacity and the theme weather colour are restored.
            if (BrowserHelper.isNightMode()) {
                findViewById<ImageView>(R.id.homeLogo)?.alpha = 0.6f
                findViewById<TextView>(R.id.temperature).setTextColor(Color.parseColor("#666666"))
                findViewById<TextView>(R.id.region).setTextColor(Color.parseColor("#666666"))
            } else {
                findViewById<ImageView>(R.id.homeLogo)?.alpha = 1f
                findViewById<TextView>(R.id.temperature).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.weatherTextColor
                    )
                )
                findViewById<TextView>(R.id.region).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.weatherTextColor
                    )
                )
            }
            if (BrowserHelper.getHomePageMode()==HomePageMode.Default){
                findViewById<RelativeLayout>(R.id.searchInputBgBox).background =
                    ContextCompat.getDrawable(context, R.drawable.edittext_home)
            }
            findViewById<TextView>(R.id.airQuality).background =
                ContextCompat.getDrawable(context, R.drawable.bg_rectangular_gray_radius_999)
        }
    }

    /**
     * Dims the search box to 0.3 and disables it while bookmarks are being edited;
     * exitHomeBookmarkEditMode reverses this.
     */
    fun toHomeBookmarkEditMode() {
        findViewById<RelativeLayout>(R.id.searchInputBgBox).alpha = 0.3f
        findViewById<RelativeLayout>(R.id.searchInputBgBox).isEnabled = false
    }

    companion object {
        /**
         * REQUEST_CODE_LOCATION is the request code given to checkPermissions.
         * SEARCH_BOX_OFFSET_DP is the search box's maximum upward travel in dp, and the pager
         * listener compares against it to detect a fully collapsed box.
         */
        const val REQUEST_CODE_LOCATION = 0X1005
        const val SEARCH_BOX_OFFSET_DP = 250f
    }
}
