package com.zendarel.sharkbrowser.data

/** A page the user asks to add to the home page, as BookmarkUrlChecker checks it. */
class AddHomeBookmark
