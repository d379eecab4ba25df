package net.telsario.novelreader.factory

/** 章节分页 */
data class PageData(
        var chapterUrl: String,                 // 章节url
        var title: String? = null,              // 标题
        var lines: MutableList<String>? = null,    // 页面文本
        var position: Int = 0                   // 从0开始计算的页码
)
