package com.zendarel.sharkbrowser.module.browser

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowManager
import com.calsavik.base.util.GsonHolder
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.PrivacyLockSetting
import com.zendarel.sharkbrowser.data.emus.HomePageMode
import com.zendarel.sharkbrowser.manager.SettingsManager
import java.lang.ref.WeakReference
import unnamed.StatusBarHelper

/**
 * State of the browser screen shared by the app: day/night mode, the home page background, the
 * privacy lock, and what the attached browser activity currently shows.
 */
object BrowserHelper {

    private const val KEY_HOME_BACKGROUND = "key_home_page_background"
    private const val KEY_LOCK_SETTING = "key_privacy_lock_setting"

    private var browserActivity: WeakReference<Activity>? = null

    private var homePageMode: HomePageMode? = null

    private var interceptTreadCookies = SettingsManager.getBoolean("key_is_intercepter_tread_cookies")

    private var fastPageTurn = SettingsManager.getBoolean("key_web_fast_page_turn")

    // Set by the tab manager while it animates back to the main layer; input waits until it ends.
    var toMainLayerAnim = false

    // Set when a video starts playing, cleared once it has been paused for the background.
    var isPlayingOnBackground = false

    fun isNightMode() = SettingsManager.isNightMode()

    fun setNightMode(nightMode: Boolean) = SettingsManager.setNightMode(nightMode)

    // Without theme sync, night mode changed in the novel reader stays out of the browser.
    fun isNightModeLocked() = !SettingsManager.isThemeSyncEnabled()

    /** Mode 2 selects the night resources of [context], mode 1 the day ones. */
    fun applyThemeMode(mode: Int, context: Context) {
        val res = context.resources
        val config = res.configuration
        val night = if (mode == 2) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or night
        res.updateConfiguration(config, res.displayMetrics)
    }

    /** Applies the saved day/night mode again, e.g. after the novel reader changed it. */
    fun refreshBrowserState(context: Context) {
        applyThemeMode(if (isNightMode()) 2 else 1, context)
        if (context is Activity) StatusBarHelper.setStatusBarDarkFont(context, !isNightMode())
    }

    // The home background setting is a bit set: bit n for background n (0 the default one, 3..8
    // bundled, 10 a custom image) and, for a non-default one, the bit of CostomLight or CostomDark.
    private fun homeBackgroundBits() = SettingsManager.getInt(KEY_HOME_BACKGROUND, 1 shl HomePageMode.Default.ordinal)

    /** The chosen background: 0 (Default's ordinal) for none, 10 for the custom image. */
    fun getHomeBackgroundId(): Int {
        val bits = homeBackgroundBits()
        return (HomePageMode.values().size until Int.SIZE_BITS).firstOrNull { bits and (1 shl it) != 0 }
            ?: HomePageMode.Default.ordinal
    }

    /** The light or dark look chosen for a custom background, even while Default is in use. */
    fun getHomeBgNoDefaultMode(): HomePageMode =
        if (homeBackgroundBits() and (1 shl HomePageMode.CostomDark.ordinal) != 0) HomePageMode.CostomDark
        else HomePageMode.CostomLight

    fun getHomePageMode(): HomePageMode = homePageMode
        ?: (if (getHomeBackgroundId() == HomePageMode.Default.ordinal) HomePageMode.Default else getHomeBgNoDefaultMode())
            .also { homePageMode = it }

    fun setHomePageMode(mode: HomePageMode) {
        homePageMode = mode
    }

    fun getLockSetting(): PrivacyLockSetting = SettingsManager.getString(KEY_LOCK_SETTING).takeIf { it.isNotEmpty() }
        ?.let { GsonHolder.gson!!.fromJson(it, PrivacyLockSetting::class.java) } ?: PrivacyLockSetting()

    fun saveLockSetting(setting: PrivacyLockSetting) = SettingsManager.put(KEY_LOCK_SETTING, GsonHolder.gson!!.toJson(setting))

    fun isInterceptTreadCookies() = interceptTreadCookies

    fun setInterceptTreadCookies(intercept: Boolean) {
        interceptTreadCookies = intercept
    }

    fun isFastPageTurn() = fastPageTurn

    fun setFastPageTurn(open: Boolean) {
        fastPageTurn = open
    }

    /** Called by the browser activity when it starts or comes back to the front. */
    fun attachActivity(activity: Activity) {
        browserActivity = WeakReference(activity)
    }

    fun isBrowserShowing(): Boolean {
        val activity = browserActivity?.get() ?: return false
        return activity === SharkApp.currentActivity() && !activity.isFinishing
    }

    fun isLandscape() =
        browserActivity?.get()?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun isFullScreen(): Boolean {
        val window = browserActivity?.get()?.window ?: return false
        return window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
    }

    fun isBottomBarShown() = browserActivity?.get()?.findViewById<View>(R.id.bottomBar)?.isShown == true

    fun isToMainLayerAnim() = toMainLayerAnim

    // A video opened while the browser is in landscape starts in full screen.
    fun shouldPlayFullScreen() = isLandscape()

    fun onPlayerStart(activity: Activity) {
        attachActivity(activity)
        isPlayingOnBackground = true
    }

    /** A square launcher icon: the page's icon, or [text] on a coloured circle when it has none. */
    fun createShortcutIcon(context: Context, text: String, icon: Drawable?): Bitmap {
        val size = (48 * context.resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (icon != null) {
            icon.setBounds(0, 0, size, size)
            icon.draw(canvas)
            return bitmap
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4A90E2") }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = Color.WHITE
        paint.textSize = size / 2f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }
}
