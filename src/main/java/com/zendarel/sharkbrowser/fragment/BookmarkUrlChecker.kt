/*
 * Declares two Boolean checks, one on a URL string and one on an AddHomeBookmark.
 */
package com.zendarel.sharkbrowser.fragment

import com.zendarel.sharkbrowser.data.AddHomeBookmark

interface BookmarkUrlChecker {

    fun checkUrl(url: String): Boolean

    fun checkBookmark(bookmark: AddHomeBookmark): Boolean
}
