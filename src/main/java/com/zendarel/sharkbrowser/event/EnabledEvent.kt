package com.zendarel.sharkbrowser.event

/**
 * 功能描述:监听webview后退按钮是否禁用
 */
class EnabledEvent(val enabled:Boolean = true)
