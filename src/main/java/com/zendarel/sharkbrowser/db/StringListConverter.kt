package com.zendarel.sharkbrowser.db

import org.greenrobot.greendao.converter.PropertyConverter

class StringListConverter : PropertyConverter<List<String>, String> {
    override fun convertToDatabaseValue(list: List<String>?): String? {
        var str: String? = null
        if (list != null) {
            val sb = StringBuilder()
            // Every item is followed by a comma, so ["a","b"] becomes "a,b," and an empty list
            // becomes "".
            for (item in list) {
                sb.append(item)
                sb.append(",")
            }
            str = sb.toString()
        }
        return str
    }

    override fun convertToEntityProperty(s: String?): List<String> {
        var list: List<String> = emptyList()
        if (s != null) {
            // The trailing empty part left by splitting is dropped, so "a,b," gives ["a","b"]. Items
            // that contain commas come back split.
            list = s.split(",").let { if (it.last().isEmpty()) it.dropLast(1) else it }
        }
        return list
    }
}
