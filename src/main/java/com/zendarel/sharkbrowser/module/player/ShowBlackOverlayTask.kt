/*
 * Covers the screen with a full-screen black view that is added to the activity's window, and runs
 * on the UI thread for the timed-close lock. It clears player state, then lazily creates the view,
 * the WindowManager and the layout params and keeps them on PlayerManager for reuse. It adds the
 * view while hidden and uses ShowBlackViewTask to show it 500 ms later. Tapping the view resumes
 * playback.
 */
package com.zendarel.sharkbrowser.module.player

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.zendarel.sharkbrowser.R

internal object ShowBlackOverlayTask : Runnable {

    override fun run() {
        PlayerManager.apply {
            clearPlayerState()
            if (blackView == null)
                blackView = activity!!.layoutInflater.inflate(R.layout.activity_black, null)
            if (windowManager == null)
                windowManager =
                    activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            if (layoutParams == null)
                layoutParams = WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT
                )
            // The view is added while GONE, so it is not visible until the delayed task fires.
            blackView?.visibility = View.GONE
            // These flags hide the status and navigation bars and keep them hidden while the
            // overlay is shown.
            layoutParams?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            windowManager?.addView(blackView, layoutParams)
            Handler().postDelayed(ShowBlackViewTask, 500)
            blackView?.setOnClickListener(BlackViewClickListener)
        }
    }
}
