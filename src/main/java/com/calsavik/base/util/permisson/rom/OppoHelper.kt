package com.calsavik.base.util.permisson.rom

import android.content.Context

/** Float-window permission on ColorOS: the safe center's floating-window list. */
object OppoHelper {
    fun hasPermission(context: Context): Boolean = checkOverlayOp(context)

    fun requestPermission(context: Context) {
        startSettings(context, componentIntent("com.coloros.safecenter",
            "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity"))
    }
}
