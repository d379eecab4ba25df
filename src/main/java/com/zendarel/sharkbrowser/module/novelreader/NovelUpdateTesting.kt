package com.zendarel.sharkbrowser.module.novelreader

import com.zendarel.sharkbrowser.data.BookShelfData
import online.bugfly.novelwebparser.data.CatelogData
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Checks, on the calling (background) thread, whether a shelf book's catalogue now ends with
 * another chapter than the one stored; if so onUpdated gets the new last chapter's url. Like the
 * catalogue screen, only a single-page catalogue tells its latest chapter.
 */
class NovelUpdateTesting(data: BookShelfData, onUpdated: (String) -> Unit) : CategoryParseListener {

    private val done = CountDownLatch(1)
    private var latest: String? = null

    init {
        data.catalogUrl?.takeIf { it.isNotEmpty() }?.let { url ->
            val engine = CategoryParseEngine(this)
            engine.parse(url)
            done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            engine.release()
            latest?.takeIf { it.isNotEmpty() && it != data.lastChapter }?.let(onUpdated)
        }
    }

    override fun unSupport() {
        done.countDown()
    }

    override fun parseSuccess(chapterList: MutableList<CatelogData>, multPage: Boolean) {
        if (!multPage) latest = chapterList.lastOrNull()?.chapterUrl
        done.countDown()
    }

    override fun addCategoryList(chapterList: MutableList<CatelogData>) {}

    companion object {
        private const val TIMEOUT_SECONDS = 15L
    }
}
