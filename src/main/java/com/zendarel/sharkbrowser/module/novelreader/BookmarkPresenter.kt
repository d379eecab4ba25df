package com.zendarel.sharkbrowser.module.novelreader

/** Handed to the bookmark panel by the reader; the panel only keeps it. */
class BookmarkPresenter
