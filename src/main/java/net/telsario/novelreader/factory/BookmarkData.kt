/*
 * Holds one saved bookmark: the book, its chapter, a text snippet from the marked page, and that
 * page's number.
 */
package net.telsario.novelreader.factory

data class BookmarkData(
        var bookId: String,             // 小说id
        var bookName: String,           // 小说名
        var chapterUrl: String,         // 书签所在章节url
        var chapterName: String,        // 书签所在章节名
        var chapterId : String,         // 书签所在章节id
        var prefixText : String,        // 书签描述(所在页面对应字符串)
        var page : Int                  // 所在页码
)
