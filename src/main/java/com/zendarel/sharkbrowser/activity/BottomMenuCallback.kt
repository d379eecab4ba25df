package com.zendarel.sharkbrowser.activity

import com.zendarel.sharkbrowser.activity.browser.BrowserActivity

/**
 * The bottom menu's handler as the callbacks of its items see it: the browser screen they act on.
 */
interface BottomMenuCallback {
    val activity: BrowserActivity?
}
