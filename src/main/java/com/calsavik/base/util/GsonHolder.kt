/*
 * Holds one shared Gson, built lazily on first read with the string adapter and null
 * serialization; the setter replaces the instance.
 */
package com.calsavik.base.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 *  gson统一管理
 */

object GsonHolder {
    private var gsonInstance: Gson? = null

    var gson: Gson?
        get() {
            if (gsonInstance == null)
                // Built only when absent, so a Gson set from outside is kept, and setting null
                // brings this default back on the next read.
                gsonInstance = GsonBuilder()
                    .registerTypeHierarchyAdapter(String::class.java, GsonStringAdapter())
                    .serializeNulls() // 支持序列化null的参数
                    .create()
            return gsonInstance
        }
        set(gson) {
            gsonInstance = gson
        }

}
