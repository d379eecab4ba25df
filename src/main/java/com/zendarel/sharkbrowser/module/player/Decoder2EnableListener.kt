/*
 * Listener for the second decoder's enable flag; invoking it does nothing.
 */
package com.zendarel.sharkbrowser.module.player

internal object Decoder2EnableListener : (Boolean) -> Unit {

    override fun invoke(enable: Boolean) {

    }
}
