package com.zendarel.sharkbrowser.event

/**
 * 功能描述: 财报根据页面url判断是否需要注入js监听
 */
class JsInjectCheckEvent {
}
