/*
 * Declares the hot word view and presenter: the presenter loads words for a code, and the view
 * shows them or an error.
 */
package com.zalsara.presenter

import com.zendarel.sharkbrowser.db.bean.HotWordBean

class HotWordContract {
    interface View {
        fun showHotWords(bookmarks: List<HotWordBean>)

        fun showError3(errorCode: String, errorMessage: String)

        fun showLoading()

    }

    interface Presenter {

        fun getHotWord(code: String)

    }

}
