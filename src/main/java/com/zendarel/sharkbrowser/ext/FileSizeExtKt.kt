package com.zendarel.sharkbrowser.ext

import java.util.Locale

/**
 * A byte count as text in the largest fitting unit (B, K, M, G) with [decimals] digits after the
 * point, e.g. 1536L.formatSize(1) gives "1.5K".
 */
fun Long.formatSize(decimals: Int): String {
    val units = arrayOf("B", "K", "M", "G")
    var value = toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.${decimals}f%s", value, units[unit])
}
