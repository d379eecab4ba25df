/*
 * Loads the book shop list. The view is told loading has begun, then Gson decodes the raw response
 * string straight into BookShopBean items using BookShopListTypeToken.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.JsonSyntaxException
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.db.bean.BookShopBean
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder
import org.json.JSONException

class BookShopPresenter(private val mView: BookShopContract.View? = null) : BookShopContract.Presenter {
    override fun getBookShopfData() {
        mView?.showLoading()
        SharkApiImpl().requestHotwords(object : CommonObserver(CommonObserver.typeString) {
            override fun onSuccess(retString: String) {
                try {
                    val listType = BookShopListTypeToken().type
                    // The whole body must be a JSON array; malformed text raises
                    // JsonSyntaxException, and the view gets -404 instead of a list.
                    val bookShops = GsonHolder.gson?.fromJson<List<BookShopBean>>(retString, listType) as List<BookShopBean>
                    mView?.showBookShops(bookShops)
                } catch (e: JSONException) {
                    mView?.showError("-404", "json exception")
                } catch (e: JsonSyntaxException) {
                    mView?.showError("-404", "json exception")
                }
            }
            // Network or server failures pass their own status and message through unchanged.
            override fun onFailure(status: String, msg: String) {
                mView?.showError(status, msg)
            }
        })
    }
}
