package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.db.bean.NewsRetBean

/**
 * showError carries the page being loaded, so a failure can be tied to that request.
 */
class NewsContract {

    interface View {
        fun showNews(newsRetBean: NewsRetBean)

        fun showError(errorCode: String, error: String, currentPage: Int)

        fun showNextPage(newsRetBean: NewsRetBean)

        fun showLoading()
    }

    interface Presenter {
        /**
         * The implementation forwards these arguments to the news request in this same order.
         */
        fun getNews(
            cateid: String,
            needct: Int,
            totalsize: Int,
            start: String,
            keyword: String,
            expert: Int,
            city: String,
            lng: Float,
            lat: Float,
            stamp: String
        )

    }
}
