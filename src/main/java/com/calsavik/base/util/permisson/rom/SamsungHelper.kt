/*
 * On Samsung the float-window check reads the overlay app-op, and the request opens this app's
 * details page.
 */
package com.calsavik.base.util.permisson.rom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Float-window permission on Samsung: the app's details page. */
object SamsungHelper {
    fun hasPermission(context: Context): Boolean = checkOverlayOp(context)

    fun requestPermission(context: Context) {
        // This is also the page startSettings falls back to, so if starting it fails, the same
        // screen is tried a second time.
        startSettings(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")))
    }
}
