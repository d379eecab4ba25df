package com.zendarel.sharkbrowser.module.novelreader

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.adapter.WebNovelChapterAdapter
import net.telsario.novelreader.factory.ChapterData

/** The reader's page: the chapters read so far, one under another, in reading order. */
class NovelPageView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private val chapterListController = ChapterListController(context, this)

    private val chapters get() = (adapter as WebNovelChapterAdapter).datas

    /** Adds the chapter after the ones shown. */
    fun setChapter(chapterData: ChapterData) = chapterListController.appendChapter(chapterData)

    fun getLastChapter(): ChapterData? = chapters.lastOrNull()

    /** The chapter at the top of the screen. */
    fun getCurrentChapter(): ChapterData? =
        chapters.getOrNull((layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

    fun clearChapters() = (adapter as WebNovelChapterAdapter).clear()

    fun setTextColor(color: Int) = (adapter as WebNovelChapterAdapter).setTextColor(color)

    /** How far the chapters shown have been read, from 0 to 1. */
    fun readingProgress(): Float {
        val range = computeVerticalScrollRange() - computeVerticalScrollExtent()
        return if (range > 0) computeVerticalScrollOffset().toFloat() / range else 0f
    }
}
