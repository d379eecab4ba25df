/*
 * Joins every digit in the string into one Int, so "ch12a3" gives 123. A string without digits
 * throws NumberFormatException.
 */
package com.zendarel.sharkbrowser.module.novelreader

import java.util.regex.Pattern

fun String.getNum(): Int {
    val buffer = StringBuffer()
    val p = Pattern.compile("\\d")
    val m = p.matcher(this)
    while (m.find()) {
        buffer.append(m.group())
    }
    return Integer.parseInt(buffer.toString())
}
