package com.zendarel.sharkbrowser.event

/** The recommended sites changed: redraw their list. */
class AdapterRefreshEvent
