/*
 * Callback reporting a chosen PageMode or a request to reset.
 */
package com.zendarel.sharkbrowser.module.novelreader

interface PageModeListener {
    fun onPageModeSelected(selectedMode: PageMode)
    fun onReset()
}
