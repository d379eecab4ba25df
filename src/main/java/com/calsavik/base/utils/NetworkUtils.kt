package com.calsavik.base.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /** Name of the active network type ("WIFI", "MOBILE", ...), or "NONE" when offline. */
    @JvmStatic
    fun getNetworkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.typeName ?: "NONE"
    }
}
