/*
 * A singleton global layout listener whose callback takes no action.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.view.ViewTreeObserver

internal object BrowserHomeInitViewListener : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
    }

}
