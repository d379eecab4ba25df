/*
 * Handles the timed-close dialog's buttons by acting on PlayerManager state. A lock request first
 * triggers a global pause and on later calls brings up the black overlay. Continuing stops the
 * timer and closes the dialog. Quitting ends playback of a local video and otherwise pauses
 * everything.
 */
package com.zendarel.sharkbrowser.module.player

import android.app.Dialog

import com.zendarel.sharkbrowser.constant.Enums
import com.zendarel.sharkbrowser.event.VideoStatusEvent
import com.zendarel.sharkbrowser.widget.VideoTimingCloseDialog
import com.calsavik.base.util.RxBus

import java.util.Timer

internal class TimingCloseCallback : VideoTimingCloseDialog.BtnClickCallback {

    override fun notifyLockScreen() {
        PlayerManager.apply {
            timingDialog?.dismiss()
            // The first lock request pauses the player and the page's videos and sets timingPause;
            // the overlay appears from the second call on.
            if (!timingPause) {
                timingPause = true
                RxBus.post(VideoStatusEvent(Enums.VideoStatus.PAUSE_ALL))
                return
            }
            activity?.runOnUiThread(ShowBlackOverlayTask)
        }
    }

    override fun onContinuePlay(timer: Timer?) {
        PlayerManager.apply {
            // cancel stops any further runs of the timer's tasks; purge then removes the cancelled
            // tasks from its queue.
            timer?.cancel()
            timer?.purge()
            timingDialog?.dismiss()
        }
    }

    override fun onQuitPlayBtnClick(dialog: Dialog?) {
        PlayerManager.apply {
            dialog?.dismiss()
            // A remote video is only paused, and the player and page stay in place.
            if (isLocalVideo)
                finishPlayback()
            else
                RxBus.post(VideoStatusEvent(Enums.VideoStatus.PAUSE_ALL))
        }
    }

}
