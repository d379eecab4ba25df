/*
 * Declares the home bookmark load call and its start, failure and success callbacks; the success
 * callback delivers HomeWebSiteDate items.
 */
package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.data.HomeWebSiteDate

/**
 * 首页收藏
 */
class HomeBookmarkContract {
    interface View {
        fun getHomeBookmarkFail(status: String, msg: String)
        fun getHomeBookmarkStart()
        fun getHomeBookmarkSuccess(bookmarks: List<HomeWebSiteDate>)
    }
    interface Presenter {
        fun loadHomeBookmarks()
    }
}
