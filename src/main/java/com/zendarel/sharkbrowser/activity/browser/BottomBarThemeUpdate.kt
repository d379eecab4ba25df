/*
 * Applies drawables that were resolved earlier to the bottom bar's views on the UI thread.
 * BottomBarThemeTask builds one with every drawable and the text colour id and posts it through
 * uiThread. invoke looks up each view on the captured activity and ignores its argument. Two views
 * depend on current state rather than on the theme alone: the menu icon and the toHome button.
 */
package com.zendarel.sharkbrowser.activity.browser

import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.getColorRes
import com.zendarel.sharkbrowser.module.browser.BrowserTab
import com.zendarel.sharkbrowser.module.browser.BrowserTabManager
import org.jetbrains.anko.find

class BottomBarThemeUpdate(private val activity: BrowserActivity, private val nonTractDrawable: Drawable?, private val menuDrawable: Drawable?, private val previousDrawable: Drawable?, private val nextDrawable: Drawable?, private val searchDrawable: Drawable?, private val toHomeDrawable: Drawable?, private val webDrawable: Drawable?, private val textColor: Int) : ((BrowserActivity) -> Unit) {

    override fun invoke(it: BrowserActivity) {
        // Non-trace mode is read when this runs, not when the drawables were loaded, so the menu
        // icon matches the mode in force at that moment.
        if (BrowserTabManager.isNonTraceModeEnabled()) {
            activity.find<ImageView>(R.id.menu).setImageDrawable(nonTractDrawable)
        } else {
            activity.find<ImageView>(R.id.menu).setImageDrawable(menuDrawable)
        }
        activity.find<ImageView>(R.id.previous).setImageDrawable(previousDrawable)
        activity.find<ImageView>(R.id.next).setImageDrawable(nextDrawable)

        val manager = activity.mSharkBrowser?.tabManager
        val activeTab: BrowserTab? = manager?.getActiveTab()
        // The home icon shows only when a tab is active and is not the home page. With no browser,
        // no tab manager, no active tab, or the home tab active, the button shows the search icon
        // instead.
        if (manager != null && activeTab != null && !activeTab.isHome) {
            activity.find<ImageView>(R.id.toHome).setImageDrawable(toHomeDrawable)
        } else {
            activity.find<ImageView>(R.id.toHome).setImageDrawable(searchDrawable)
        }

        activity.find<ImageView>(R.id.web).setImageDrawable(webDrawable)

        // textColor is a colour resource id, so it is resolved to an actual colour here before
        // being set on the tab count text.
        activity.find<TextView>(R.id.webCount).setTextColor(getColorRes(activity, textColor))
    }
}
