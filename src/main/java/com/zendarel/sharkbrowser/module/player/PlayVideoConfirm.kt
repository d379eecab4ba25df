/*
 * Handles the user's answer about playing in a system window, then calls PlayerManager.play with
 * the stored arguments. A yes first requests the floating window permission and plays only once
 * the result arrives. A no turns the option off for this play and in settings, then plays at once.
 * Both branches write the system-window choice into a BooleanRef that is shared with the caller.
 * Both branches also mark first use of the player as done.
 */
package com.zendarel.sharkbrowser.module.player

import androidx.fragment.app.FragmentActivity
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.util.permisson.FloatWindowManager
import kotlin.jvm.internal.Ref
import net.telsario.videosdk.player.MultiSource

internal class PlayVideoConfirm(
    private val isShowInSystemWindow: Ref.BooleanRef,
    private val webUrl: String?,
    private val videoPath: String,
    private val videoName: String,
    private val isLocal: Boolean,
    private val canDownload: Boolean,
    private val playerClickCallback: PlayerCallback?,
    private val multiSource: MultiSource? = null
) : (Boolean) -> Unit {
    override fun invoke(confirm: Boolean) {
        if (confirm) {
            // Ask for the floating window permission before playing in a system window
            FloatWindowManager.requestFloatWindow(PlayerManager.currentActivity() as FragmentActivity) { isSuccess ->
                isShowInSystemWindow.element = isSuccess
                // A refusal also saves false to settings. A grant leaves the stored setting
                // untouched.
                if (!isSuccess) {
                    SettingsManager.put("key_open_player_on_system_window", isSuccess)
                }
                // Called inside the callback, so playback follows the permission result and uses
                // the updated flag.
                PlayerManager.play(
                    PlayerManager.currentActivity()!!,
                    webUrl,
                    videoPath,
                    videoName,
                    isLocal,
                    canDownload,
                    playerClickCallback,
                    multiSource
                )
            }
        } else {
            // Declining clears the flag for this play and saves false, so the option stays off.
            isShowInSystemWindow.element = false
            SettingsManager.put("key_open_player_on_system_window", false)
            PlayerManager.play(
                PlayerManager.currentActivity()!!,
                webUrl,
                videoPath,
                videoName,
                isLocal,
                canDownload,
                playerClickCallback,
                multiSource
            )
        }
        // Runs on both branches. On the yes branch it does not wait for the permission callback.
        SettingsManager.put("key_first_use_video_player", false)
    }
}
