/*
 * Hosts a VideoPlayer inside a frame and turns touch gestures and window-state changes into window
 * geometry for a PlayerWindowCallback, which does the actual moving and resizing. setWindowState
 * records the state on the player first, then picks a size and position, and setWindowSize clamps
 * these before calling the callback. Drag data goes from the gesture listener's onScroll through
 * shared drag fields to onTouchEvent, which acts on release. Pinching resizes only the small
 * window. Without a container, sizes come from the screen; with one, they come from the
 * container's layout params.
 */
package com.zendarel.sharkbrowser.module.player

import android.content.Context
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.dpToPx
import com.calsavik.ext.screenHeight
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.calsavik.base.GAManager
import com.calsavik.ext.logVerbose
import kotlin.math.abs
import net.telsario.videosdk.player.VideoPlayer

/**
 * context is forced non-null when the frame is built, so a null context throws here.
 */
class PlayerBox(context: Context?, container: ViewGroup?) : FrameLayout(context!!) {

    private val gestureDetector = GestureDetector(context, WindowGestureListener())
    private val scaleGestureDetector = ScaleGestureDetector(context, WindowScaleListener())

    interface PlayerWindowCallback {
        fun onMove(x: Int, y: Int)
        fun onResize(width: Int, height: Int)
        fun onResizeAnimated(width: Int, height: Int)
        fun onMoveAndResize(x: Int, y: Int, width: Int, height: Int)
    }

    private var playerWindowCallback: PlayerWindowCallback? = null
    private var videoPlayer: VideoPlayer = VideoPlayer(context)

    /**
     * 嵌入式播放时的容器，为空时按屏幕尺寸设置窗口
     */
    private var container: ViewGroup? = null

    /**
     * container is assigned before setWindowState because the normal-state branch reads it to
     * choose between screen sizing and container sizing.
     */
    init {
        val p = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        videoPlayer.layoutParams = p
        addView(videoPlayer)
        this.container = container
        if (BrowserHelper.shouldPlayFullScreen()) {
            setWindowState(VideoPlayer.WINDOW_FULLSCREEN)
        } else {
            setWindowState(VideoPlayer.WINDOW_NORMAL)
        }
    }

    /**
     * All four accessors below return the single VideoPlayer created with this view.
     */
    fun getIjkPlayer(): VideoPlayer {
        return videoPlayer
    }

    fun getVideoPlayer(): VideoPlayer = videoPlayer

    fun player(): VideoPlayer = videoPlayer

    val player: VideoPlayer
        get() = videoPlayer

    val isFullScreen: Boolean
        get() = videoPlayer.currentWindowState == VideoPlayer.WINDOW_FULLSCREEN

    fun pause() {
        videoPlayer.pause()
    }

    /**
     * Follows the page's floating buttons when scrolling shows (true) or hides (false) them: the
     * small window slides off the right edge and back.
     */
    fun slide(show: Boolean) {
        // Hiding applies only to the small window, while showing always resets the offset; a 600
        // px wide view slides by 600 px, just past its own width.
        if (!show && videoPlayer.currentWindowState != VideoPlayer.WINDOW_SMALL) return
        animate().translationX(if (show) 0f else width.toFloat()).setDuration(200).start()
    }


    /**
     * 获取手机的statusBar高度
     */
    private fun getStatusBarHeight(): Int {
        // Returns 0 when the platform dimension is not found.
        val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
    }

    /**
     * Both detectors see every event, and returning true keeps the rest of the gesture coming to
     * this view after ACTION_DOWN.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        scaleGestureDetector.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                // 向下拖动后松手：缩成小窗或移动窗口
                if (videoPlayer.currentWindowState == VideoPlayer.WINDOW_NORMAL && moveDistanceY > 0) {
                    // Shrinking happens only when there is no container; otherwise the window
                    // settles at the last drag position computed in onScroll.
                    if (SettingsManager.playerNeedShrink()) {
                        if (container == null) {
                            setWindowState(VideoPlayer.WINDOW_SMALL, false)
                        } else {
                            logVerbose(this, "嵌入播放器不允许继续缩放")
                        }
                    } else {
                        playerWindowCallback?.onMove(
                            moveX - downX,
                            moveY - downY
                        )
                    }
                }
                // 重置
                moveDistanceX = 0
                // Clearing the distances keeps a later tap release from acting on an old drag.
                moveDistanceY = 0
            }
        }
        return true
    }

    fun setPlayerWindowCallback(playerWindowCallback: PlayerWindowCallback) {
        this.playerWindowCallback = playerWindowCallback
    }

    /**
     * 处理窗体大小
     */
    fun setWindowSize(
        width: Int,
        height: Int,
        x: Int = -1,
        y: Int = -1,
        anim: Boolean = false
    ) {
        // Sizes are clamped in order. If either side is below 200×120 dp, both reset to that
        // minimum. If the window is wider than the screen, it takes the full screen width at a 0.6
        // aspect. Full screen overrides both with -1, the MATCH_PARENT value. At 2× density,
        // 300×500 becomes 400×240; on a 1080 px screen, 1500×900 becomes 1080×648. The width check
        // reads the requested width, not the clamped one.
        var w = width
        var h = height

        val minWidth = context.dpToPx(200)
        val minHeight = context.dpToPx(120)
        if (width < minWidth || height < minHeight) {
            w = minWidth
            h = minHeight
        }
        if (width > context.screenWidth()) {
            w = context.screenWidth()
            h = (w * 0.6).toInt()
        }
        if (videoPlayer.currentWindowState == VideoPlayer.WINDOW_FULLSCREEN) {
            h = -1
            w = -1
        }
        // -1 for x or y means do not move; an animated move-and-resize goes to the callback in one
        // call and returns before setVideoSize.
        if (anim && x != -1 && y != -1) {
            playerWindowCallback?.onMoveAndResize(x, y, w, h)
            return
        } else if (anim) {
            playerWindowCallback?.onResizeAnimated(w, h)
        } else {
            playerWindowCallback?.onResize(w, h)
        }
        if (x != -1 && y != -1 && !anim) {
            playerWindowCallback?.onMove(x, y)
        }
        videoPlayer.setVideoSize(w, h)
    }

    /**
     * 切换窗体状态并调整窗体大小（1001 普通窗口，1002 小窗，1003 全屏）
     */
    fun setWindowState(state: Int, anim: Boolean = true) {
        // The player's state is set first so that setWindowSize sees WINDOW_FULLSCREEN and forces
        // -1 sizes.
        videoPlayer.setWindowState(state)
        when (state) {
            VideoPlayer.WINDOW_NORMAL -> {
                if (container == null) {
                    // Uses the shorter screen side, so 1080×2340 and 2340×1080 both give a 1080 px
                    // width, with a fixed 225 dp height at the top-left corner.
                    val width =
                        if (context.screenWidth() < context.screenHeight()) {
                            context.screenWidth()
                        } else {
                            context.screenHeight()
                        }
                    setWindowSize(width, context.dpToPx(225), 0, 0, anim)
                } else {
                    // Container sizing always animates; a MATCH_PARENT or WRAP_CONTENT width here
                    // is negative and falls to the minimum size.
                    setWindowSize(
                        container!!.layoutParams.width,
                        container!!.layoutParams.height,
                        0,
                        0,
                        true
                    )
                }
            }
            VideoPlayer.WINDOW_SMALL -> {
                if (container == null) {
                    // The small window is asked to sit at x equal to the screen width and 195 dp
                    // above the bottom; contained players get no resize here beyond the player
                    // state.
                    val width = context.dpToPx(200)
                    val height = context.dpToPx(120)
                    setWindowSize(
                        width,
                        height,
                        context.screenWidth(),
                        context.screenHeight() - context.dpToPx(195),
                        true
                    )
                    GAManager.Builder().setCategory(context.getString(R.string.ga_video_manager))
                        .setAction(context.getString(R.string.ga_video_manager_move)).submit()
                }
            }
            VideoPlayer.WINDOW_FULLSCREEN -> {
                // The -1 values are clamped to the minimum and then set back to -1 because the
                // state is already full screen, so the result is onResize(-1, -1).
                setWindowSize(-1, -1)
            }
        }
    }

    /**
     * Drag state is written by onScroll and read on ACTION_UP. downX and downY are the touch
     * offset inside the view, while moveX and moveY are screen coordinates, with moveY shifted up
     * by the status bar height.
     */
    var moveDistanceX = 0
    var moveDistanceY = 0
    var downX = 0
    var moveX = 0
    var moveY = 0
    var downY = 0

    inner class WindowScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        /**
         * Window size at the start of a pinch.
         */
        private var startWidth = 0f
        private var startHeight = 0f

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (videoPlayer.currentWindowState == VideoPlayer.WINDOW_SMALL) {
                // super.onScale returns false, so the detector keeps its previous span and
                // scaleFactor stays relative to the start of the pinch; 400×240 at factor 1.5 asks
                // for 600×360.
                val scaleFactor = detector.scaleFactor
                val width = (startWidth * scaleFactor).toInt()
                val height = (startHeight * scaleFactor).toInt()
                setWindowSize(width, height)
            }
            logVerbose(this, "scale:::" + detector.scaleFactor)
            return super.onScale(detector)
        }

        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            // Assumes this view was added through WindowManager; any other layout params would
            // fail this cast.
            val layoutParams = layoutParams as WindowManager.LayoutParams
            startWidth = layoutParams.width.toFloat()
            startHeight = layoutParams.height.toFloat()
            return super.onScaleBegin(detector)
        }
    }


    inner class WindowGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDoubleTap(e: MotionEvent?): Boolean {
            when (videoPlayer.currentWindowState) {
                VideoPlayer.WINDOW_NORMAL -> {
                    videoPlayer.toggleFullScreen()
                }

                VideoPlayer.WINDOW_SMALL -> {
                    // The return to the normal window is delayed 300 ms on the looper of the touch
                    // thread.
                    Handler().postDelayed({
                        setWindowState(VideoPlayer.WINDOW_NORMAL)
                    }, 300)
                }
            }
            return false
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {

            // Subtracting the in-view touch offset from the finger's screen position gives the
            // window's top-left, so the grabbed point stays under the finger: touching 50 px into
            // the view at raw x 300 moves the window to x 250.
            moveDistanceX = (e2.rawX - e1.rawX).toInt()
            moveDistanceY = (e2.rawY - e1.rawY).toInt()
            downX = e1.x.toInt()
            downY = e1.y.toInt()
            moveX = e2.rawX.toInt()
            moveY = e2.rawY.toInt() - getStatusBarHeight()
            // Normal windows follow only mostly vertical drags, leaving horizontal swipes alone;
            // small windows follow every drag.
            if ((videoPlayer.currentWindowState == VideoPlayer.WINDOW_NORMAL && abs(moveDistanceY) > abs(
                    moveDistanceX
                )) || videoPlayer.currentWindowState == VideoPlayer.WINDOW_SMALL
            ) {
                playerWindowCallback?.onMove(
                    moveX - downX,
                    moveY - downY
                )
            }
            logVerbose(
                this,
                "distanceX:::" + distanceX + "distanceY:::" + distanceY
            )

            return false
        }

        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            // Taps reach the player's own click handling only in the normal window.
            if (videoPlayer.currentWindowState == VideoPlayer.WINDOW_NORMAL) {
                videoPlayer.onPlayerClickEvent()
            }
            return super.onSingleTapConfirmed(e)
        }
    }
}
