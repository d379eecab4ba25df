/*
 * Reads and writes SharedPreferences through the application instance. Every read and write goes
 * to the default file. The type of the value or default passed in picks which typed getter or
 * setter is used.
 */
package com.calsavik.base.util

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

import com.calsavik.base.BaseAppliaction

/**
 *  SharePreferences 存储的相关工具
 */

object SpUtils {
    private const val defaultSpName = "sharkBrowser"
    const val KEY_OCR_ACCESS_TOKEN = "key_ocr_accesstoken"

    /**
     * 获取指定名称的SharedPreferences 默认名称为defaultSpName
     *
     */
    private fun getPreferences(spName: String?): SharedPreferences {
        // A null or empty name falls back to the default file.
        return BaseAppliaction.getInstance().getSharedPreferences(if (TextUtils.isEmpty(spName)) defaultSpName else spName!!, Context.MODE_PRIVATE)
    }

    fun clearPreferences(spName: String) {
        // Clears the named file, and it is the only way to reach a file other than the default
        // one.
        val editor = getPreferences(spName).edit()
        editor.clear()
        editor.apply()
    }

    fun getBoolean(key: String): Boolean {
        // A key that was never stored reads as true.
        return getValue(key, true)
    }

    /**
     * 初始化Boolean 保存 Key-Value
     */
    fun resetBoolean(key: String?) {
        if (key == null) return
        // Stores false, so getBoolean then returns false instead of the true default.
        putValue(key, false)
    }

    /**
     * 保存Key-Value
     *
     */
    fun <T> putValue(key: String, value: T?) {
        // Null is skipped, leaving any stored value in place; types other than String, Boolean,
        // Int and Long are not written, but apply still runs.
        if (value == null) return
        val editor = getPreferences(defaultSpName).edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
        }
        // apply commits to memory at once and writes to disk in the background.
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: String, defaultValue: T): T {
        val res = getPreferences(defaultSpName)
        // The default's runtime type picks the getter: getValue(key, 0L) reads a Long and
        // getValue(key, 0) reads an Int. Any other type, such as Float, throws.
        return when (defaultValue) {
            is String -> res.getString(key, defaultValue) as T
            is Boolean -> res.getBoolean(key, defaultValue) as T
            is Int -> res.getInt(key, defaultValue) as T
            is Long -> res.getLong(key, defaultValue) as T
            else -> {
                throw RuntimeException("SPM getValue 获取类型错误")
            }
        }
    }
}
