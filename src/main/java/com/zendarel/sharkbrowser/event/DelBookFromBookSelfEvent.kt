package com.zendarel.sharkbrowser.event

/**
 * 功能描述: 从书架删除这本书
 */
data class DelBookFromBookSelfEvent(val localPath: String?)
