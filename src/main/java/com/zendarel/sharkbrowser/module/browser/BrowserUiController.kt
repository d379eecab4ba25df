package com.zendarel.sharkbrowser.module.browser

import android.view.ViewGroup

/**
 * The screen that hosts the tabs (the browser activity or the split screen): switches between the
 * main page and the tab list, and refreshes the tab count it shows.
 */
interface BrowserUiController {

    fun switchToMain()

    fun switchToTab()

    fun updateTab()

    fun getRootLayoutView(): ViewGroup
}
