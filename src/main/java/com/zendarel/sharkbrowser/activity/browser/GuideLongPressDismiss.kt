/*
 * Dismiss callback for the long-press guide that reloads the activity's home page data.
 */
package com.zendarel.sharkbrowser.activity.browser

class GuideLongPressDismiss(private val shower: GuideLongPressShower) : () -> Unit {
    override fun invoke() {
        shower.activity.browserHomePage.loadData()
    }
}
