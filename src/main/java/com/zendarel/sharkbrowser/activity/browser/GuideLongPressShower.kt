/*
 * Shows the bottom-bar long-press guide. It inflates the guide layout with no parent and passes it
 * to GuideManager under a fixed key, with a GuideLongPressDismiss as the callback.
 */
package com.zendarel.sharkbrowser.activity.browser

import android.view.View
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.GuideManager

class GuideLongPressShower(val activity: BrowserActivity) : () -> Unit {

    override fun invoke() {
        val view = View.inflate(activity, R.layout.layout_guide_bottom_menu, null)
        GuideManager.showBottomMenuGuide(activity, "key_guide_bottom_bar_long_press",
                view, GuideLongPressDismiss(this))
    }
}
