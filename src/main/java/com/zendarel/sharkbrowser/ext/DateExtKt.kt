/*
 * Date helpers compare date strings with the device's current day or year, format epoch millis,
 * and test whether a moment falls inside a daily clock window that may cross midnight. The day and
 * year checks all go through dateFormat, which normalizes a string to a pattern so it can be
 * compared as text with the formatted current date.
 */
package com.zendarel.sharkbrowser.ext

import android.text.format.Time
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

val String.isCurrentYear: Boolean
    get() {
        if (isEmpty())
            return false
        val yearFormat = SimpleDateFormat("yyyy")
        val currentYear = yearFormat.format(Date())
        // Parses and reformats this string with the year-only pattern, so only its leading year is
        // compared.
        val otherYear = this.dateFormat("yyyy")
        return currentYear == otherYear
    }

val String.isToday: Boolean
    get() {
        if (isEmpty())
            return false
        val dayFormat = SimpleDateFormat("yyyy-MM-dd")
        val currentDay = dayFormat.format(Date())
        return currentDay == this.dateFormat()
    }

val String.isYesterday: Boolean
    get() {
        if (isEmpty())
            return false
        val dayFormat = SimpleDateFormat("yyyy-MM-dd")
        val calendar = GregorianCalendar()
        calendar.time = Date()
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        val dateYesterday = calendar.time
        return dayFormat.format(dateYesterday) == this.dateFormat()
    }

fun String.dateFormat(pattern: String = "yyyy-MM-dd"): String? {
    if (isEmpty())
        return null
    // parse throws ParseException when the text doesn't match the pattern; the parse-then-format
    // round trip turns "2024-5-1" into "2024-05-01" for comparison.
    val day = SimpleDateFormat(pattern).parse(this)
    return SimpleDateFormat(pattern).format(day)
}

fun Long.formatMillis(pattern: String = "yyyy/MM/dd HH:mm:ss"): String? {
    // Zero counts as no time and gives null rather than the epoch.
    if (this == 0L)
        return null
    return SimpleDateFormat(pattern).format(this)
}

/**
 * 时间范围是否包含在每日时间[sourceHour, sourceMin] - [targetHour, targetMin]的时间段里
 */
fun Long.isWithinDailyWindow(sourceHour: Int, sourceMin: Int, targetHour: Int, targetMin: Int): Boolean {
    val nowTime = Time()
    nowTime.set(this)
    val startTime = Time()
    startTime.set(this)
    startTime.hour = sourceHour
    startTime.minute = sourceMin
    val endTime = Time()
    endTime.set(this)
    endTime.hour = targetHour
    endTime.minute = targetMin
    // 如果起始时间晚于结束时间, 则认为时间段跨天
    return if (startTime.before(endTime)) {
        !nowTime.before(startTime) && !nowTime.after(endTime)
    } else {
        // Example window 22:00–06:00 at 23:00: start moves to yesterday 22:00, the first test
        // fails (after 06:00 today), and the second passes because 23:00 is not before today's
        // 22:00. Equal start and end also land here.
        startTime.set(startTime.toMillis(true) - 24 * 60 * 60 * 1000)
        return (!nowTime.before(startTime) && !nowTime.after(endTime))
                ||
                !(nowTime.before(Time().apply {
                    set(startTime.toMillis(true) + 24 * 60 * 60 * 1000)
                }))
    }
}

@JvmName("isTodayOf")
fun isToday(date: String): Boolean = date.isToday

@JvmName("isWithinDailyWindowOf")
fun isWithinDailyWindow(time: Long, sourceHour: Int, sourceMin: Int, targetHour: Int, targetMin: Int): Boolean =
    time.isWithinDailyWindow(sourceHour, sourceMin, targetHour, targetMin)
