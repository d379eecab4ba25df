/*
 * Callback interface that reports a single boolean state change to its implementer.
 */
package com.zendarel.sharkbrowser.module.webwidget

interface WebStateListener {

    fun onStateChanged(boolean: Boolean)


}
