/*
 * When the second decoder's install reports true, restarts the current player with
 * replayByEngine2; false, or a missing holder or player, does nothing.
 */
package com.zendarel.sharkbrowser.module.player

internal object Decoder2InstallListener : (Boolean) -> Unit {

    override fun invoke(enable: Boolean) {
        if (enable)
            PlayerManager.playerHolder()?.getIjkPlayer()?.replayByEngine2()
    }
}
