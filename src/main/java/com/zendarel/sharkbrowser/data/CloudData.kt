package com.zendarel.sharkbrowser.data

import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.bean.Folder
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.bean.HomeFolder

/** A cloud-sync push: changed bookmarks, bookmark folders, home tiles and home folders. */
data class CloudData(
    var bklist: List<BookmarkBean>? = null,
    var folderlist: List<Folder>? = null,
    var mbklist: List<HomeBookmarkBean>? = null,
    var mbflist: List<HomeFolder>? = null
)
