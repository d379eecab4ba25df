/*
 * Marks the shared flag as timed out, then reports the original URL as non-live to the caller.
 */
package com.zendarel.sharkbrowser.module.player

import kotlin.jvm.internal.Ref

internal class TimeoutRunnable(
    private val timedOut: Ref.BooleanRef,
    private val callback: (url: String, isLive: Boolean) -> Unit,
    private val url: String
) : Runnable {

    override fun run() {
        timedOut.element = true
        callback.invoke(url, false)
    }
}
