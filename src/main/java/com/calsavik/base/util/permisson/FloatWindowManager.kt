/*
 * Checks and requests the permission to draw over other apps. Below Android 6.0 it picks a
 * ROM-specific helper; from 6.0 on it uses the MIUI helper on MIUI and the system overlay settings
 * screen elsewhere. Requests that need a result go through a headless InvisibleFragment, which is
 * found by tag or added to the FragmentActivity. startForResult casts its Context to
 * FragmentActivity, so the paths that reach it need an activity.
 */
package com.calsavik.base.util.permisson

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.calsavik.base.util.permisson.rom.HuaweiHelper
import com.calsavik.base.util.permisson.rom.MeizuHelper
import com.calsavik.base.util.permisson.rom.MiuiHelper
import com.calsavik.base.util.permisson.rom.OppoHelper
import com.calsavik.base.util.permisson.rom.RomChecker
import com.calsavik.base.util.permisson.rom.SamsungHelper

/**
 *  悬浮窗权限操作相关
 */

object FloatWindowManager {

    private const val TAG = "FloatWindowManager"

    private fun requestOverlayInternal(context: Context) {
        // MIUI is checked before the API level, so MIUI devices use the helper on every version;
        // when neither branch matches, nothing is requested.
        when {
            RomChecker.isMiui() -> {
                MiuiHelper.requestPermission(context)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                requestOverlayPermission(context)
            }

        }

    }

    @JvmStatic
    @Throws(NoSuchFieldException::class, IllegalAccessException::class)
    fun requestOverlayPermission(context: Context, ) {
        val clazz = Settings::class.java
        // The action name is read by reflection; if the field is absent, NoSuchFieldException goes
        // to the caller as declared.
        val field = clazz.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION")

        val value = field.get(null)
        val intent = Intent(value.toString())
        // The package: URI opens the settings entry for this app instead of the list of all apps.
        intent.data = Uri.parse("package:${context.packageName}")
        // Goes through startForResult, so a context that is not a FragmentActivity fails with
        // ClassCastException there.
        startForResult(context,intent)
    }

    /**
     * 检查是否有悬浮权限
     * @return true if successful
     */
    private fun checkOverlayPermission(context: Context): Boolean {
        // MIUI is checked first; from API 23 on, other ROMs ask Settings.canDrawOverlays; older
        // devices that are not MIUI count as granted.
        return when {
            RomChecker.isMiui() -> {
                checkMiuiPermission(context)

            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                try {

                    Settings.canDrawOverlays(context)

                } catch (e: Exception) {
                    // If the system check throws, the error is logged and the permission is
                    // reported as granted.
                    Log.e(TAG, Log.getStackTraceString(e))
                    true
                }
            }
            else -> {
                true
            }
        }

    }


    private fun checkOppoPermission(context: Context): Boolean {
        return OppoHelper.hasPermission(context)
    }

    private fun checkMiuiPermission(context: Context): Boolean {
        return MiuiHelper.hasPermission(context)
    }

    private fun checkHuaweiPermission(context: Context): Boolean {
        return HuaweiHelper.hasPermission(context)
    }

    private fun checkSamsungPermission(context: Context): Boolean {
        return SamsungHelper.hasPermission(context)
    }

    private fun checkMeizuPermission(context: Context): Boolean {
        return MeizuHelper.hasPermission(context)
    }

    fun requestFloatWindow(context: FragmentActivity, callback: (allGranted: Boolean) -> Unit) {
        // Reuses the attached fragment or adds one before handing over the callback.
        val fragment =
            getInvisibleFragment(context)
        //处理权限申请逻辑
        fragment.requestFloatWindow(context, callback)
    }

    //检查是否拥有android悬浮窗权限
    fun hasFloatWindowPermission(context: Context): Boolean {
        // Below API 23 the first ROM that matches wins, in the order Huawei, MIUI, Oppo, Meizu,
        // Samsung; other ROMs fall to checkOverlayPermission, which returns true on these
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//版本低于android 6.0的检测方式
            return when {
                RomChecker.isHuawei() -> {
                    checkHuaweiPermission(context)
                }
                RomChecker.isMiui() -> {
                    checkMiuiPermission(context)
                }
                RomChecker.isOppo() -> {
                    checkOppoPermission(context)
                }
                RomChecker.isMeizu() -> {
                    checkMeizuPermission(context)
                }
                RomChecker.isSamsung() -> {
                    checkSamsungPermission(context)
                }
                else -> {
                    checkOverlayPermission(context)
                }

            }
        }
        // From API 23 on, MIUI still goes to its helper and other ROMs go to canDrawOverlays.
        return checkOverlayPermission(context)

    }

    /**
     * 跳转到设置界面手动开启悬浮窗权限
     */
    fun requestFloatWindowPermission(context: Context) {
        // Below API 23, a ROM that matches none of the five checks gets no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//版本低于android 6.0
            when {
                RomChecker.isHuawei() -> {
                    HuaweiHelper.requestPermission(context)
                }
                RomChecker.isMiui() -> {
                    MiuiHelper.requestPermission(context)
                }
                RomChecker.isOppo() -> {
                    OppoHelper.requestPermission(context)
                }
                RomChecker.isMeizu() -> {
                    MeizuHelper.requestPermission(context)
                }
                RomChecker.isSamsung() -> {
                    SamsungHelper.requestPermission(context)
                }
            }

        } else {//android6.0以上的情况
            requestOverlayInternal(context)

        }

    }

    fun startForResult(context: Context,intent: Intent) {
        val fragment = getInvisibleFragment(context as FragmentActivity)
        // Uses request code 2; the result is delivered to the fragment's onActivityResult, not to
        // the activity's.
        fragment.startActivityForResult(intent, 2)
    }

    private fun getInvisibleFragment(activity: FragmentActivity): InvisibleFragment {
        val fragmentManager = activity.supportFragmentManager
        // The tag is the class's simple name, so repeated calls find the same fragment instead of
        // adding new ones.
        var existedFragment = fragmentManager.findFragmentByTag(InvisibleFragment::class.java.simpleName)
        return if (existedFragment != null) {
            existedFragment as InvisibleFragment
        } else {
            existedFragment = InvisibleFragment()
            fragmentManager.beginTransaction().add(existedFragment, InvisibleFragment::class.java.simpleName)
                .commitNow()
            existedFragment
        }
    }
}
