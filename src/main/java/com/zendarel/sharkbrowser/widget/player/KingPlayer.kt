/*
 * KingPlayer hosts a PlayerBox video view and shows it in one of two ways. By default it runs as a
 * separate application window added through the activity's WindowManager. In "isInWeb" mode it
 * sits inside a supplied ViewGroup instead. The constructor builds the box and wires move and
 * resize callbacks that change the window only in non-web mode. showPlayer must run first in
 * non-web mode, because it creates mWindowParams, which the callbacks and setOrientation read.
 * setOrientation switches between a full-screen window and the normal state, and dismissPlayer and
 * playAnotherVideo tear the box down or rebuild it.
 */
package com.zendarel.sharkbrowser.widget.player

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.constant.Enums
import com.zendarel.sharkbrowser.ext.LogUtils
import com.zendarel.sharkbrowser.ext.showToast
import com.calsavik.base.util.RxBus
import com.calsavik.ext.netAvailable
import com.calsavik.ext.wifiAvailable
import net.telsario.novelreader.util.DisplayUtils
import com.zendarel.sharkbrowser.event.VideoStatusEvent
import com.zendarel.sharkbrowser.module.player.PlayerBox
import net.telsario.videosdk.player.PlayerStateListener
import net.telsario.videosdk.player.VideoPlayer

/**
 * 显示层播放器
 */
class KingPlayer {

    /**
     * Shared window layout params. They stay null until showPlayer (non-web) or the web-mode
     * landscape branch of setOrientation builds them, and the callbacks and updateViewLayout calls
     * all mutate this same object.
     */
    private var mWindowParams: WindowManager.LayoutParams? = null
    private var mWindowManager: WindowManager? = null
    private var mPlayerBox: PlayerBox? = null
    private var mActivity: Activity
    /**
     * Web-mode host, read by showPlayer to attach the box; playAnotherVideo attaches to its own
     * argument and leaves this field unchanged.
     */
    private var container: ViewGroup? = null
    //是否再Web下全屏
    private var isInWeb: Boolean = false

    /**
     * The box is created right away, so getters and delegates work before showPlayer, but it is
     * not attached anywhere until showPlayer runs.
     */
    constructor(mActivity: Activity, isInWeb: Boolean = false, container: ViewGroup? = null) {
        this.mActivity = mActivity
        this.isInWeb = isInWeb
        this.container = container
        mWindowManager = this.mActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        initPlayerBox(this.container)
    }

    /**
     * Replaces mPlayerBox with a fresh instance and registers window callbacks. Every callback
     * does nothing in web mode, where the container owns the layout.
     */
    private fun initPlayerBox(container: ViewGroup?) {
        mPlayerBox = PlayerBox(mActivity, container)
        mPlayerBox!!.setPlayerWindowCallback(object : PlayerBox.PlayerWindowCallback {
            // Writes the new offsets into the shared params and pushes them to the WindowManager;
            // with LEFT|TOP gravity these are pixel offsets from the top-left corner.
            override fun onMove(x: Int, y: Int) {
                if (!isInWeb) {
                    mWindowParams!!.x = x
                    mWindowParams!!.y = y
                    mWindowManager!!.updateViewLayout(mPlayerBox, mWindowParams)
                }
            }

            override fun onMoveAndResize(x: Int, y: Int, width: Int, height: Int) {
                if (!isInWeb) {
                    // The wrapper exposes the window's x and y as properties, so ObjectAnimator
                    // can tween the same params and view.
                    val anim = PlayerWindowWrapper(mWindowManager!!, mWindowParams!!, mPlayerBox!!)
                    // A negative coordinate leaves that axis alone; e.g. x=-1, y=300 animates only
                    // y to 300 over 100 ms.
                    if (x >= 0) {
                        ObjectAnimator.ofInt(anim, "x", x).setDuration(100).start()
                    }
                    if (y >= 0) {
                        ObjectAnimator.ofInt(anim, "y", y).setDuration(100).start()
                    }

                    // The size is applied at once to the view's own layout params rather than
                    // animated; the cast holds because the view was added through the
                    // WindowManager.
                    val layoutParams = mPlayerBox!!.layoutParams as WindowManager.LayoutParams
                    layoutParams.width = width
                    layoutParams.height = height
                    mPlayerBox!!.layoutParams = layoutParams
                }
            }

            override fun onResize(width: Int, height: Int) {
                if (!isInWeb) {
                    // Resizes both the window params (via updateViewLayout) and the view's layout
                    // params, so the two stay in step.
                    mWindowParams!!.width = width
                    mWindowParams!!.height = height
                    mWindowManager!!.updateViewLayout(mPlayerBox, mWindowParams)

                    val layoutParams = mPlayerBox!!.layoutParams as WindowManager.LayoutParams
                    layoutParams.width = width
                    layoutParams.height = height
                    mPlayerBox!!.layoutParams = layoutParams
                }
            }

            override fun onResizeAnimated(width: Int, height: Int) {
                if (!isInWeb) {
                    val wrapper = PlayerBoxWrapper(mPlayerBox!!)
                    // A duration of 0 makes each animator jump straight to the target, routing the
                    // size through the PlayerBoxWrapper setters.
                    ObjectAnimator.ofInt(wrapper, "width", width).setDuration(0).start()
                    ObjectAnimator.ofInt(wrapper, "height", height).setDuration(0).start()
                }
            }
        })
    }

    /**
     * 播放器显示
     */
    fun showPlayer(videoPath: String, videoName: String, isLocal: Boolean, onCtlClick: PlayerStateListener) {
        if (!isInWeb) {
            // Full width by 225 dp, converted to pixels so the height matches across screen
            // densities.
            val height = DisplayUtils.dp2px(mActivity, 225F)
            try {
                mWindowParams = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        height,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        0,
                        PixelFormat.TRANSLUCENT)
            } catch (e: Exception) {
                LogUtils.log(this, "" + e.toString())
            }
            // Assignment replaces any earlier flags. A non-focusable window leaves key input with
            // the activity underneath.
            mWindowParams!!.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE //不可聚焦
            mWindowParams!!.format = PixelFormat.RGBA_8888
            mWindowParams!!.gravity = Gravity.LEFT or Gravity.TOP
            // Attaches the box as its own window above the activity content; the later
            // updateViewLayout calls need this.
            mWindowManager!!.addView(mPlayerBox, mWindowParams)
        } else {
            // If no container was given, the box is not attached at all in web mode.
            container?.addView(mPlayerBox)

        }
        // The listener is set before play so it receives the state changes that playback starts.
        mPlayerBox!!.getIjkPlayer().setPlayerStateListener(onCtlClick)
        mPlayerBox!!.getIjkPlayer().setTitle(videoName)
        mPlayerBox!!.getIjkPlayer().isLocal(isLocal)
        mPlayerBox!!.getIjkPlayer().play(videoPath, videoPath)
        mPlayerBox!!.getIjkPlayer().setKeepScreenOn(true)
        // Warns only when a network is up but it is not Wi-Fi and the video is not local.
        if (mActivity.netAvailable() && !mActivity.wifiAvailable() && !isLocal) {
            mActivity.showToast(R.string.wifiDisableVideoPlayPrompt)
        }
    }

    /**
     * With a container, the old box is destroyed and a new one is built inside that container.
     * Without one, the same box and window are reused via rePlay.
     */
    fun playAnotherVideo(videoPath: String, videoName: String, isLocal: Boolean, container: ViewGroup? = null, onCtlClick:PlayerStateListener? = null) {
        if (container!=null){
            // Detaches the box first: a ViewGroup parent means container mode, and any other
            // non-null parent is treated as a WindowManager root.
            val parent = mPlayerBox!!.parent
            if (parent is ViewGroup){
                parent.removeView(mPlayerBox)
            }else if (parent != null){
                try {
                    mWindowManager!!.removeView(mPlayerBox)
                } catch (e: Exception) {
                    LogUtils.log(this, "" + e.toString())
                }
            }
            // The old player is destroyed before the reference is dropped, and initPlayerBox then
            // replaces mPlayerBox.
            destoryPlayer()
            mPlayerBox = null
            initPlayerBox(container)
            container.addView(mPlayerBox)
            // If no listener is passed, the new player gets none here.
            if (onCtlClick!=null){
                mPlayerBox!!.getIjkPlayer().setPlayerStateListener(onCtlClick!!)
            }
            mPlayerBox!!.getIjkPlayer().setTitle(videoName)
            mPlayerBox!!.getIjkPlayer().isLocal(isLocal)
            mPlayerBox!!.getIjkPlayer().play(videoPath, videoPath)
            mPlayerBox!!.getIjkPlayer().setKeepScreenOn(true)
        }else{
            mPlayerBox!!.getIjkPlayer().setTitle(videoName)
            mPlayerBox!!.getIjkPlayer().isLocal(isLocal)
            mPlayerBox!!.getIjkPlayer().rePlay(videoPath)
            mPlayerBox!!.getIjkPlayer().setKeepScreenOn(true)
        }
    }


    /**
     * LANDSCAPE goes full screen; isChangeOrientation=false keeps portrait orientation but still
     * uses the full-screen state. PORTRAIT restores the normal state. Other values only reach the
     * trailing updateViewLayout.
     */
    fun setOrientation(orientation: Int,isChangeOrientation: Boolean = true) {
        when (orientation) {
            // Non-web mode edits the existing params in place; the final updateViewLayout applies
            // them. Exceptions are logged and the remaining steps are skipped.
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> if (!isInWeb) {
                try {
                    if (!isChangeOrientation){
                        mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        mWindowParams?.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        mPlayerBox?.setWindowState(VideoPlayer.WINDOW_FULLSCREEN)
                        mPlayerBox?.getIjkPlayer()?.setPlayOrientation(false)
                    }else{
                        mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        mWindowParams?.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        // ORs FULLSCREEN into the existing flags, keeping NOT_FOCUSABLE from
                        // showPlayer.
                        mWindowParams?.flags = mWindowParams?.flags!! or WindowManager.LayoutParams.FLAG_FULLSCREEN
                        // Pins the window to the origin so the full-screen window covers the
                        // display.
                        mWindowParams?.x = 0
                        mWindowParams?.y = 0
                        mPlayerBox?.setWindowState(VideoPlayer.WINDOW_FULLSCREEN)
                    }
                } catch (e: Exception) {
                    LogUtils.log(this,"横竖屏转换出现异常$e")
                }
            } else {
                try {
                    // Web mode builds new MATCH_PARENT params and moves the box out of its
                    // container into its own window.
                    mWindowParams = WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION,
                            0,
                            PixelFormat.TRANSLUCENT)
                } catch (e: Exception) {
                    LogUtils.log(this, "" + e.toString())
                }
                if (!isChangeOrientation) {
                    mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    mWindowParams!!.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    mWindowParams!!.flags =  WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    mPlayerBox!!.setWindowState(VideoPlayer.WINDOW_FULLSCREEN)
                    mPlayerBox!!.getIjkPlayer().setPlayOrientation(false)
                    // The box must leave its current parent before the addView below, because a
                    // view can have only one parent.
                    val parent = mPlayerBox!!.parent
                    if (parent is ViewGroup){
                        parent.removeView(mPlayerBox)
                    }else{
                        try {
                            mWindowManager!!.removeView(mPlayerBox)
                        } catch (e: Exception) {
                            LogUtils.log(this, "" + e.toString())
                        }
                    }
                } else {
                    mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    mWindowParams!!.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    mWindowParams!!.flags =  WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    mWindowParams!!.x = 0
                    mWindowParams!!.y = 0
                    mPlayerBox!!.setWindowState(VideoPlayer.WINDOW_FULLSCREEN)
                    mPlayerBox!!.getIjkPlayer().setPlayOrientation(true)
                    val parent = mPlayerBox!!.parent
                    if (parent is ViewGroup){
                        parent.removeView(mPlayerBox)
                    }else{
                        try {
                            mWindowManager!!.removeView(mPlayerBox)
                        } catch (e: Exception) {
                            LogUtils.log(this, "" + e.toString())
                        }
                    }
                }
                // Hides the status and navigation bars in sticky immersive mode, so a swipe shows
                // them only briefly.
                mWindowParams?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                mWindowManager!!.addView(mPlayerBox, mWindowParams)
            }
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> if (!isInWeb) {
                mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                mWindowParams?.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                mPlayerBox?.setWindowState(VideoPlayer.WINDOW_NORMAL)
            } else {
                // Web mode also posts FULL2TOP on RxBus. This branch does not remove the window
                // that was added for landscape.
                mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                mWindowParams?.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                mPlayerBox?.setWindowState(VideoPlayer.WINDOW_NORMAL)
                RxBus.post(VideoStatusEvent(Enums.VideoStatus.FULL2TOP))
            }
            else -> {

            }
        }

        // Web mode skips this. In non-web mode it needs mWindowParams to exist and the box to be
        // attached.
        if (!isInWeb) {
            mWindowManager!!.updateViewLayout(mPlayerBox, mWindowParams)
        }
    }

    fun pausePlayer() {
        // Pauses playback, then calls the player's lifecycle pause.
        mPlayerBox!!.getIjkPlayer().pause()
        mPlayerBox!!.getIjkPlayer().onPause()
    }

    fun resumePlayer() {
        mPlayerBox!!.getIjkPlayer().onResume()
    }

    fun isPlaying(): Boolean {
        return mPlayerBox!!.getIjkPlayer().isPlaying()
    }

    /**
     * 隐藏播放器
     */
    fun dismissPlayer() {
        // Requests portrait again if the activity was left in another orientation.
        if (mActivity.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Clears keep-screen-on before the player is destroyed.
        if (mPlayerBox!!.getIjkPlayer() != null) mPlayerBox!!.getIjkPlayer().setKeepScreenOn(false)
        if (mPlayerBox!!.getIjkPlayer() != null) destoryPlayer()
        try {
            // Removes the box through the WindowManager only while it is shown; any exception from
            // the removal is printed and ignored.
            if (mPlayerBox != null && mPlayerBox!!.isShown) {
                //隐藏播放器
                mWindowManager!!.removeView(mPlayerBox)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 销毁播放器
     */
    private fun destoryPlayer() {
        // Used by dismissPlayer and playAnotherVideo; it destroys only the inner player, and the
        // box reference stays in place.
        mPlayerBox!!.getIjkPlayer().onDestroy()
    }

    fun setUnDownload() {
        mPlayerBox?.getIjkPlayer()?.setUnDownload()
    }

    fun setDownload() {
        mPlayerBox?.getIjkPlayer()?.setDownloadImg()
    }

    /**
     * Unlike the null-safe delegates here, this throws if mPlayerBox is null.
     */
    fun getIjkPlayer(): VideoPlayer {
        return mPlayerBox!!.getIjkPlayer()
    }

    /**
     * Returns null only while playAnotherVideo is rebuilding the box.
     */
    fun getPlayerBox(): PlayerBox? {
        return mPlayerBox
    }

    fun cancleTimingTask(){
        mPlayerBox?.getIjkPlayer()?.cancleTimingTask()
    }

    fun canClosePlayer(canClose:Boolean){
        mPlayerBox?.getIjkPlayer()?.canClosePlayer(canClose)
    }

}
