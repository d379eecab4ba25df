/*
 * Plays a video through PlayerManager when called with a flag saying whether the address must be
 * resolved first. It first makes sure the manager holds a live activity, falling back to the one
 * given here, and stops if there is still none. It then sets the path, clears the container,
 * applies the system-window flag and shows loading. Finally it starts playback either directly or
 * from a background lookup.
 */
package com.zendarel.sharkbrowser.module.player

import android.app.Activity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class PlayVideoAction(
    private val activity: Activity,
    private val videoPath: String,
    private val isShowInSystemWindow: Ref.BooleanRef
) : (Boolean) -> Unit {
    override fun invoke(needsResolve: Boolean) {
        // Keep the manager's current activity unless it is missing or destroyed.
        if (PlayerManager.currentActivity() == null || (PlayerManager.currentActivity()?.isDestroyed == true)) {
            PlayerManager.setActivity(activity)
        }

        // The fallback activity may itself be destroyed, so playback is abandoned.
        if (PlayerManager.currentActivity() == null || (PlayerManager.currentActivity()?.isDestroyed == true)) return

        PlayerManager.setVideoPath(videoPath)
        PlayerManager.setContainer(null)
        // The flag is read from the shared ref when invoke runs, so any earlier write to the same
        // ref takes effect.
        PlayerManager.setSystemWindow(isShowInSystemWindow.element)
        PlayerManager.playerHolder()?.getIjkPlayer()?.showLoading()
        if (!needsResolve) {
            PlayerManager.startPlayback(videoPath, isShowInSystemWindow.element)
        } else {
            // Resolve the playable address in the background, then start playback on the UI thread
            PlayerManager.doAsync {
                PlayerManager.resolveVideoUri(videoPath) { uri, isLive ->
                    uiThread {
                        // Plays the resolved uri, not the original path, and reads the flag again
                        // when this callback runs.
                        PlayerManager.startPlayback(uri, isShowInSystemWindow.element)
                        PlayerAutoPlayHelper.resetM3u8TsCacheProgress()
                    }
                }
            }
        }
    }
}
