package com.zendarel.sharkbrowser.module.player

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Finds the address a page's video plays from: it follows the redirects of the given address
 * with the page's request headers, and tells a live m3u8 stream (a playlist without an end tag)
 * from a finished video. An address that cannot be opened resolves to "".
 */
class VideoProxy(private val headers: MutableMap<String, String>?) {

    interface Callback {
        fun onUriResolved(uri: String?, isLive: Boolean, headers: MutableMap<String, String>?)
    }

    @Volatile
    private var released = false

    fun getVideoProxyUri(url: String, callback: Callback) {
        thread {
            var uri = ""
            var isLive = false
            try {
                var connection = URL(url).openConnection() as HttpURLConnection
                headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                try {
                    val visited = mutableSetOf<String>()
                    while (connection.responseCode in 300..399 && visited.add(connection.url.toString())) {
                        val location = connection.getHeaderField("Location") ?: break
                        val next = URL(connection.url, location)
                        connection.disconnect()
                        connection = next.openConnection() as HttpURLConnection
                        headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                        connection.connectTimeout = 5000
                        connection.readTimeout = 5000
                    }
                    if (connection.responseCode < 300) {
                        uri = connection.url.toString()
                        if (uri.contains(".m3u8", true) || connection.contentType?.contains("mpegurl", true) == true) {
                            isLive = !connection.inputStream.bufferedReader().use { it.readText() }.contains("#EXT-X-ENDLIST")
                        }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
            }
            if (!released) callback.onUriResolved(uri, isLive, headers)
        }
    }

    /** A result that arrives after this is dropped. */
    fun release() {
        released = true
    }
}
