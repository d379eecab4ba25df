package com.zendarel.sharkbrowser.event

/**
 * 功能描述: 页面回到前台时给首页发送的或者改变首页红点事件
 */
class IndexEvent(var index:Int = -1)
