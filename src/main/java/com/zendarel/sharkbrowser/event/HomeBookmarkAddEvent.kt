package com.zendarel.sharkbrowser.event

import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean

/**
 *
 * 添加主页书签，发送到编辑主页界面的bean
 *
 * @property data HomeBookmarkBean?
 */
data class HomeBookmarkAddEvent(val data: HomeBookmarkBean?)
