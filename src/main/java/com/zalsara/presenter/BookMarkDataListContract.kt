/*
 * Defines the bookmark list view and presenter: the presenter loads bookmarks for a token and
 * union id, and the view receives bookmarks, folders and home bookmarks in one call.
 */
package com.zalsara.presenter

import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.Folder
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean

class BookMarkDataListContract {
    interface View {
        fun showLoading()

        fun showError(errorCode: String, errorMessage: String)
        fun showBookmarks(
            bookmarks: List<BookmarkBean>,
            folders: List<Folder>,
            homeBookmarks: List<HomeBookmarkBean>,
            isManual: Boolean,
        )

    }

    interface Presenter {

        fun getBookMarkList(token: String, unionId: String, isManual: Boolean = false)

    }

}
