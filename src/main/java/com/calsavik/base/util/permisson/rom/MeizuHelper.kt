/*
 * Checks the float-window permission through the overlay app-op and asks for it on Flyme's
 * security screen.
 */
package com.calsavik.base.util.permisson.rom

import android.content.Context
import android.content.Intent

/** Float-window permission on Flyme: the app's security page. */
object MeizuHelper {
    fun hasPermission(context: Context): Boolean = checkOverlayOp(context)

    fun requestPermission(context: Context) {
        // If this screen cannot be started, startSettings opens the app's details page instead.
        startSettings(context, Intent("com.meizu.safe.security.SHOW_APPSEC")
            .putExtra("packageName", context.packageName))
    }
}
