package unnamed

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/**
 * Status bar look of an activity: a transparent bar drawn over the content, its colour, and dark
 * or light icons.
 */
object StatusBarHelper {

    /** Lets the content draw under a transparent status bar. */
    fun transparentStatusBar(activity: Activity) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }

    fun setStatusBarColor(activity: Activity, color: Int) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = color
    }

    /** Dark icons for a light bar when [darkFont] is true, light icons otherwise. */
    fun setStatusBarDarkFont(activity: Activity, darkFont: Boolean) {
        val decorView = activity.window.decorView
        val flags = decorView.systemUiVisibility
        decorView.systemUiVisibility = if (darkFont) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    /** Shows the status bar, with light icons over a dark background and dark ones otherwise. */
    fun setVisibleStatusBar(activity: Activity, darkBackground: Boolean) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setStatusBarDarkFont(activity, !darkBackground)
    }
}
