/*
 * Boolean callback with an empty body, so invoking it does nothing.
 */
package com.zendarel.sharkbrowser.module.browser

internal object PlayVideoOnWebCallback : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {

    }
}
