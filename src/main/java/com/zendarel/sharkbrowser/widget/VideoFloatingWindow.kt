/*
 * Shows a small floating overlay view for video playback above other apps. Construction builds the
 * window layout params, then checks the overlay permission. With permission, it inflates the view
 * and adds it through WindowManager. Without it, it tries to open the system overlay-permission
 * screen for this app, or shows a toast if that fails. The permission check depends on the API
 * level: canDrawOverlays on M and above, an AppOps query on KitKat up to M, and granted below
 * KitKat. The show methods work only if the view was inflated during construction.
 */
package com.zendarel.sharkbrowser.widget

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Build.VERSION
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.zendarel.sharkbrowser.R

class VideoFloatingWindow private constructor(private val context: Context) {

    private lateinit var windowManager: WindowManager
    private lateinit var layoutParams: WindowManager.LayoutParams
    private lateinit var displayView: View

    init {
        initFloatingWindow()
    }

    /**
     * Looks up AppOpsManager's hidden checkOp(op, uid, package) by reflection and returns true
     * only when it answers MODE_ALLOWED. Any failure yields false, including a missing service, a
     * missing method, an invocation error or a non-Int result.
     */
    private fun checkOps(): Boolean {
        try {
            val ops =
                if (VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    context.getSystemService(Context.APP_OPS_SERVICE) ?: return false
                } else {
                    return false
                }
            // getMethod throws NoSuchMethodException instead of returning null, and the catch
            // below handles that.
            val method =
                ops.javaClass.getMethod(
                    "checkOp",
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
                )
            if (method != null) {
                // 24: 悬浮窗权限的操作码 (OP_SYSTEM_ALERT_WINDOW)
                val invoke =
                    method.invoke(
                        ops,
                        24,
                        Binder.getCallingUid(),
                        context.packageName,
                    ) as Int
                return if (VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    invoke == AppOpsManager.MODE_ALLOWED
                } else {
                    TODO("VERSION.SDK_INT < KITKAT")
                }
            }
        } catch (ignored: Exception) {
        }
        return false
    }

    /**
     * Runs once from init. If permission is missing at that moment, displayView stays
     * uninitialized for the life of this object, even if the user grants permission later.
     */
    private fun initFloatingWindow() {
        //获取WindowManager
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        //设置LayoutParam
        layoutParams = WindowManager.LayoutParams()
        // Android 8.0 and above reject TYPE_PHONE for app overlays, so the window type depends on
        // the running API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //android8.0+以上对alert限制需要用TYPE_APPLICATION_OVERLAY
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        layoutParams.format = PixelFormat.RGBA_8888
        // With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner. The 250x250
        // window therefore starts 800 px right and 600 px down.
        layoutParams.gravity = Gravity.LEFT or Gravity.TOP
        //设置Window flag
        layoutParams.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL

        //一般悬浮窗为了不挡住界面其他控件，悬浮窗设置大小会尽量小一点
        layoutParams.width = 250
        layoutParams.height = 250
        layoutParams.x = 800
        layoutParams.y = 600

        // The view is only added when permission already exists, because addView for an overlay
        // type fails without it.
        if (checkFloatWindowPermission()) {
            displayView = LayoutInflater.from(context).inflate(R.layout.view_floating_window, null)
            // Tapping hides the view but leaves it attached to the window, so showFloatingWindow
            // or showFloatWindow(true) can bring it back.
            displayView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    displayView.visibility = View.INVISIBLE
                }
            })
            windowManager.addView(displayView, layoutParams)
        } else {
            //若没有权限,提示获取.
            //<editor-fold desc="尝试直接跳转设置界面">
            try {
                // Reads the settings action name from a static field via get(null). If the field
                // cannot be read, the exception falls through to the toast.
                val declaredField =
                    Settings::class.java.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION")
                val intent = Intent(declaredField[null].toString())
                // NEW_TASK is required when starting an activity from a Context that may not be an
                // Activity. The package: URI targets this app's own permission entry.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse("package:" + context.packageName)
                context.startActivity(intent)
            } catch (e: Exception) { //跳转失败则提示用户手动设置
                Toast.makeText(context, "进入设置页面失败，请手动设置", Toast.LENGTH_LONG).show()
            }
            //</editor-fold>
        }
    }

    /**
     * Checks run newest API first: canDrawOverlays from M, reflective AppOps from KitKat, and
     * otherwise true.
     */
    fun checkFloatWindowPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(context)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            checkOps()
        } else {
            true
        }
    }

    /**
     * Toggles between VISIBLE and INVISIBLE. The view keeps its window slot either way.
     */
    fun showFloatWindow(ishow: Boolean) {
        if (!::displayView.isInitialized) return
        if (ishow) {
            displayView.visibility = View.VISIBLE
        } else {
            displayView.visibility = View.INVISIBLE
        }

    }

    fun showFloatingWindow() {
        if (!::displayView.isInitialized) return
        displayView.visibility = View.VISIBLE
    }
}
