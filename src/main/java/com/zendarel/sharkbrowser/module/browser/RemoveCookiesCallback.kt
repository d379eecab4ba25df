/*
 * A callback that only logs the Boolean result it is given, which may be null.
 */
package com.zendarel.sharkbrowser.module.browser

import android.webkit.ValueCallback
import com.calsavik.ext.logTagged

object RemoveCookiesCallback : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        logTagged("setNonTraceMode","removeAllCookie sresult:$value")
    }
}
