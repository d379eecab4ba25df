package com.zendarel.sharkbrowser.ext

/**
 * Told when an image load has finished (or was skipped).
 */
interface LoadImage {
    fun onDone()
}
