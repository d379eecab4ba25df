@file:JvmName("LogExtKt")

package com.calsavik.ext

import android.util.Log

/**
 * Writes to the log at error level.
 */
fun logError(tag: String, message: String) {
    Log.e(tag, message)
}

// The helpers below, up to logDebug, do not log anything.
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

private const val LOG_TAG = "SharkBrowser"

fun logTagged(tag: String, message: String?) {
    Log.d(tag, message.toString())
}

/** The receiver is the tag: "tag".logTagged(message). */
@JvmName("logTaggedBy")
fun String.logTagged(message: String?) = logTagged(this, message)

fun logVerbose(message: String) {
    Log.v(LOG_TAG, message)
}

/** Logs under the simple class name of owner. */
fun logVerbose(owner: Any, message: String) {
    Log.v(owner.javaClass.simpleName, message)
}

@JvmName("logVerboseBy")
fun Any.logVerbose(message: String) = logVerbose(this, message)

fun logInfo(message: String) {
    Log.i(LOG_TAG, message)
}

fun logWarn(message: String) {
    Log.w(LOG_TAG, message)
}

fun logError(message: String) {
    Log.e(LOG_TAG, message)
}

@JvmName("logErrorBy")
fun String.logError(message: String) = logError(this, message)
