/*
 * Callback that ignores each JavaScript result passed back to it.
 */
package com.zendarel.sharkbrowser.ext

import android.webkit.ValueCallback

object NoopValueCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String) {}
}
