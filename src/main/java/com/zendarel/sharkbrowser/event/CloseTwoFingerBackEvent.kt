package com.zendarel.sharkbrowser.event

/**
 * 功能描述: 关闭双指滑动返回
 */
class CloseTwoFingerBackEvent {
}
