package com.zendarel.sharkbrowser.event

/** Refresh the red dot on the menu button. */
class MenuRedDotEvent
