/*
 * Fetches bookshelf data through SharkApiImpl and passes the parsed result to the optional view.
 * The response string is read as a JSON object. Its website field goes to the view unchanged, and
 * the text of its list field is decoded by Gson into NovelBean items using NovelListTypeToken. A
 * parse error from either library reaches the view as status -404.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.JsonSyntaxException
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.db.bean.NovelBean
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder
import org.json.JSONException
import org.json.JSONObject

/**
 * Every view call uses ?., so a presenter built without a view still sends the request and drops
 * the result.
 */
class BookShelfPresenter(private val mView: BookShelfContract.View? = null) : BookShelfContract.Presenter {

    override fun loadNovels() {
        mView?.hideLoading()
        SharkApiImpl().requestWeather(object : CommonObserver(CommonObserver.typeString) {
            override fun onSuccess(retString: String) {
                try {
                    val obj = JSONObject(retString)
                    val website = obj.getString("website")
                    val listJson = obj.getString("list")
                    // A TypeToken subclass keeps the generic element type, which a plain List
                    // class would lose to erasure.
                    val listType = NovelListTypeToken().type
                    val novels = GsonHolder.gson?.fromJson<List<NovelBean>>(listJson, listType) as List<NovelBean>
                    mView?.showNovels(website, novels)
                } catch (e: JSONException) {
                    mView?.showError2("-404", "json exception")
                } catch (e: JsonSyntaxException) {
                    mView?.showError2("-404", "json exception")
                }
            }

            override fun onFailure(status: String, msg: String) {
                mView?.showError2(status, msg)
            }
        })
    }
}
