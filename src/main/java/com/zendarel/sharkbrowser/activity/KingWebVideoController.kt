package com.zendarel.sharkbrowser.activity

import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean

/** What a page's video and reading buttons ask of the page (InitViewVideoController). */
interface KingWebVideoController {
    fun play()
    fun playVideoOnWeb()
    fun changeSeachEditColor(isNightMode: Boolean)
    fun saveReadingRecord()
    fun onCollectionBookmark(position: Int): Boolean
    fun enterReadMode(novelBookmark: NovelBookMarkBean)
}
