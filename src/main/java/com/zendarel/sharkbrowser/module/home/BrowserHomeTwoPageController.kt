package com.zendarel.sharkbrowser.module.home

import com.zendarel.sharkbrowser.data.WeatherData
import com.zendarel.sharkbrowser.db.bean.SectionBean

/**
 * Callbacks from the home page's parts (news-feed first screen, second screen) to the page that
 * hosts them. HomeMainFragment handles the scroll ones; the data ones are optional.
 */
interface BrowserHomeTwoPageController {
    fun onTopScroll(scrollY: Float, isHomePage: Boolean)
    fun setNesViewpagerIsTop(isBottom: Boolean)
    fun onScrollEnable(enable: Boolean)
    fun onViewpagerHeightChanged()
    fun onWeatherGetted(weatherData: WeatherData?) {}
    fun onSectionGetted(sectionList: List<SectionBean>) {}
    fun setSectionAdapterRefresh() {}
    fun onDismissed() {}
}
