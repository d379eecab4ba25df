/*
 * Callback interface that hands a single Int result to a listener.
 */
package com.zendarel.sharkbrowser.ext

interface IntCallback {
    fun onResult(num: Int)
}
