package com.zendarel.sharkbrowser.event

import com.zendarel.sharkbrowser.db.bean.NovelBookMarkBean

/**
 * 功能描述: 改变小说界面相应的button
 */
data class NovelWindowEvent(var webNovel:Boolean,var localPath:String,var bookName:String,var isShow:Boolean,var novelBookmark: NovelBookMarkBean?)
