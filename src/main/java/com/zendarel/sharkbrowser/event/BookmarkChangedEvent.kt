package com.zendarel.sharkbrowser.event

/** The bookmark list changed: reload it. */
class BookmarkChangedEvent
