/*
 * Moves a view hosted by a WindowManager by writing x or y into the held layout params and
 * applying them with updateViewLayout.
 */
package com.zendarel.sharkbrowser.module.player

import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * 带位置信息的window对象
 */
class PositionedWindow(
    private val windowManager: WindowManager,
    private val layoutParams: WindowManager.LayoutParams,
    var view: View
) {

    var x: Int
        get() = layoutParams.x
        set(value) {
            layoutParams.x = value
            // 仅在view已附加到窗口时更新布局
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && view.isAttachedToWindow) {
                windowManager.updateViewLayout(view, layoutParams)
            }
        }

    var y: Int
        get() = layoutParams.y
        set(value) {
            layoutParams.y = value
            windowManager.updateViewLayout(view, layoutParams)
        }
}
