package com.zendarel.sharkbrowser.event

import com.zendarel.sharkbrowser.db.bean.DownloadFileBean

/**
 * 功能描述: 网速数据事件
 */
data class NetSpeedEvent (val downloadFileBean: DownloadFileBean?,var speed: Long=0)
