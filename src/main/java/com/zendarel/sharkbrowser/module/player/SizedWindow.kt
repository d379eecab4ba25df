/*
 * Resizes a WindowManager-hosted view by writing width or height into the held params and applying
 * them with updateViewLayout; the getters read the view's current layoutParams instead.
 */
package com.zendarel.sharkbrowser.module.player

import android.view.View
import android.view.WindowManager

class SizedWindow(
    private val windowManager: WindowManager,
    var view: View,
    private val layoutParams: WindowManager.LayoutParams
) {

    var width: Int
        get() = view.layoutParams.width
        set(value) {
            layoutParams.width = value
            windowManager.updateViewLayout(view, layoutParams)
        }

    var height: Int
        get() = view.layoutParams.height
        set(value) {
            layoutParams.height = value
            windowManager.updateViewLayout(view, layoutParams)
        }
}
