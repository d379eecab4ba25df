package com.zendarel.sharkbrowser.event

/**
 * 功能描述: 最近打开去收藏的时候到指定页面
 */
data class ToUrlEvent(var url:String)
