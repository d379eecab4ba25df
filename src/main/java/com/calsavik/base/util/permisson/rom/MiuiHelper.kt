/*
 * Checks the float-window permission through the overlay app-op and asks for it in MIUI's
 * permission editor.
 */
package com.calsavik.base.util.permisson.rom

import android.content.Context
import android.content.Intent

/** Float-window permission on MIUI: its own permission editor. */
object MiuiHelper {
    fun hasPermission(context: Context): Boolean = checkOverlayOp(context)

    fun requestPermission(context: Context) {
        // When this editor cannot be started, startSettings falls back to the app's details page.
        startSettings(context, Intent("miui.intent.action.APP_PERM_EDITOR")
            .putExtra("extra_pkgname", context.packageName))
    }
}
