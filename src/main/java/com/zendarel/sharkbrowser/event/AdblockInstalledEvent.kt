package com.zendarel.sharkbrowser.event

/** The ad-block plugin finished installing. */
class AdblockInstalledEvent
