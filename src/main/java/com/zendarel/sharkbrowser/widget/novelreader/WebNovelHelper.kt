/*
 * Sets up the given RecyclerView as a linear list backed by a WebNovelChapterAdapter, which is
 * built over this helper's chapter list. Callers then add chapters in three ways: the current
 * chapter through the adapter's addFirstItem, a following chapter at the end, and a preceding
 * chapter at position 0. The adapter is created in the constructor, so the load methods can use it
 * as soon as the helper exists.
 */
package com.zendarel.sharkbrowser.widget.novelreader

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.adapter.WebNovelChapterAdapter
import net.telsario.novelreader.factory.ChapterData

/**
 * description 网络小说帮助类
 */
class WebNovelHelper(val mContext: Context,private val readPage: RecyclerView ) {

    private var mWebNovelChapterAdapter: WebNovelChapterAdapter? = null
    private var mWebNovelChapterList: MutableList<ChapterData> = mutableListOf()

    init {
        initView()
    }

    private fun initView() {
        val layoutManager = LinearLayoutManager(mContext)
        readPage.layoutManager = layoutManager
        mWebNovelChapterAdapter = WebNovelChapterAdapter(mContext, mWebNovelChapterList)
        readPage.adapter = mWebNovelChapterAdapter

    }

    fun loadCurrentChapter(chapterData: ChapterData) {
        mWebNovelChapterAdapter!!.addFirstItem(chapterData)
    }

    fun loadNextChapter(chapterData: ChapterData) {
        val count = mWebNovelChapterAdapter!!.datas.size
        // The insert position is datas.size, read just before the call.
        mWebNovelChapterAdapter?.addItem(count, chapterData)
    }

    /**
     * Inserting at index 0 places the earlier chapter ahead of every chapter already in the list.
     */
    fun loadPreChapter(chapterData: ChapterData) {
        mWebNovelChapterAdapter?.addItem(0, chapterData)
    }


}
