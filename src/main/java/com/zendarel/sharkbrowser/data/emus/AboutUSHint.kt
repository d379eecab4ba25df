package com.zendarel.sharkbrowser.data.emus

/**
 * Levels of the "what's new" red dot stored under "key_aboutusupdate": the dot first shows on the
 * menu, then on settings, then on about-us. Opening each one lowers the stored tier.
 */
enum class AboutUSHint(val tier: Int) {
    MENU(3),
    SETTING(2),
    ABOUTUS(1)
}
