/*
 * Picks the bottom bar's icons and text colour for dark or light mode and hands them to the UI
 * thread to apply. It runs with an AnkoAsyncContext, so the drawables are loaded in the background
 * block and the view changes happen in the uiThread callback. For each button, invoke chooses the
 * dark or light resource by the darkMode flag and loads it through getDrawableRes. It then posts a
 * BottomBarThemeUpdate carrying the results.
 */
package com.zendarel.sharkbrowser.activity.browser

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.getDrawableRes
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class BottomBarThemeTask(private val activity: BrowserActivity, private val darkMode: Boolean) : ((AnkoAsyncContext<BrowserActivity>) -> Unit) {

    override fun invoke(it: AnkoAsyncContext<BrowserActivity>) {
        val previousDrawable = getDrawableRes(activity, if (darkMode) R.drawable.bg_tab_previous else R.drawable.bg_tab_previous_light)
        val nextDrawable = getDrawableRes(activity, if (darkMode) R.drawable.bg_tab_next else R.drawable.bg_tab_next_light)
        val menuDrawable = getDrawableRes(activity, if (darkMode) R.drawable.bg_tab_menu else R.drawable.bg_tab_menu_light)
        val toHomeDrawable = getDrawableRes(activity, if (darkMode) R.drawable.bg_tab_tohome else R.drawable.bg_tab_tohome_light)
        val searchDrawable = getDrawableRes(activity, if (darkMode) R.drawable.menu_btn_search else R.drawable.menu_btn_search_light)
        val webDrawable = getDrawableRes(activity, if (darkMode) R.drawable.bg_tab_window else R.drawable.bg_tab_window_light)
        // The colour stays a resource id here, and BottomBarThemeUpdate resolves it with
        // getColorRes when it applies it.
        val textColor = if (darkMode) R.color.menu_btn_text_color_default else R.color.menu_btn_text_color_light
        // This icon is loaded in either mode, and the update shows it only when non-trace mode is
        // on.
        val nonTractDrawable = getDrawableRes(activity, if (darkMode) R.drawable.bg_tab_menu_ys else R.drawable.bg_tab_menu_ys_light)
        it.uiThread(BottomBarThemeUpdate(activity, nonTractDrawable, menuDrawable, previousDrawable, nextDrawable, searchDrawable, toHomeDrawable, webDrawable, textColor))
    }

}
