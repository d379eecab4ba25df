/*
 * Converts between full-width and half-width characters by shifting code points, and extracts the
 * last non-empty segment of a slash-separated path.
 */
package net.telsario.novelreader.util

/**
 * 全角空格为12288，半角空格为32
 * 其他字符半角(33-126)与全角(65281-65374)的对应关系是：均相差65248
 */
fun String.fullToHalf(): String {
    val c = this.toCharArray()
    for (i in c.indices) {
        when {
            c[i].toInt() == 12288 -> c[i] = 32.toChar()
            // Example: full-width 'Ａ' (65313) minus 65248 gives 'A' (65).
            c[i].toInt() in 65281..65374 -> c[i] = c[i] - 65248
        }
    }
    return String(c)
}

/**
 * 将半角转为全角
 */
fun String.halfToFull(): String {
    val c = this.toCharArray()
    for (i in c.indices) {
        when {
            c[i].toInt() == 32 -> c[i] = 12288.toChar()
            c[i].toInt() in 33..126 -> c[i] = c[i] + 65248
        }
    }
    return String(c)
}

// 返回以"/"分隔的最后一个非空部分
fun lastSegment(path: String?): String {
    if (path.isNullOrEmpty()) {
        return ""
    }
    val split = path.split("/")
    // Walks backward so trailing slashes are skipped: "a/b/" yields "b", and a path of only
    // slashes yields an empty string.
    for (i in split.size downTo 1) {
        if (split[i - 1].isNotEmpty()) {
            return split[i - 1]
        }
    }
    return ""

}
