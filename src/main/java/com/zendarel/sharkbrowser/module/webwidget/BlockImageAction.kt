/*
 * Sets whether a WebView blocks network images, and leaves views that are not WebViews unchanged.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.view.View
import android.webkit.WebView

class BlockImageAction constructor(private val block: Boolean): (View) -> Unit {
    override fun invoke(view: View) {
        (view as? WebView)?.settings?.blockNetworkImage = block
    }
}
