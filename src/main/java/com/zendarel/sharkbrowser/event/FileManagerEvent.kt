/*
 * Carries an integer action code, matched against the two companion constants below.
 */
package com.zendarel.sharkbrowser.event

/**
 * 功能描述: mainFragment的标题栏操作中点击文件的EventBus接收事件
 */
class FileManagerEvent(val action: Int) {
    companion object {
        const val ACTION_REFRESH_GROUPS = 2018
        const val ACTION_COUNT_TOTAL_SIZE = 2019
    }
}
