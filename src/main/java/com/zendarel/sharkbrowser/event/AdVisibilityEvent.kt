package com.zendarel.sharkbrowser.event

/**
 * 用于隐藏或者显示广告
 */
class AdVisibilityEvent {
}
