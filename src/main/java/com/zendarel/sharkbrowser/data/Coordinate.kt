package com.zendarel.sharkbrowser.data

/** A point on the screen, in pixels. */
data class Coordinate(var x: Float, var y: Float)
