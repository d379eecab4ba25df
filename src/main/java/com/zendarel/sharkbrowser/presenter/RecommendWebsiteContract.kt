package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.db.bean.WebsiteBean

/**
 * Couples the recommended-sites grid with the presenter that fills it from the cache, then the
 * server.
 */
class RecommendWebsiteContract {
    interface View {
        fun getRecommendWebsiteStart()
        fun getRecommendWebsiteSuccess(websiteList: List<WebsiteBean>, isCache: Boolean = false)
        fun getRecommendSiteFail(status: String, msg: String)
    }

    interface Presenter {
        fun getRecommendSite()
    }
}
