package com.calsavik.base.util.permisson.rom

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.calsavik.base.util.permisson.FloatWindowManager

/**
 * Tells which vendor ROM the device runs, from system properties and Build fields.
 */
object RomChecker {
    fun isMiui(): Boolean = systemProperty("ro.miui.ui.version.name").isNotEmpty()

    fun isHuawei(): Boolean = Build.MANUFACTURER.contains("huawei", true) ||
            systemProperty("ro.build.version.emui").isNotEmpty()

    fun isOppo(): Boolean = Build.MANUFACTURER.contains("oppo", true)

    fun isMeizu(): Boolean = Build.DISPLAY.contains("flyme", true)

    fun isSamsung(): Boolean = Build.MANUFACTURER.contains("samsung", true)

    /** ROMs whose store rules hide some home-page entries (the "more" site, tool categories). */
    fun isRomRestricted(): Boolean = isHuawei()

    @SuppressLint("PrivateApi")
    private fun systemProperty(name: String): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, name) as? String ?: ""
    } catch (e: Exception) {
        ""
    }
}

/** OP_SYSTEM_ALERT_WINDOW of AppOpsManager: whether this app may draw over other apps. */
internal fun checkOverlayOp(context: Context): Boolean {
    return try {
        val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val method = AppOpsManager::class.java.getDeclaredMethod(
            "checkOp", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
        method.invoke(manager, 24, Binder.getCallingUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
        Log.e("RomChecker", Log.getStackTraceString(e))
        false
    }
}

/**
 * Opens a vendor settings screen; if the ROM has no such screen, the app's details page. From an
 * activity the screen is started for a result, so InvisibleFragment hears when the user comes back.
 */
internal fun startSettings(context: Context, intent: Intent) {
    val start = { screen: Intent ->
        if (context is FragmentActivity) FloatWindowManager.startForResult(context, screen)
        else context.startActivity(screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    try {
        start(intent)
    } catch (e: Exception) {
        start(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
    }
}

internal fun componentIntent(pkg: String, cls: String): Intent =
    Intent().setComponent(ComponentName(pkg, cls))
