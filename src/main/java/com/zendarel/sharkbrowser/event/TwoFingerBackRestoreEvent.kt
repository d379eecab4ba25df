package com.zendarel.sharkbrowser.event

/**
 * 功能描述: 开关双指滑动返回回复到原来数据
 */
class TwoFingerBackRestoreEvent {
}
