/*
 * Reads and sets an activity's screen brightness, reads the display's pixel size, and converts sp
 * and dp values to pixels; the DisplayUtils object only forwards to the Context extensions so that
 * Java callers get static calls.
 */
package net.telsario.novelreader.util

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager

// 获取系统亮度，0 - 255
fun Activity.getBrightness(): Int {
    // Returns 0 when the system brightness setting is missing, so 0 also means unknown.
    return try {
        Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
    } catch (e: Settings.SettingNotFoundException) {
        0
    }
}

/**
 * 设置当前activity的亮度
 * brightness=0-255
 */
fun Activity.setBrightness(brightness: Int) {
    try {
        val lp = window.attributes
        // Scales 0-255 to the window's 0.0-1.0 range, since 0.003921569 is 1/255: 255 gives about
        // 1.0 and 128 about 0.5.
        lp.screenBrightness = 0.003921569f * brightness
        window.attributes = lp
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * 获取屏幕宽度
 *
 * @return int of pixels
 */
fun Context.screenWidth(): Int {
    val dm = DisplayMetrics()
    val wm = (this.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
    wm.defaultDisplay.getMetrics(dm)
    return dm.widthPixels
}

/**
 * 获取屏幕高度
 *
 * @return int of pixels
 */
fun Context.screenHeight(): Int {
    val dm = DisplayMetrics()
    val wm = (this.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
    wm.defaultDisplay.getMetrics(dm)
    return dm.heightPixels
}

/**
 * 根据手机的分辨率从 sp 的单位 转成为 px
 */
fun Context.sp2px(spValue: Float): Int {
    val fontScale = this.resources.displayMetrics.scaledDensity
    // Adding 0.5 before truncating rounds to the nearest pixel: 10sp at scale 2.75 is 27.5, which
    // gives 28 px.
    return (spValue * fontScale + 0.5f).toInt()
}

/**
 * 根据手机的分辨率从 dp 的单位 转成为 px
 */
fun Context.dp2px(dpValue: Float): Int {
    val scale = this.resources.displayMetrics.density
    return (dpValue * scale + 0.5f).toInt()
}

/**
 * The conversions above in call form DisplayUtils.x(context, value).
 */
object DisplayUtils {
    @JvmStatic
    fun dp2px(context: Context, dpValue: Float): Int = context.dp2px(dpValue)

    @JvmStatic
    fun spToPx(context: Context, spValue: Float): Int = context.sp2px(spValue)
}
