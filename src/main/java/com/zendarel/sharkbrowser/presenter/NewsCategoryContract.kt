package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.db.bean.NewsCategoryBean

/**
 * Error codes are strings so server return codes and transport statuses share one callback.
 */
class NewsCategoryContract {

    interface View {

        fun showNewsCategory(newsCategoryBean: NewsCategoryBean)

        fun showError(errorCode: String, msg: String)

        fun showLoading()

    }

    interface Presenter {
        fun getNewsCategory()
    }
}
