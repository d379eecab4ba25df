package com.calsavik.base.util

import android.util.Base64

object Base64Util {
    /** Base64 text of data, on one line. */
    fun encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)
}
