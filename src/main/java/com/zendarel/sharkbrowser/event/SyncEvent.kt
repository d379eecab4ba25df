package com.zendarel.sharkbrowser.event

/** A cloud-sync push arrived: sync bookmarks and history now. */
class SyncEvent
