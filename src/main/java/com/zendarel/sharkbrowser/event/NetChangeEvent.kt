package com.zendarel.sharkbrowser.event

/** The network connection changed. */
class NetChangeEvent
