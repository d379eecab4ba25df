package com.zendarel.sharkbrowser.manager

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.zendarel.sharkbrowser.app.SharkApp

/**
 * Device ids sent with the news requests. Both are empty when the system does not give them out
 * (no phone-state permission, or Android 10 and later for the IMEI).
 */
@SuppressLint("MissingPermission", "HardwareIds")
object DeviceInfo {

    fun getImei(): String = try {
        (SharkApp.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: ""
    } catch (e: SecurityException) {
        ""
    }

    fun getMac(): String =
        (SharkApp.instance.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo?.macAddress ?: ""
}
