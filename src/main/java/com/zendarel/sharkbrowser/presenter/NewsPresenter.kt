/*
 * Loads one page of news for a category. The cache lookup and the network request both use cateid,
 * and only successful responses are written back to the cache. Every failure path reports the page
 * index passed in.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.JsonSyntaxException
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.db.bean.NewsRetBean
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder

/**
 * Shows cached news for the category first, then delivers the network result through getNewsSuccess.
 */
class NewsPresenter constructor(private val mView: NewsContract.View? = null) : NewsContract.Presenter {

    /**
     * These parameter names differ from NewsContract's. Named arguments resolve against the
     * caller's static type, so callers using the interface must use its names.
     */
    override fun getNews(
        cateid: String,
        index: Int,
        size: Int,
        startKey: String,
        newKey: String,
        idx: Int,
        city: String,
        lng: Float,
        lat: Float,
        passback: String
    ) {
        mView?.getNewsStart()
        // The cache is keyed by category, so switching categories shows only that category's last
        // saved response.
        val settingsBean = SettingsManager.getNewsCache(cateid)
        settingsBean?.let {
            mView?.getNewsCache(it)
        }
        SharkApiImpl().requestNewsList(
            cateid,
            index,
            size,
            startKey,
            newKey,
            idx,
            city,
            lng,
            lat,
            passback,
            object : CommonObserver(CommonObserver.typeString) {
                override fun onSuccess(retString: String) {
                    try {
                        var newsRetBean = GsonHolder.gson?.fromJson(retString, NewsRetBean::class.java) as NewsRetBean
                        if (newsRetBean.returnCode == 10000) {
                            mView?.getNewsSuccess(newsRetBean)
                            // The save happens only for returnCode 10000, and only after the view
                            // has been given the parsed bean.
                            SettingsManager.saveNewsCache(retString, cateid)
                        } else {
                            // Any other returnCode reaches the view as a string, with the server
                            // message and the requested index.
                            mView?.getNewsFail(newsRetBean.returnCode.toString(), newsRetBean.msg, index)
                        }
                    } catch (e: JsonSyntaxException) {
                        mView?.getNewsFail("-404", "json exception", index)
                    }
                }

                override fun onFailure(status: String, msg: String) {
                    // Network failures reach the view with the same index, so it can match them to
                    // the page it asked for.
                    mView?.getNewsFail(status, msg, index)
                }

            })

    }
}
