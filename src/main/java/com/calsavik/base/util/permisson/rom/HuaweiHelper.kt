package com.calsavik.base.util.permisson.rom

import android.content.Context

/** Float-window permission on EMUI: the system manager's floating-window screen. */
object HuaweiHelper {
    fun hasPermission(context: Context): Boolean = checkOverlayOp(context)

    fun requestPermission(context: Context) {
        startSettings(context, componentIntent("com.huawei.systemmanager",
            "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"))
    }
}
