package com.zendarel.sharkbrowser.event

/**
 * 功能描述: 当用户将js功能开启或者关闭之后就会发送此事件
 */
class JsSwitchEvent {
}
