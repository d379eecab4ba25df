package com.zendarel.sharkbrowser.event

/**
 * 功能描述: 小说书籍重命名接收不在书架的消息
 */
class BookRenameEvent(var oldPath:String, var newPath:String,var bookName:String)
