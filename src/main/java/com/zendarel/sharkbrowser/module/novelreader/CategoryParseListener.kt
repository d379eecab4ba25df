package com.zendarel.sharkbrowser.module.novelreader

import online.bugfly.novelwebparser.data.CatelogData

/** Results of a catalogue parse; called on the parser's thread. */
interface CategoryParseListener {
    /** The page holds no chapter list the parser can read. */
    fun unSupport()

    /** The first page's chapters; multPage tells that more pages follow. */
    fun parseSuccess(chapterList: MutableList<CatelogData>, multPage: Boolean)

    /** The chapters of a following page, empty when there are no more. */
    fun addCategoryList(chapterList: MutableList<CatelogData>)
}
