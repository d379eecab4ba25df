/*
 * Pairs the news-category view callbacks with the single presenter call that fetches categories
 * and reports start, success or failure.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.db.bean.NewsCategoryBean

class NewsCategoryContract {

    interface View {

        fun getNewsCategorySuccess(newsCategoryBean: NewsCategoryBean)

        fun getNewsCategoryFail(errorCode: String, msg: String)

        fun getNewsCategoryStart()

    }

    interface Presenter {
        fun getNewsCategory()
    }
}
