package com.zendarel.sharkbrowser.data

/** The reader button state of one page: the chapter URL and the parser that reads it. */
data class ReadButtonData(var isShow: Boolean, var url: String, var parserData: NovelParserData)
