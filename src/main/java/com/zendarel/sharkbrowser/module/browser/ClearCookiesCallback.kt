/*
 * Receives the result of a cookie-clearing call and only logs the returned flag.
 */
package com.zendarel.sharkbrowser.module.browser

import android.webkit.ValueCallback
import com.calsavik.ext.logTagged

object ClearCookiesCallback : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        logTagged("cookies1111", "clearCookies:$value")
    }
}
