package com.zendarel.sharkbrowser.event

import android.view.View

/**
 * 功能描述:有需要接收url-view 数据的页面
 */
class UrlViewEvent(
    val url: String,
    var view:View
)
