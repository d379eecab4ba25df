package com.zendarel.sharkbrowser.module.player

import com.zendarel.sharkbrowser.module.PluginInstaller
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import android.app.Activity
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Pair
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.dialog.ForScreenDialog
import com.zendarel.sharkbrowser.manager.SettingKeys
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.base.util.permisson.FloatWindowManager
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.widget.VideoTimingCloseDialog
import net.telsario.videosdk.player.MultiSource
import net.telsario.videosdk.player.PlayerHelper
import net.telsario.videosdk.player.PlayerStateListener
import net.telsario.videosdk.player.VideoPlayer
import net.telsario.videosdk.bean.PlayHistory
import kotlin.jvm.internal.Ref
import com.calsavik.base.util.AppCacheDir
import com.zendarel.sharkbrowser.ext.hashString
import java.io.File

/**
 * The app's one video player: opens a PlayerBox window over the activity (or over the system
 * when allowed), plays a page's or a file's video in it and answers its buttons.
 */
object PlayerManager {
    val instance get() = this

    /** What the file pages hear from the player. */
    interface PlayerClickCallback : PlayerCallback {
        fun onPlayerEnter() {}
        fun onPlayerExit() {}
        fun onPlayComplete() {}
        fun onDownloadClick(videoPath: String, videoName: String, url: String?) {}
        fun onShareClick(videoPath: String, videoName: String, url: String?, text: String) {}
        override fun onPlay() {}
        override fun onPause() {}
        override fun onVideoInfo(videoUrl: String, videoTitle: String, capturePath: String?) {}
        override fun onVideoInfoDetailed(videoUrl: String, videoTitle: String, capturePath: String?, videoName: String) {}
        override fun onNext() {}
        override fun onDismiss() {}
        override fun onVideoSuccess() {}
    }

    var activity: Activity? = null
        private set
    private var playerBox: PlayerBox? = null
    private var playerWindowManager: WindowManager? = null
    private var playerParams: WindowManager.LayoutParams? = null
    private var systemWindow = false
    private var container: ViewGroup? = null
    private var videoPath: String? = null
    private var videoName: String = ""
    private var callback: PlayerCallback? = null
    private var tabId = 0L

    // Sleep-timer overlay (ShowBlackOverlayTask / ShowBlackViewTask / TimingCloseCallback).
    var blackView: View? = null
    var windowManager: WindowManager? = null
    var layoutParams: WindowManager.LayoutParams? = null
    var timingDialog: VideoTimingCloseDialog? = null
    var timingPause = false

    var isLocalVideo = false
    var landscape = true
    var headers: MutableMap<String, String>? = null
    val timeoutHandler = Handler(Looper.getMainLooper())

    @JvmName("attachActivity")
    fun setActivity(act: Activity) {
        activity = act
    }

    fun currentActivity(): Activity? = activity

    fun playerHolder(): PlayerBox? = playerBox

    fun setVideoPath(path: String) {
        videoPath = path
    }

    fun setContainer(viewGroup: ViewGroup?) {
        container = viewGroup
    }

    /** A window of the other kind is closed; the next playback opens the asked one. */
    fun setSystemWindow(isShowInSystemWindow: Boolean) {
        if (playerBox != null && systemWindow != isShowInSystemWindow) {
            playerBox?.getIjkPlayer()?.onDestroy()
            removeWindow()
        }
        systemWindow = isShowInSystemWindow
    }

    fun setTabId(id: Long) {
        tabId = id
    }

    fun getCurrentId(): Long = tabId

    fun play(
        act: Activity,
        webUrl: String?,
        path: String,
        name: String,
        isLocal: Boolean,
        canDownload: Boolean,
        playerClickListener: PlayerCallback?,
        multiSource: MultiSource? = null
    ) {
        activity = act
        // Picture-in-picture (a system window) needs the overlay permission; on first use the
        // user is asked, and PlayVideoConfirm plays again with the answer.
        val isShowInSystemWindow = Ref.BooleanRef()
        isShowInSystemWindow.element = SettingsManager.getBoolean(SettingKeys.KEY_OPEN_PLAYER_ON_SYSTEM_WINDOW, true)
        if (isShowInSystemWindow.element && !FloatWindowManager.hasFloatWindowPermission(act)) {
            if (SettingsManager.getBoolean(SettingKeys.KEY_FIRST_USE_VIDEO_PLAYER, true)) {
                showFloatPermissionTip(act, PlayVideoConfirm(isShowInSystemWindow, webUrl, path, name, isLocal, canDownload, playerClickListener, multiSource))
                return
            }
            isShowInSystemWindow.element = false
        }
        isLocalVideo = isLocal
        videoName = name
        callback = playerClickListener
        setSystemWindow(isShowInSystemWindow.element)
        setVideoPath(path)
        setContainer(null)
        val player = showWindow(systemWindow)
        player.setTitle(name)
        player.isLocal(isLocal)
        player.setSupportDownload(canDownload)
        player.showLoading()
        // A web video's address is resolved first (redirects, live streams); a local file plays as is.
        if (multiSource != null) player.play(multiSource, path) else PlayVideoAction(act, path, isShowInSystemWindow).invoke(!isLocal)
        (playerClickListener as? PlayerClickCallback)?.onPlayerEnter()
    }

    /** Plays an already-resolved address in the open window. */
    fun startPlayback(path: String, isShowInSystemWindow: Boolean) {
        showWindow(isShowInSystemWindow).play(path, videoPath ?: path)
    }

    var proxy: VideoProxy? = null

    /** Resolves the address to play; after 8 s without an answer the address plays as given. */
    fun resolveVideoUri(path: String, resolved: (url: String, isLive: Boolean) -> Unit) {
        val timedOut = Ref.BooleanRef()
        proxy?.release()
        timeoutHandler.removeMessages(0)
        timeoutHandler.postDelayed(TimeoutRunnable(timedOut, resolved, path), 8000)
        proxy = VideoProxy(headers).also { it.getVideoProxyUri(path, VideoProxyUriCallback(resolved, path, timedOut)) }
    }

    /** Resumes after the sleep-timer overlay. */
    fun play() {
        blackView?.let {
            if (it.isAttachedToWindow) windowManager?.removeView(it)
        }
        blackView = null
        timingPause = false
        playerBox?.getIjkPlayer()?.start()
    }

    private fun showWindow(isShowInSystemWindow: Boolean): VideoPlayer {
        val act = activity!!
        val box = playerBox
        if (box != null && systemWindow == isShowInSystemWindow) return box.getIjkPlayer()
        if (box != null) {
            box.getIjkPlayer().onDestroy()
            removeWindow()
        }
        systemWindow = isShowInSystemWindow
        val wm = (if (isShowInSystemWindow) act.applicationContext else act)
            .getSystemService(Activity.WINDOW_SERVICE) as WindowManager
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (isShowInSystemWindow && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else if (isShowInSystemWindow) WindowManager.LayoutParams.TYPE_PHONE
            else WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
        val newBox = PlayerBox(act, container)
        wm.addView(newBox, params)
        val positioned = PositionedWindow(wm, params, newBox)
        val sized = SizedWindow(wm, newBox, params)
        newBox.setPlayerWindowCallback(object : PlayerBox.PlayerWindowCallback {
            override fun onMove(x: Int, y: Int) {
                positioned.x = x
                positioned.y = y
            }

            override fun onResize(width: Int, height: Int) {
                sized.width = width
                sized.height = height
            }

            override fun onResizeAnimated(width: Int, height: Int) = onResize(width, height)

            override fun onMoveAndResize(x: Int, y: Int, width: Int, height: Int) {
                onResize(width, height)
                onMove(x, y)
            }
        })
        newBox.getIjkPlayer().setPlayerStateListener(VideoPlayerCallBack())
        playerBox = newBox
        playerWindowManager = wm
        playerParams = params
        return newBox.getIjkPlayer()
    }

    private fun removeWindow() {
        playerBox?.let {
            if (it.isAttachedToWindow) playerWindowManager?.removeView(it)
        }
        playerBox = null
    }

    fun isPlaying(): Boolean = playerBox?.getIjkPlayer()?.isPlaying() == true

    fun isShowing(): Boolean = playerBox != null

    fun isPlayerVisible(): Boolean = playerBox?.visibility == View.VISIBLE

    fun isFullScreenIn(): Boolean = playerBox?.getIjkPlayer()?.currentWindowState == VideoPlayer.WINDOW_FULLSCREEN

    fun exitFullScreen() {
        if (isFullScreenIn()) playerBox?.getIjkPlayer()?.toggleFullScreen()
    }

    fun pause() {
        playerBox?.getIjkPlayer()?.pause()
    }

    /** Whether a toast tells that the playing video was paused when Wi-Fi drops. */
    fun isWifiPlayPromptEnabled(): Boolean = SettingsManager.getBoolean("key_wifi_play_prompt", true)

    /** A download caching the playing video reports its percent; the seek bar shows it. */
    fun updateCacheProgress(path: String, percent: Int) {
        if (path != videoPath) return
        timeoutHandler.post { playerBox?.getIjkPlayer()?.updateSecondProgress(percent.toLong()) }
    }

    fun canClosePlayer(canClose: Boolean) {
        playerBox?.getIjkPlayer()?.canClosePlayer(canClose)
    }

    /** Lays the player window out again, keeping it over the reader's floating button. */
    fun refreshFloatWindow() {
        val box = playerBox ?: return
        if (box.isAttachedToWindow) playerWindowManager?.updateViewLayout(box, playerParams)
    }

    /** Asks whether to play in a floating window, which needs the overlay permission; callback gets the answer. */
    fun showFloatPermissionTip(act: Activity, callback: (Boolean) -> Unit) {
        CommonDialog(act, true, act.getString(R.string.player_float_permission_tip)).apply {
            setBtnClickCallback(ConfirmDialogCallback(callback))
            show()
        }
    }

    fun onPause() {
        if (!systemWindow && !playsOnBackground()) pause()
    }

    fun isSystemWindow(): Boolean = playerBox != null && systemWindow

    /** 后台播放 (player settings): the player plays on while the browser is in the background. */
    fun playsOnBackground(): Boolean = SettingsManager.getBoolean("key_isplayonbackground", true)

    fun stop() {
        finishPlayback()
    }

    fun release() {
        finishPlayback()
    }

    fun hide() {
        finishPlayback()
    }

    fun clearPlayerState() {
        timingDialog?.dismiss()
        timingDialog = null
    }

    /** Closes the window, ends playback and tells the page. */
    fun finishPlayback() {
        proxy?.release()
        timeoutHandler.removeMessages(0)
        val box = playerBox ?: return
        box.getIjkPlayer().onDestroy()
        removeWindow()
        if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
            activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        callback?.onDismiss()
        (callback as? PlayerClickCallback)?.onPlayerExit()
        callback = null
    }

    /** Answers the player's buttons and events. */
    class VideoPlayerCallBack : PlayerStateListener {
        override fun onDownloadClick(url: String, title: String, returnCover: Bitmap?) {
            callback?.onVideoInfo(url, title, saveCover(url, returnCover))
            (callback as? PlayerClickCallback)?.onDownloadClick(videoPath ?: url, title, url)
        }

        // The player passes its url first, then its title, the frame and the share text.
        override fun onShareClick(title: String, owerTitle: String, returnCover: Bitmap?, url: String) {
            callback?.onVideoInfoDetailed(title, owerTitle, saveCover(title, returnCover), url)
            (callback as? PlayerClickCallback)?.onShareClick(videoPath ?: "", owerTitle, title, url)
        }

        /** Saves the shown frame as the video's cover, where the play history looks for it. */
        private fun saveCover(url: String, cover: Bitmap?): String? {
            cover ?: return null
            val file = File(AppCacheDir.videoCoverDir(), hashString(url, true) + ".jpeg")
            return try {
                file.outputStream().use { cover.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                file.path
            } catch (e: Exception) {
                null
            }
        }

        override fun onFinishClick(length: Long) = finishPlayback()

        override fun onPlayHistoryVideo(url: String, title: String) {
            playerBox?.getIjkPlayer()?.setTitle(title)
            playerBox?.getIjkPlayer()?.play(url, url)
        }

        /** The page plays the video itself: the host hears onPause, then the window closes. */
        override fun onPlayInWebClick(ishastTitle: Boolean) {
            callback?.onPause()
            finishPlayback()
        }

        override fun onVideoError(msg: String) {}

        /** [isFull] tells whether the player was full screen; the toggle goes to the other state. */
        override fun onScreenToggleClick(isFull: Boolean) {
            activity?.requestedOrientation =
                if (!isFull && landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            playerBox?.setWindowState(if (!isFull) VideoPlayer.WINDOW_FULLSCREEN else VideoPlayer.WINDOW_NORMAL)
        }

        /** The cast buttons open the device list for the playing video (landscape when the player was full screen). */
        override fun onForScreen(isFull: Boolean, isUser: Boolean) {
            val act = activity ?: return
            // The player passes whether the device button was tapped first, its full-screen state second.
            ForScreenDialog(act, videoPath, isLocalVideo, hor = isUser).show()
        }

        override fun showCloseDialog() {
            val act = activity ?: return
            timingDialog = VideoTimingCloseDialog(act).apply {
                setBtnClickCallback(TimingCloseCallback())
                show()
            }
        }

        override fun getRateSources(): MutableMap<String, String>? = null

        /** Decoder 2 is the IJK player plugin; it switches in once installed and enabled. */
        override fun isDecoder2Enable(): Boolean = PluginHelp.pluginIsEnable(PluginEnum.IJKPLAYER.model)

        override fun onInstallDecoder2() {
            PluginInstaller().pilotInstall(activity ?: return, PluginEnum.IJKPLAYER, Decoder2InstallListener)
        }

        override fun onVideoSuccess() {
            callback?.onVideoSuccess()
        }

        override fun onVideoFull() {}

        override fun onVideoQuite() {}

        override fun onVideoSpeed() {}

        override fun onVideoSeekTo(position: Long) {}

        override fun onRefrashRetry() {
            playerBox?.getIjkPlayer()?.rePlay(videoPath)
        }

        /** Videos played here carry no episode label; an empty one still records the history. */
        override fun getLastEpisode(episode: PlayerStateListener.OnGetLastEpisode) {
            episode.onGetLastEpisode("")
        }

        override fun getM3U8TsInfo(): MutableList<kotlin.Pair<Float, String>>? = null

        override fun onSeriesWatchedUpdated(realUrl: String) {}

        /** Subscribed entries look up their newest episode; a new one is saved and reported. */
        override fun checkPlayHistoryUpdate(histories: ArrayList<PlayHistory>, historyUpdate: PlayerStateListener.OnHistoryUpdate) {
            val act = activity ?: return
            histories.filter { it.isSubscription && !it.lastEpisode.isNullOrEmpty() }.forEach {
                EpisodeFetcher(act, it.lastEpisode, HistoryUpdateCallback(it, this, historyUpdate))
            }
        }
    }
}
