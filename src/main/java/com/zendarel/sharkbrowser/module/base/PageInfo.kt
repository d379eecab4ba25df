package com.zendarel.sharkbrowser.module.base

/**
 * Both fields are read-only and always hold an empty string.
 */
class PageInfo{
    //该页面的 title
    val title:String = ""
    //该页面的摘要
    val summary:String = ""
}
