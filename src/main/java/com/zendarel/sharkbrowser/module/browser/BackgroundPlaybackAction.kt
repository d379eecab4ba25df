/*
 * Pauses the player on the UI thread when constructed with true,
 * BrowserHelper.isPlayingOnBackground is set, and the settings key reads true, defaulting to true
 * when unset.
 */
package com.zendarel.sharkbrowser.module.browser

import com.zendarel.sharkbrowser.manager.SettingsManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class BackgroundPlaybackAction(private val isBackground : Boolean) : (AnkoAsyncContext<BrowserHelper>)->Unit {
    override fun invoke(async: AnkoAsyncContext<BrowserHelper>) {
        if (isBackground && BrowserHelper.isPlayingOnBackground
                && SettingsManager.getBoolean("key_isplayonbackground", true)) {
            async.uiThread(PausePlayerAction)
            // Clearing the flag makes later invocations do nothing until it is set again.
            BrowserHelper.isPlayingOnBackground = false
        }
    }
}
