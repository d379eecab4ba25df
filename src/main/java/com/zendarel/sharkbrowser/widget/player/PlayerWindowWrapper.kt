package com.zendarel.sharkbrowser.widget.player

import android.view.View
import android.view.WindowManager

class PlayerWindowWrapper(
    private var mWindowMnager: WindowManager,
    private var mWindowParams: WindowManager.LayoutParams,
    var mView: View
) {

    /**
     * Returns the stored params value, which is the last x set here.
     */
    fun getX(): Int = mWindowParams.x

    // Moves the window horizontally and applies the new layout
    fun setX(x: Int) {
        mWindowParams.x = x
        // Editing the params alone does not move the window; updateViewLayout makes it reposition.
        mWindowMnager.updateViewLayout(mView, mWindowParams)
    }

    fun getY(): Int = mWindowParams.y

    // Moves the window vertically and applies the new layout
    fun setY(y: Int) {
        mWindowParams.y = y
        mWindowMnager.updateViewLayout(mView, mWindowParams)
    }
}
