package com.zendarel.sharkbrowser.event

import com.zendarel.sharkbrowser.db.bean.BookmarkBean

/**
 *
 * 移除单个item 的回调
 *
 * @property bm BookmarkBean
 */
data class RemoveBmItemEvent(var bm: BookmarkBean)
