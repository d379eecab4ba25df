package com.zendarel.sharkbrowser.event

import com.zendarel.sharkbrowser.db.bean.DownloadFileBean

/**
 * 功能描述: 文件下载
 */
data class FileDownloadEvent(val downloadFileBean: DownloadFileBean?,var addBookSelf:Boolean = false)
