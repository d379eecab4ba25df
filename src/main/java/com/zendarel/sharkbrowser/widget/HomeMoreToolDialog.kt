/*
 * Bottom sheet of tool buttons, each wired in the constructor to close the sheet and call one
 * callback method; show(isHomePage) enables or disables the page-only tools before showing. The
 * layout is set in init, so the views exist before the first show, and the callback may be set any
 * time before a click.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.zendarel.sharkbrowser.R

/**
 * The "more tools" sheet of the main menu. The page tools are disabled while the home page is
 * showing; each pick closes the sheet and goes to the [MenuClickCallback].
 */
class HomeMoreToolDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    private var callback: MenuClickCallback? = null
    /**
     * The tools that need a loaded web page; protect-eye, background, plugin center and no-image
     * are left out and stay enabled on the home page.
     */
    private val pageTools = intArrayOf(R.id.toolFindInPage, R.id.toolTranslate, R.id.toolScreenShot,
        R.id.toolSaveOffline, R.id.toolTimingRefresh, R.id.toolResourceProbe, R.id.toolPictureMode,
        R.id.toolAddToLauncher, R.id.toolWebSetting, R.id.toolMarkAd, R.id.toolReportAd)

    init {
        setContentView(R.layout.dialog_home_more_tool)
        // Slides in from the bottom at full width and content height.
        window?.let {
            it.setWindowAnimations(R.style.dialogAnim)
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        onPick(R.id.toolFindInPage) { it.onFindInPageClick() }
        onPick(R.id.toolTranslate) { it.onTranslateClick() }
        onPick(R.id.toolScreenShot) { it.onScreenShotClick() }
        onPick(R.id.toolSaveOffline) { it.onSaveOfflineClick() }
        onPick(R.id.toolTimingRefresh) { it.onTimingRefreshClick() }
        onPick(R.id.toolResourceProbe) { it.onResourceProbeClick() }
        onPick(R.id.toolProtectEye) { it.onProtectEyeClick() }
        onPick(R.id.toolBackground) { it.onBackgroundSettingClick() }
        onPick(R.id.toolPluginCenter) { it.onPluginCenterClick() }
        onPick(R.id.toolPictureMode) { it.onPictureModeClick() }
        onPick(R.id.toolNoImage) { it.onNoImageModeClick() }
        onPick(R.id.toolAddToLauncher) { it.onAddToLauncherClick() }
        onPick(R.id.toolWebSetting) { it.onWebSettingClick() }
        onPick(R.id.toolMarkAd) { it.onMarkAdClick() }
        onPick(R.id.toolReportAd) { it.onReportAdClick() }
    }

    /**
     * Binds a listener that dismisses before calling; with no callback set, a click only closes
     * the sheet.
     */
    private fun onPick(id: Int, action: (MenuClickCallback) -> Unit) {
        findViewById<TextView>(id).setOnClickListener {
            dismiss()
            callback?.let(action)
        }
    }

    fun show(isHomePage: Boolean) {
        // Reset on every show, so a tool disabled on the home page comes back when the sheet is
        // shown over a web page.
        pageTools.forEach { findViewById<TextView>(it).isEnabled = !isHomePage }
        show()
    }

    fun setMenuClickCallback(callback: MenuClickCallback) {
        this.callback = callback
    }

    interface MenuClickCallback {
        fun onFindInPageClick()
        fun onTranslateClick()
        fun onScreenShotClick()
        fun onSaveOfflineClick()
        fun onTimingRefreshClick()
        fun onResourceProbeClick()
        fun onProtectEyeClick()
        fun onBackgroundSettingClick()
        fun onPluginCenterClick()
        fun onPictureModeClick()
        fun onNoImageModeClick()
        fun onAddToLauncherClick()
        fun onWebSettingClick()
        fun onMarkAdClick()
        fun onReportAdClick()
    }
}
