package com.zendarel.sharkbrowser.event

import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean

/** A home tile got a new icon or save time. */
class BookmarkUpdateEvent(val bean: HomeBookmarkBean)
