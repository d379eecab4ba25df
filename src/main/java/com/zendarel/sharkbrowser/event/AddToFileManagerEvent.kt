package com.zendarel.sharkbrowser.event

/** A new download started and was added to the file manager. */
class AddToFileManagerEvent
