/*
 * Shows chapters in a vertical RecyclerView. Construction installs a LinearLayoutManager and a
 * WebNovelChapterAdapter built over the chapters list. The add methods then insert new chapters
 * through that adapter at the front or the back.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.adapter.WebNovelChapterAdapter
import net.telsario.novelreader.factory.ChapterData

/**
 * 章节列表控制器
 *
 * 管理章节列表的显示和操作
 */
class ChapterListController(
    private val mContext: Context,
    private val readPage: RecyclerView
) {
    
    /**
     * 章节列表适配器
     */
    private var chapterAdapter: WebNovelChapterAdapter? = null
    
    /**
     * 章节列表数据
     */
    private val chapters = mutableListOf<ChapterData>()
    
    init {
        // Runs during construction so the adapter exists before any add method is called. The !!
        // calls in addChapter and appendChapter rely on this.
        setupRecyclerView()
    }
    
    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(mContext)
        readPage.layoutManager = linearLayoutManager
        chapterAdapter = WebNovelChapterAdapter(mContext, chapters)
        readPage.adapter = chapterAdapter
    }
    
    /**
     * 获取上下文
     */
    fun getContext(): Context {
        return mContext
    }
    
    /**
     * 向前添加章节
     */
    fun prependChapter(chapterData: ChapterData) {
        chapterAdapter?.addItem(0, chapterData)
    }
    
    /**
     * 添加章节
     */
    fun addChapter(chapterData: ChapterData) {
        chapterAdapter!!.addFirstItem(chapterData)
    }
    
    /**
     * 向后添加章节
     */
    fun appendChapter(chapterData: ChapterData) {
        // The adapter's current datas size is used as the insert position, so with 3 items the new
        // chapter is passed as position 3, after the last one.
        val size = chapterAdapter!!.datas.size
        chapterAdapter?.addItem(size, chapterData)
    }
}
