package com.zendarel.sharkbrowser.data

/**
 * Progress of one block of a multi-block download: the block index, its fraction done (0..1) and
 * the number of blocks.
 */
data class MultProgressData(var index: Int, var percent: Float, var progressSize: Int)
