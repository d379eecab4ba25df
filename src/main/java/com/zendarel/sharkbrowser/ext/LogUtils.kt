package com.zendarel.sharkbrowser.ext

import android.util.Log

/** Debug log tagged with the caller's class name, or with the given tag after it. */
object LogUtils {
    fun log(owner: Any, message: String) {
        Log.d(owner.javaClass.simpleName, message)
    }

    fun log(owner: Any, tag: String, message: String) {
        Log.d(owner.javaClass.simpleName, "$tag: $message")
    }
}
