/*
 * Formats epoch milliseconds as text, by default as 24-hour hour and minute.
 */
package net.telsario.novelreader.util

import java.text.SimpleDateFormat
import java.util.Date

fun formatDate(time: Long, pattern: String = "HH:mm"): String {
    val date = Date(time)
    val format = SimpleDateFormat(pattern)
    return format.format(date)
}
