package com.zendarel.sharkbrowser.event

/** A coded message: 9527 carries a new file name, 9528 hides the mobile-data hint. */
class EventMessage(val code: Int, val message: String)
