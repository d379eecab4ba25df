/*
 * Context, Activity and Fragment helpers for dp conversion, system bar sizes, window alpha, the
 * keyboard, toasts, network, permissions, resources and app version. Many have a top-level twin
 * for Java callers, with its own JvmName where it would otherwise share the extension's JVM
 * signature. Conversions that take no Context use Resources.getSystem(), so they read the system
 * display metrics rather than the app's.
 */
@file:JvmName("ContextExtKt")

package com.zendarel.sharkbrowser.ext

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment

///
/// dp → px, rounded like com.calsavik.ext.dpToPx
///
private fun Resources.pxOf(dp: Float): Float = dp * displayMetrics.density + 0.5f

/**
 * At density 2.75, 10 dp gives 27.5 + 0.5 = 28.0, truncated to 28 px; the added 0.5 makes
 * truncation round positive values to the nearest pixel.
 */
fun dpToPx(dp: Int): Int = Resources.getSystem().pxOf(dp.toFloat()).toInt()

fun Context.dpToPx(dp: Int): Int = resources.pxOf(dp.toFloat()).toInt()

/**
 * Without this JvmName it would compile to dpToPx(Context, int), the same signature as the
 * Context.dpToPx extension.
 */
@JvmName("dpToPxIn")
fun dpToPx(context: Context, dp: Int): Int = context.dpToPx(dp)

fun Float.dpToPx(): Int = Resources.getSystem().pxOf(this).toInt()

val Float.dpToPx: Int
    get() = dpToPx()

/**
 * Keeps the added 0.5: 10f at density 2.75 gives 28.0, not 27.5.
 */
fun Float.dpToPxFloat(): Float = Resources.getSystem().pxOf(this)

val Float.dpToPxFloat: Float
    get() = dpToPxFloat()

///
/// Screen, status bar and navigation bar
///
val Context.screenWidth: Int
    get() = resources.displayMetrics.widthPixels

val Context.screenHeight: Int
    get() = resources.displayMetrics.heightPixels

fun screenWidth(context: Context): Int = context.screenWidth

fun screenHeight(context: Context): Int = context.screenHeight

private fun Context.systemDimen(name: String): Int {
    // getIdentifier returns 0 for an unknown name, and that case yields 0 instead of a resource
    // lookup that would throw.
    val id = resources.getIdentifier(name, "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

fun Context.statusBarHeight(): Int = systemDimen("status_bar_height")

val Context.statusBarHeight: Int
    get() = statusBarHeight()

/**
 * Needed because the statusBarHeight() extension already compiles to statusBarHeight(Context).
 */
@JvmName("statusBarHeightOf")
fun statusBarHeight(context: Context): Int = context.statusBarHeight()

/**
 * The size comes from the resource alone; whether a navigation bar is actually shown is not
 * checked.
 */
fun Context.navBarHeight(): Int = systemDimen("navigation_bar_height")

/** Height the system bars take from the screen: status bar plus navigation bar. */
fun getReservedHeight(context: Context): Int = context.statusBarHeight() + context.navBarHeight()

fun Activity.setWindowAlpha(alpha: Float) {
    // The attributes are assigned back, not only changed in place, so the window applies the new
    // alpha.
    window.attributes = window.attributes.apply { this.alpha = alpha }
}

@JvmName("setWindowAlphaOf")
fun setWindowAlpha(activity: Activity, alpha: Float) = activity.setWindowAlpha(alpha)

fun Fragment.hideKeyboard() {
    // Prefers the activity's focused view, falls back to the fragment's root view, and returns
    // when neither exists.
    val focused = activity?.currentFocus ?: view ?: return
    (focused.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(focused.windowToken, 0)
}

///
/// Toast
///
fun Context?.showToast(message: CharSequence?) {
    if (this == null || message == null) return
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context?.showToast(@StringRes resId: Int) {
    this?.let { it.showToast(it.getString(resId)) }
}

/**
 * This and the next overload share the name showToastIn; their parameter types keep them apart.
 */
@JvmName("showToastIn")
fun showToast(context: Context?, message: CharSequence?) = context.showToast(message)

@JvmName("showToastIn")
fun showToast(context: Context?, @StringRes resId: Int) = context.showToast(resId)

///
/// Network and permissions
///
fun isNetworkDisconnected(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null active network makes the comparison with true fail, so having no network also counts
    // as disconnected.
    return manager.activeNetworkInfo?.isConnected != true
}

/** The device's Wi-Fi IPv4 address, e.g. "192.168.1.5"; "0.0.0.0" when Wi-Fi is off. */
fun Context.getLocalIpAddress(): String {
    // ipAddress packs the first octet into the lowest byte; 0x0501A8C0 gives 192.168.1.5.
    val ip = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo.ipAddress
    // shr keeps the sign, but masking with 0xff drops it, so the top byte never prints as
    // negative.
    return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
}

/**
 * An empty array counts as all granted.
 */
fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
    permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/** True when every permission is granted; otherwise asks for them if [request] and returns false. */
fun Activity.checkPermissions(permissions: Array<String>, requestCode: Int, request: Boolean = true): Boolean {
    if (hasPermissions(this, permissions)) return true
    if (request) ActivityCompat.requestPermissions(this, permissions, requestCode)
    return false
}

fun Fragment.checkPermissions(permissions: Array<String>, requestCode: Int, request: Boolean = true): Boolean {
    if (hasPermissions(requireContext(), permissions)) return true
    // The fragment's own requestPermissions routes the answer to the fragment's
    // onRequestPermissionsResult.
    if (request) requestPermissions(permissions, requestCode)
    return false
}

@JvmName("checkPermissionsOf")
fun checkPermissions(fragment: Fragment, permissions: Array<String>, requestCode: Int, request: Boolean = true): Boolean =
    fragment.checkPermissions(permissions, requestCode, request)

///
/// Resources
///
fun Context.getColorRes(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

@JvmName("getColorResOf")
fun getColorRes(context: Context, @ColorRes id: Int): Int = context.getColorRes(id)

fun Context.getDrawableRes(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)

@JvmName("getDrawableResOf")
fun getDrawableRes(context: Context, @DrawableRes id: Int): Drawable? = context.getDrawableRes(id)

/** Id of the drawable named [name] in this app, or 0 when there is none. */
fun Context.getDrawableResId(name: String): Int = resources.getIdentifier(name, "drawable", packageName)

@JvmName("getDrawableResIdOf")
fun getDrawableResId(context: Context, name: String): Int = context.getDrawableResId(name)

///
/// App
///
fun Context.getVersionName(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

fun Context.getVersionCode(): Int =
    PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()

/** Starts the launcher activity of the app [packageName]; does nothing when it is not installed. */
fun openApp(context: Context, packageName: String) {
    // A launch intent is also missing for an installed app without a launcher entry, and then
    // nothing starts.
    context.packageManager.getLaunchIntentForPackage(packageName)?.let { context.startActivity(it) }
}
