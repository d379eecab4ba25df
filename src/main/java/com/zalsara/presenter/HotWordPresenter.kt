/*
 * Loads hot words in two stages: it first shows the rows cached in the local database, then
 * requests suggestions from the server, parses them, replaces the cache and shows the fresh list.
 * The view is optional, so every view call is skipped when none was passed. Parse and storage
 * errors reach showError3 with code -404, and request failures pass the status and message through
 * unchanged.
 */
package com.zalsara.presenter

import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HotWordBean
import com.calsavik.base.download.CommonObserver
import com.zendarel.sharkbrowser.db.DaoHelper
import org.json.JSONObject

class HotWordPresenter(private val mView: HotWordContract.View? = null) :
    HotWordContract.Presenter {


    /**
     * 先展示本地缓存的热词，再请求服务器并刷新缓存
     */
    override fun getHotWord(code: String) {
        mView?.showLoading()
        // The !! throws if no DAO session or query result exists; with an empty cache nothing is
        // shown until the request returns.
        val hotWordBeans = DBManager.daoSession!!.hotWordBeanDao?.let { DaoHelper.queryAll(it) }!!
        if (hotWordBeans.isNotEmpty()) {
            mView?.showHotWords(hotWordBeans)
        }


        SharkApiImpl().requestSogouSuggest(object : CommonObserver() {
            override fun onSuccess(retString: String) {
                val itemDataLists: MutableList<HotWordBean> = mutableListOf()
                try {
                    var hot: JSONObject? = null
                    val jsonObject = JSONObject(retString)
                    hot = jsonObject.getJSONObject("hot")
                    val iterator = hot.keys()
                    var key: String
                    var value: JSONObject
                    while (iterator.hasNext()) {
                        key = iterator.next()
                        value = hot.getJSONObject(key)
                        val hotWordBean = HotWordBean()
                        // Each key of the hot object becomes the row id, so {"hot":{"3":{...}}}
                        // gives id 3, and a non-numeric key throws into the catch.
                        hotWordBean.id = key.toLong()
                        hotWordBean.url = value.getString("url")
                        hotWordBean.word = value.getString("word")
                        itemDataLists.add(hotWordBean)
                    }
                    // Storage starts only after the whole reply has parsed, so a malformed reply
                    // leaves the old cache intact.
                    val session = DBManager.daoSession!!
                    val hotWordBeans = session.hotWordBeanDao?.let { DaoHelper.queryAll(it) }!!
                    // Old rows are deleted before the insert, so the cache holds only the latest
                    // reply.
                    if (hotWordBeans.isNotEmpty()) {
                        session.hotWordBeanDao?.deleteAll()
                    }
                    session.hotWordBeanDao?.let { DaoHelper.insertInTx(it, itemDataLists) }
                    mView?.showHotWords(itemDataLists)
                } catch (e: Exception) {
                    e.printStackTrace()
                    mView?.showError3("-404", "json exception")
                }

            }

            override fun onFailure(status: String, msg: String) {
                mView?.showError3(status, msg)
            }
        })
    }

}
