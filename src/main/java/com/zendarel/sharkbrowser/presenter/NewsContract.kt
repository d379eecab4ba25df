package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.db.bean.NewsRetBean

/**
 * getNewsFail carries the page being loaded, so a failure can be tied to that request.
 */
class NewsContract {

    interface View {
        fun getNewsCache(newsRetBean: NewsRetBean)

        fun getNewsFail(errorCode: String, error: String, currentPage: Int)

        fun getNewsSuccess(newsRetBean: NewsRetBean)

        fun getNewsStart()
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
