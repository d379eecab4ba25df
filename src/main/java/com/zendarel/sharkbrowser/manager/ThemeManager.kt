package com.zendarel.sharkbrowser.manager

import com.zendarel.sharkbrowser.module.browser.BrowserHelper

/**
 * The theme pages are told to use: "night" in night mode, else "day".
 */
object ThemeManager {

    fun currentTheme() = if (BrowserHelper.isNightMode()) "night" else "day"
}
