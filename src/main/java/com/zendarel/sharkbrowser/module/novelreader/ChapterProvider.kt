/*
 * Defines what a chapter source must supply: lookup by title or key, loading a chapter
 * asynchronously through a callback, the current chapter key, and a refresh of the list. The
 * prepare and finish hooks do nothing unless a subclass overrides them.
 */
package com.zendarel.sharkbrowser.module.novelreader

import net.telsario.novelreader.factory.ChapterData

/**
 * 小说内容提供者
 */
abstract class ChapterProvider {

    open fun prepare() {}

    abstract fun getChapter(curChapTitle: String): ChapterData?

    /**
     * 以异步的方式加载章节内容
     * @param curChapTitle 要加载的章节的title
     * @param onLoaded 异步加载完成回调
     */
    abstract fun loadChapterAsync(curChapTitle: String?, onLoaded: (ChapterData) -> Unit)

    open fun finish() {}

    abstract fun getCurrentChapterKey(): String?

    abstract fun getChapterByKey(key: String): ChapterData?

    /**
     * 刷新章节列表
     */
    abstract fun refreshChapters()
}
