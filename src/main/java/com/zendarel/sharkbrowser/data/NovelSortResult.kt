package com.zendarel.sharkbrowser.data

/** Whether the page's novel list is shown in reverse order. */
data class NovelSortResult(var isCheck: Boolean = false)
