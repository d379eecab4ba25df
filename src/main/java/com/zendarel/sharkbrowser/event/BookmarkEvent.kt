package com.zendarel.sharkbrowser.event

/** A home-tile change of the given type; 3 is a new folder. */
class BookmarkEvent(val type: Int)
