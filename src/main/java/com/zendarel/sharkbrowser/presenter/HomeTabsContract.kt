package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.db.bean.HomeTabBean

/**
 * 首页标签页
 */
class HomeTabsContract {
    /**
     * Two list callbacks: showHomeTabs for a load and showTabsUpdated for a later change.
     */
    interface View {
        fun showLoading()
        fun showError(status: String, msg: String)
        fun showHomeTabs(tabs: List<HomeTabBean>)
        fun showTabsUpdated(tabs: List<HomeTabBean>)
    }
    interface Presenter {
        fun loadHomeTabs()
    }
}
