package com.zendarel.sharkbrowser.event

/**
 * 功能描述: 滑动view
 */
class SlideViewEvent {
}
