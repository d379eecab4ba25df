package com.zendarel.sharkbrowser.manager

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.zendarel.sharkbrowser.app.SharkApp

/**
 * Network values sent with the news requests: connection type (1 wifi, 2 mobile, 0 none/other) and
 * operator (the SIM's MCC+MNC as a number, 0 when there is none).
 */
object DeviceInfo {

    @Suppress("DEPRECATION")
    fun getConnectionType(): Int =
        when ((SharkApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.type) {
            ConnectivityManager.TYPE_WIFI -> 1
            ConnectivityManager.TYPE_MOBILE -> 2
            else -> 0
        }

    fun getOperatorType(): Int =
        (SharkApp.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator?.toIntOrNull() ?: 0
}
