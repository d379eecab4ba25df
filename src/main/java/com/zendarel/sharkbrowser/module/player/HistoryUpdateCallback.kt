/*
 * Stores the reported episode as the history's last episode, then in a background task posts the
 * updated history to the listener on the UI thread and saves it through PlayerHelper.
 */
package com.zendarel.sharkbrowser.module.player

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import net.telsario.videosdk.bean.PlayHistory
import net.telsario.videosdk.player.PlayerHelper
import net.telsario.videosdk.player.PlayerStateListener

internal class HistoryUpdateCallback(
    private val history: PlayHistory,
    private val back: PlayerManager.VideoPlayerCallBack,
    private val update: PlayerStateListener.OnHistoryUpdate
) : (String) -> Unit {

    override fun invoke(episode: String) {
        history.lastEpisode = episode
        back.doAsync {
            uiThread {
                update.onHistoryUpdate(history)
            }
            // The save runs on the background thread right after the UI post is queued, so it is
            // not ordered against the listener's notification.
            PlayerHelper.saveLookHistory(history)
        }
    }
}
