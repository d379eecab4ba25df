package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.db.bean.HomeTabBean

/**
 * 首页标签页
 */
class HomeTabsContract {
    /**
     * Two list callbacks: getHomeTabsCache for a load and getHomeTabsSuccess for a later change.
     */
    interface View {
        fun setTabRequesting()
        fun getHomeTabsFail(status: String, msg: String)
        fun getHomeTabsCache(tabs: List<HomeTabBean>)
        fun getHomeTabsSuccess(tabs: List<HomeTabBean>)
    }
    interface Presenter {
        fun loadHomeTabs()
    }
}
