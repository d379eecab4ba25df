package com.zendarel.sharkbrowser.presenter

import com.zendarel.sharkbrowser.data.HomeWebSiteDate

/**
 * 首页收藏
 */
class HomeBookmarkContract {
    /**
     * Callbacks for loading home bookmarks: loading, then either the list or an error.
     */
    interface View {
        fun showError4(status: String, msg: String)
        fun showLoading2()
        fun showHomeBookmarks(bookmarks: List<HomeWebSiteDate>)
    }
    interface Presenter {
        fun loadHomeBookmarks()
    }
}
