package net.telsario.novelreader.factory

/**
 * The shorter constructor sets categoryUrl to empty, pages to a new empty list and
 * pageReadPosition to 0. preLink and nextLink may be null.
 */
data class ChapterData (
    var bookID: String,                     // 小说id
    var url: String,                        // 章节链接
    var preLink: String?,                   // 上一章url
    var nextLink: String?,                  // 下一章url
    var categoryUrl: String,                // 章节目录url
    var title: String,                      // 章节标题
    var content: String,                    // 章节文本内容
    var pages: MutableList<PageData>,       // 章节分页数据
    var pageReadPosition: Int               // 页面翻到第几段
){
    /** The book's name, filled in by the reader once it knows it; empty until then. */
    var bookName: String = ""

    // 精简构造
    constructor(bookId:String, url: String, preLink: String?, nextLink: String?, title:String, content:String)
            : this(bookId, url, preLink, nextLink, "", title, content, mutableListOf(), 0)
}
