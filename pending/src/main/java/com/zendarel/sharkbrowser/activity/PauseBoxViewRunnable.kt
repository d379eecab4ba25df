/*
 * Runnable that asks the browser for the parent callback's menu activity to pause its box view.
 */
package com.zendarel.sharkbrowser.activity

class PauseBoxViewRunnable(private val parent: PauseBoxCallback) : Runnable{
    override fun run() {
        BrowserActivity.getBrowser(parent.menu!!.activity!!)?.pauseBoxView()
    }
}
