package com.zendarel.sharkbrowser.event

/** The home tiles changed: reload them from the database, or only redraw when isReload is false. */
class BookmarkRefreshEvent(val isReload: Boolean = true)
