package com.calsavik.ext

import android.util.Log

/**
 * Only this function writes to the log, at error level.
 */
fun logError(tag: String, message: String) {
    Log.e(tag, message)
}

// The helpers below do not log anything.
fun Any.kingLogI(message: String){
}

fun Any.kingLog(message: String){
}

fun logInfo(tag: String, message: String){
}

fun Any.kingLogE(message: String){
}

fun Any.kingLogW(message: String){
}

fun logMsg(message: String){
}

fun logDebug(tag: String, message: String){
}
