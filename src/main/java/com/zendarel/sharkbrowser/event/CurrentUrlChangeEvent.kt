package com.zendarel.sharkbrowser.event

/**
 * 功能描述:改变当前的url
 */
data class CurrentUrlChangeEvent (var currentUrl:String)
