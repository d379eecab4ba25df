package com.zendarel.sharkbrowser.module.novelreader

import net.telsario.novelreader.factory.ChapterData

/** Turns a novel site's chapter pages into chapters: the current one, and the ones before and after it. */
abstract class ParseEngine {

    abstract fun parseHtml(url: String, callback: (ChapterData?) -> Unit)

    abstract fun getNextChapterData(curUrl: String): ChapterData?

    abstract fun getPreChapterData(curUrl: String): ChapterData?

    abstract fun getCategoryUrl(): String

    abstract fun restore()

    abstract fun stop()

    abstract fun destory()
}
