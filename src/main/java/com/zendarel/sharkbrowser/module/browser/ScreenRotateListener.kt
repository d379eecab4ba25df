/*
 * Callback whose onStart reads the activity's current orientation on the UI thread and toggles the
 * IJK player's full-screen mode when that orientation is portrait and PlayerManager reports
 * playing; onFinish only writes a log line.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.res.Configuration
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.calsavik.base.callback.Callback
import com.calsavik.ext.logTagged

/**
 * 添加屏幕旋转监听器
 */
class ScreenRotateListener(private val activity: BrowserActivity) : Callback {
    override fun onStart() {
        activity.runOnUiThread {
            val orientation = activity.resources.configuration.orientation
            //有播放，且横屏时
            if (orientation == Configuration.ORIENTATION_PORTRAIT && PlayerManager.isPlaying()) {
                // If playerHolder() or getIjkPlayer() returns null, the toggle is skipped.
                PlayerManager.playerHolder()?.getIjkPlayer()?.toggleFullScreen()
            }
        }
    }

    override fun onFinish() {
        //竖屏时
        logTagged("listeningScreenRotate", "onScreenIsPortrait")
    }
}
