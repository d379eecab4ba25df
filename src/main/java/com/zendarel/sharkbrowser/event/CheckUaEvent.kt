package com.zendarel.sharkbrowser.event

/** The browser identity changed; addHead is set when it also goes into the request headers. */
class CheckUaEvent(val addHead: Boolean = false)
