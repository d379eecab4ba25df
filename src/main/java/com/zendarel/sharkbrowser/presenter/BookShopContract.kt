/*
 * Pairs the book shop screen's callbacks with the single presenter call that starts loading its
 * BookShopBean list.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.db.bean.BookShopBean

/**
 * 书城t数据
 */
class BookShopContract {
    interface View {
        fun showLoading()
        fun showError(status: String, msg: String)
        fun showBookShops(bookShops: List<BookShopBean>)
    }
    interface Presenter {
        fun getBookShopfData()
    }
}
