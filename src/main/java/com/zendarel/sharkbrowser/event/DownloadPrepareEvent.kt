package com.zendarel.sharkbrowser.event

/** A download request was accepted and queued. */
class DownloadPrepareEvent
