/*
 * Stateless function object passed to Anko uiThread; it ignores its BrowserHelper argument and
 * pauses PlayerManager.
 */
package com.zendarel.sharkbrowser.module.browser

import com.zendarel.sharkbrowser.module.player.PlayerManager

/**
 * 暂停播放器的动作
 */
internal object PausePlayerAction : (BrowserHelper)->Unit {
    override fun invoke(it: BrowserHelper) {
        PlayerManager.pause()
    }
}
