/*
 * Passed to CookieManager.removeAllCookies when clearUserData removes cookies; it does nothing
 * with the result.
 */
package com.zendarel.sharkbrowser.module.browser

import android.webkit.ValueCallback

/**
 * 清除全部 Cookie 的回调，结果无需处理
 */
internal object AllCookiesCallback: ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
    }
}
