package com.zendarel.sharkbrowser.event

/**
 * 功能描述:打开新窗口
 */
data class OpenNewWindowEvent (var url:String, var inBackground: Boolean = false)
