/*
 * Receives the URI that the proxy resolves and picks the URL the caller plays. It works with
 * TimeoutRunnable through the shared timedOut flag, so that only one of the two reports a URL.
 */
package com.zendarel.sharkbrowser.module.player

import kotlin.jvm.internal.Ref

import com.calsavik.ext.logTagged

internal class VideoProxyUriCallback(
    private val callback: (url: String, isLive: Boolean) -> Unit,
    private val url: String,
    private val timedOut: Ref.BooleanRef
) : VideoProxy.Callback {

    override fun onUriResolved(uri: String?, isLive: Boolean, headers: MutableMap<String, String>?) {
        PlayerManager.timeoutHandler.removeMessages(0)
        // Headers are stored whatever the outcome, so later playback can use them.
        PlayerManager.headers = headers
        // A live stream keeps the original URL and ignores the resolved URI.
        if (isLive && !timedOut.element) {
            callback.invoke(url, true)
            return
        }
        logTagged("PlayerManager", "getVideoProxyUri timeOut:::${timedOut.element}")
        // After a timeout the caller has already received the original URL, so the proxy is
        // released and nothing more is reported.
        if (timedOut.element) {
            PlayerManager.proxy?.release()
            return
        }
        // An empty resolved URI falls back to the original URL.
        if (uri!!.isNotEmpty())
            callback.invoke(uri, false)
        else
            callback.invoke(url, false)
    }
}
