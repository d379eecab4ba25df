/*
 * Extension functions on Context, plus two top-level helpers, that convert dp to pixels, read
 * display dimensions, check connectivity and show a styled toast near the bottom of the screen.
 * Each size helper fills a new DisplayMetrics from the window service's default display, so
 * nothing is cached or shared between calls. The ContextUtils object forwards to these functions
 * as static methods.
 */
package com.calsavik.ext

import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.calsavik.base.R

/*
 * Android 上下文操作相关的扩展函数
 */

/**
 * dp转像素
 */
fun dpToPxFloat(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density + 0.5f

/**
 * dp转像素
 */
fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/**
 * 获取屏幕宽度，包含导航栏
 * @return (Int..Int.MAX_VALUE)
 */
fun Context.realScreenWidth(): Int{
    val outMetrics = DisplayMetrics()
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager

    // getRealMetrics exists only from API 17. Older devices fall back to getMetrics, so there the
    // result may leave out system bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        wm.getDefaultDisplay().getRealMetrics(outMetrics)
    } else {
        wm.getDefaultDisplay().getMetrics(outMetrics)
    }
    return outMetrics.widthPixels
}

/**
 * 获取屏幕高度，包含导航栏
 * @return (Int..Int.MAX_VALUE)
 */
fun Context.realScreenHeight(): Int{
    val outMetrics = DisplayMetrics()
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        wm.getDefaultDisplay().getRealMetrics(outMetrics)
    } else {
        wm.getDefaultDisplay().getMetrics(outMetrics)
    }
    return outMetrics.heightPixels
}

/**
 * 获取屏幕的高度
 */
fun Context.screenHeight(): Int{
    val outMetrics = DisplayMetrics()
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // getMetrics gives the area available to the app, which can be smaller than realScreenHeight
    // while a navigation bar is shown.
    wm.defaultDisplay.getMetrics(outMetrics)
    return outMetrics.heightPixels
}

/**
 * 获取屏幕的宽度
 */
fun Context.screenWidth(): Int{
    val outMetrics = DisplayMetrics()
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    wm.defaultDisplay.getMetrics(outMetrics)
    return outMetrics.widthPixels
}

/**
 * 判断 Wifi 是否可用
 */
fun Context.wifiAvailable(): Boolean{
    val wifiManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = wifiManager.activeNetworkInfo
    // activeNetworkInfo is null when there is no default network, which yields false. Only the
    // TYPE_WIFI type counts.
    return networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI
}


/**
 * 判断 网络 是否可用
 */
fun Context.netAvailable(): Boolean{
    val wifiManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = wifiManager.activeNetworkInfo
    // This checks isAvailable rather than isConnected.
    return networkInfo != null && networkInfo.isAvailable
}

/**
 * 自定义Toast, 位于屏幕底部偏中心位置
 */
fun Context.toastOnBottom(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    val toast = Toast(this).apply {
        this.duration = duration
    }
    val textView = TextView(this).apply {
        text = message
        background = ContextCompat.getDrawable(this@toastOnBottom, R.drawable.bg_toast_common)
        setTextColor(ContextCompat.getColor(this@toastOnBottom, android.R.color.white))
        // The padding is 20dp horizontally and 7dp vertically. At density 2.0 that is 40px and
        // 14px.
        setPadding(this@toastOnBottom.dip2px(20), this@toastOnBottom.dip2px(7),
                this@toastOnBottom.dip2px(20), this@toastOnBottom.dip2px(7))
        textSize = 15f
        gravity = Gravity.CENTER
    }
    toast.view = textView
    // The y offset from the bottom edge is one eighth of screenHeight. On a 1920px-tall display
    // the toast sits 240px up.
    toast.setGravity(Gravity.BOTTOM, 0, screenHeight() / 8)
    toast.show()
}

/**
 * This truncates with toInt and uses this context's resources. dpToPx instead adds 0.5 and uses
 * the system metrics. For example, 7dp at density 1.5 gives 10 here but 11 from dpToPx.
 */
fun Context.dip2px(dpValue: Int): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue.toFloat(),
            resources.displayMetrics).toInt()
}

/**
 * The same helpers in call form ContextUtils.x(context, ...), for Java and for Kotlin callers.
 */
object ContextUtils {
    @JvmStatic
    fun dpToPx(dp: Float): Int = com.calsavik.ext.dpToPx(dp)

    @JvmStatic
    fun netAvailable(context: Context): Boolean = context.netAvailable()

    @JvmStatic
    fun wifiAvailable(context: Context): Boolean = context.wifiAvailable()

    /**
     * JvmOverloads also generates a Java overload without duration, which defaults to
     * LENGTH_SHORT.
     */
    @JvmStatic
    @JvmOverloads
    fun toastOnBottom(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT) =
        context.toastOnBottom(message, duration)
}
