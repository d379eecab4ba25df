/*
 * Fetches the home bookmark list through the app-config request and reports it to an optional
 * view. loadHomeBookmarks signals the start, then makes the request inside doAsync, and the
 * observer either parses the response into a website list for the view or forwards a failure
 * status and message.
 */
package com.zendarel.sharkbrowser.presenter

import com.google.gson.JsonSyntaxException
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.data.HomeWebSiteRetDate
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder
import org.jetbrains.anko.doAsync

/**
 * With a null view every callback is skipped by the safe calls, but the request is still made.
 */
class HomeBookmarkPresenter(private val mView: HomeBookmarkContract.View? = null) :
    HomeBookmarkContract.Presenter {

    override fun loadHomeBookmarks() {
        mView?.getHomeBookmarkStart()
        doAsync {
            SharkApiImpl().requestAppConfig(object : CommonObserver() {
                override fun onSuccess(retString: String) {
                    // For a 12-character response, substring(1, 11) hands the middle 10 characters
                    // to Gson.
                    try {
                        // the response is wrapped in one extra character on each side
                        val date = GsonHolder.gson
                            ?.fromJson(
                                retString.substring(1, retString.length - 1),
                                HomeWebSiteRetDate::class.java
                            ) as HomeWebSiteRetDate
                        mView?.getHomeBookmarkSuccess(date.lstWebSite)
                    } catch (e: JsonSyntaxException) {
                        mView?.getHomeBookmarkFail("-404", "json exception")
                    }
                }

                override fun onFailure(status: String, msg: String) {
                    mView?.getHomeBookmarkFail(status, msg)
                }
            })
        }
    }
}
