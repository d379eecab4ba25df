package com.zendarel.sharkbrowser.event

/** The push account signed in. */
class JMessageLoginEvent
