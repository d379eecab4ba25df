/*
 * Callback interface that signals completion without any result value.
 */
package com.zendarel.sharkbrowser.ext

interface VoidCallback {
    fun onDone()
}
