/*
 * Forwards the local player's cast controls to the Lelink SDK singleton: volume, pause, seek and
 * resume go straight to the SDK, while stop goes to LeBoForScreenManager.
 */
package com.zendarel.sharkbrowser.dialog

import com.hpplay.sdk.source.api.LelinkSourceSDK
import com.zendarel.sharkbrowser.module.player.LeBoForScreenManager
import net.telsario.videosdk.player.ForScreenListener

/**
 * 播放器投屏播控接口回调
 */
class PlayerForScreenListener: ForScreenListener {
    override fun onAddVolume() {
        LelinkSourceSDK.getInstance().addVolume()
    }

    override fun onPause() {
        LelinkSourceSDK.getInstance().pause()
    }

    override fun onSubVolume() {
        LelinkSourceSDK.getInstance().subVolume()
    }

    override fun onSeekTo(position: Int) {
        LelinkSourceSDK.getInstance().seekTo(position)
    }

    override fun onStart() {
        // Start maps to resume, so it continues the current cast instead of sending new media.
        LelinkSourceSDK.getInstance().resume()
    }

    override fun onStop() {
        LeBoForScreenManager.instance.stop()
    }
}
