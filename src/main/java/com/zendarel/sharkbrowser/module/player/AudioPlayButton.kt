/*
 * Shows a floating audio button as a panel window over the host activity, anchored bottom-right
 * and draggable only up and down. enterAudioPlay shrinks and fades a caller-supplied player view
 * toward the button's corner, then hides the player and shows the button, adding it to the window
 * again if needed. exitAudioPlay grows the player back to the translation saved by enterAudioPlay,
 * then hides the button and removes its window, so enter should run before exit. hideAudioButton
 * and showAudioButton detach and re-attach the button directly, and showAndHideViewWithaAnimal
 * slides it in or out, with the idle flag blocking overlapping slides.
 */
package com.zendarel.sharkbrowser.module.player

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.hideViewOnXWithAnim
import com.zendarel.sharkbrowser.ext.showViewOnXWithAnim
import com.calsavik.ext.screenHeight
import com.calsavik.ext.logTagged

import net.telsario.novelreader.util.DisplayUtils

import org.jetbrains.anko.runOnUiThread

import kotlin.math.abs

/**
 *  主要负责处理音频播放按钮
 */
class AudioPlayButton(private val context: Context) {

    /**
     * Set only when the context is an Activity; otherwise it stays null and every add, update and
     * remove call below becomes a no-op through the safe calls.
     */
    private var windowManager: WindowManager? = null

    private var buttonView: View? = null

    /**
     * Raw screen coordinates of the last ACTION_DOWN, compared with the ACTION_UP position to tell
     * a tap from a drag.
     */
    private var downX: Float = 0f

    private var downY: Float = 0f

    private var clickListener: View.OnClickListener? = null

    /**
     * Player translation captured in enterAudioPlay and restored by exitAudioPlay; both stay 0 if
     * exit runs before any enter.
     */
    private var startTranslationX: Float = 0f
    private var startTranslationY: Float = 0f

    private var initialX: Float = 0f
    /**
     * Kept in dp and converted with DisplayUtils.dp2px wherever it is used, both for the button's
     * starting y and for the player's animation target.
     */
    private var bottomOffset: Float = 199f // 距离底部的偏移量
    /**
     * Last raw touch position during a drag; these starting values are overwritten on the first
     * ACTION_DOWN before any move uses them.
     */
    private var lastX: Float = initialX
    private var lastY: Float = bottomOffset
    // 显示/隐藏动画是否已结束
    private var idle: Boolean = true


    /**
     * The button is inflated and added to the window as soon as the object is built, so it is
     * visible from construction when the context is an Activity.
     */
    init {
        val activity = context as? Activity
        windowManager = activity?.windowManager
        buttonView = View.inflate(context, R.layout.view_floatingwindow_audio, null)
        attachButtonView()
    }

    private fun attachButtonView() {
        val params = WindowManager.LayoutParams()

        // A panel window sits above the activity's own window and is added through the activity's
        // window manager.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
        params.format = PixelFormat.RGBA_8888
        // With BOTTOM|RIGHT gravity, params.y is measured upward from the bottom edge, so a larger
        // y moves the button up; this is why layoutParamsMove subtracts the finger's dY.
        params.gravity = Gravity.BOTTOM or Gravity.RIGHT
        // NOT_FOCUSABLE leaves key input with the activity, and NOT_TOUCH_MODAL lets touches
        // outside the button pass to the windows behind it.
        params.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT

        // 设置按钮的初始位置
        params.x = initialX.toInt()
        // When a navigation bar is detected, 50 dp more is added so the button starts above the
        // bar instead of 199 dp from the very bottom.
        params.y = if (!isNavigationBarShow()) {
            DisplayUtils.dp2px(context, bottomOffset)
        } else {
            DisplayUtils.dp2px(context, bottomOffset + 50)
        }

        // Clicks go through the clickListener field, so a listener set later with
        // setOnClickListener still takes effect; with none set, a tap does nothing.
        buttonView?.setOnClickListener { clickListener?.onClick(it) }

        //拖拽
        buttonView?.setOnTouchListener(object : View.OnTouchListener {
            // Returned from onTouch, so true consumes the event and suppresses the view's own
            // click handling.
            var moved: Boolean = false
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    // Down resets moved to false and returns it, so the view still receives the
                    // down event it needs to recognise a click later.
                    MotionEvent.ACTION_DOWN -> {
                        // 记录按下时的位置
                        lastX = event.rawX
                        lastY = event.rawY
                        // 记录按下时的位置
                        downX = event.rawX
                        downY = event.rawY
                        moved = false

                    }

                    MotionEvent.ACTION_UP -> {
                        // 如果移动距离较小，视为点击事件

                        val currentY = event.rawY
                        val currentX = event.rawX
                        // On release the gesture counts as a drag when the finger travelled
                        // more than 10 px on either axis. Returning true then consumes the up event,
                        // so the click listener does not run.
                        moved = abs(currentX - downX) > 10 || abs(currentY - downY) > 10

                    }

                    // Example: the finger goes from rawY 800 to 780, so dY is -20 and params.y
                    // grows by 20, moving the button up with the finger. Only y changes, so the
                    // button never moves sideways.
                    MotionEvent.ACTION_MOVE -> {
                        //  计算手指的移动差量，并更新悬浮窗的位置
                        val currentX = event.rawX
                        val currentY = event.rawY

                        val dY: Float = currentY - lastY
                        // 更新悬浮个位置，只允许updown垂直移动
                        lastX = currentX
                        lastY = currentY
                        if (isNavigationBarShow()){
                            // The drag is accepted only while rawY lies between 200 px and the
                            // display height minus the bar height, e.g. 200 to 1900 on a 2000 px
                            // display with a 100 px bar. lastY is updated even outside that band,
                            // so travel made there is dropped rather than applied later.
                            val systemNavigationBarHeight = windowManager?.defaultDisplay?.height!! - getNavigationBarHeight(context)
                            if (200 <= currentY.toInt() && systemNavigationBarHeight >= currentY.toInt()) {
                                layoutParamsMove(params, dY, v)
                            }
                        }else if(currentY >200){
                            // 没有的话 范围为 200 <= v.y
                            layoutParamsMove(params, dY, v)
                        }
                        // Move events are never consumed, so only the decision made on ACTION_UP
                        // can block the click.
                        moved = false

                    }
                }
                // 如果移动，拦截点击事件
                return moved

            }

            // This mutates the params object captured from attachButtonView, so the dragged
            // position persists while the button stays attached. Each call to attachButtonView
            // builds new params, so re-attaching puts the button back at its starting spot.
            private fun layoutParamsMove(layoutParams: WindowManager.LayoutParams, dY: Float, v: View?) {
                layoutParams.y = (layoutParams.y - dY).toInt()
                windowManager?.updateViewLayout(v, layoutParams)
            }

        })

        //添加悬浮窗视图到窗口
        try {
            // The view is detached first because addView fails for a view that already has a
            // parent. Any exception from remove or add is swallowed, so the button can end up not
            // shown without an error.
            if (buttonView?.parent != null) {
                windowManager?.removeView(buttonView)
            }

            windowManager?.addView(buttonView, params)
        } catch (e: Exception) {
        }


        buttonView?.bringToFront()
    }

    /* 判断是否有虚拟按键*/
    private fun isNavigationBarShow(): Boolean {
        // Detection compares the real display size (read only on API 17 and up) with the
        // activity's visible area. On older versions size stays 0,0, so any non-zero width or
        // bottom reads as a bar shown. A non-Activity context returns false.
        val display = windowManager?.defaultDisplay
        val size = Point()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display?.getRealSize(size)
        }
        (context as? Activity)?.window?.decorView?.let { decorView ->
            // 取决于方向 导航栏可能在底部或在右侧
            return if (Configuration.ORIENTATION_LANDSCAPE == context.resources.configuration.orientation) {
                // In landscape the bar may sit at the side, so the real width is compared with the
                // content view's width instead of the heights.
                size.x!=decorView.findViewById<View>(Window.ID_ANDROID_CONTENT).width
            } else {
                val tempVisibleDisplayFrame = Rect()
                decorView.getWindowVisibleDisplayFrame(tempVisibleDisplayFrame)
                // Portrait example: real height 2340 and visible frame bottom 2214 differ, so a
                // bar is reported.
                tempVisibleDisplayFrame.bottom!=size.y
            }
        }

        return false
    }

    /**
     * Reverses enterAudioPlay: scale and alpha go from 0 to 1 while translation returns from its
     * current value to the saved start. The work is posted to the UI thread because it changes
     * views.
     */
    fun exitAudioPlay(player:View?) {
        if (player==null){
            return
        }
        context.runOnUiThread {
            animateViewScale(player, 0f, 1f,  player.translationX,startTranslationX,player.translationY,startTranslationY)
        }
    }

    /**
     * Makes the button visible again after hideAudioButton, which also took it out of the window.
     */
    fun showAudioButton() {
        buttonView?.visibility = View.VISIBLE
        // The button is added to the window again if it was removed earlier.
        if (buttonView?.parent == null) {
            attachButtonView()
        }

    }

    /**
     * start drives scale and alpha together and also picks the direction: 0 means the player is
     * appearing and 1 means it is shrinking away. Alpha runs for 150 ms against 300 ms for the
     * rest, so the fade finishes first. Any other start value takes the appearing branch when the
     * animation ends.
     */
    private fun animateViewScale(view:View,start: Float, end: Float, startDx: Float, endDx: Float, startDy: Float, endDy: Float) {
        val animX = ObjectAnimator.ofFloat(view, "scaleX", start, end).apply {
            duration = 300
        }

        val animY = ObjectAnimator.ofFloat(view, "scaleY", start, end).apply {
            duration = 300
        }

        val alpha = ObjectAnimator.ofFloat(view, "alpha", start, end).apply {
            duration = 150
        }

        val translationX = ObjectAnimator.ofFloat(view, "translationX", startDx, endDx).apply {
            duration = 300
        }

        val translationY = ObjectAnimator.ofFloat(view, "translationY", startDy, endDy).apply {
            duration = 300
        }

        val animatorSet = AnimatorSet()
        animatorSet.interpolator = DecelerateInterpolator() //设置动画变化
        animatorSet.playTogether(
                //设置动画集
                animX,
                animY,
                alpha,
                translationX,
                translationY
        )
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // 在动画开始时将播放器设置为可见
                if (start==0f){
                    view.visibility = View.VISIBLE
                    buttonView?.visibility = View.GONE
                }
            }
            override fun onAnimationEnd(animation: Animator) {
                // Animator.cancel also dispatches onAnimationEnd, so this end-state visibility
                // logic runs even when the set is cancelled.
                if (start == 1f) {
                    // 动画结束后将播放器设置为隐藏
                    view.visibility = View.GONE
                    buttonView?.visibility = View.VISIBLE
                    // The button may have been detached by hideAudioButton or by an earlier exit,
                    // so it is added back before it can be seen.
                    if (buttonView?.parent == null) {
                        attachButtonView()
                    }
                } else {
                    // 如果动画结束且 start 不是 1，将播放器设置为可见
                    view.visibility = View.VISIBLE
                    buttonView?.visibility = View.GONE
                    // 按钮动画执行完毕后再移除悬浮按钮
                    try {

                        // The button window is removed only once the player is fully shown, so it
                        // stays in place while the player grows.
                        if (buttonView?.parent != null) {
                            windowManager?.removeView(buttonView)
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            override fun onAnimationCancel(animation: Animator) {
                // 动画取消时的回调
            }

            override fun onAnimationRepeat(animation: Animator) {
                // 动画重复时的回调
            }
        })
        animatorSet.start()
    }

    /**
     * Shrinks the player toward the button: the x target is half the player's width and the y
     * target depends on where the player sits on screen. startY1 is computed only for the log
     * line.
     */
    fun enterAudioPlay(player:View?) {
        if (player==null){
            return
        }
        context.runOnUiThread {
            //获取屏幕高度
            val screenHeight = context.screenHeight()
            //可用高度
            val availableHeight = screenHeight - DisplayUtils.dp2px(context, bottomOffset + 50)
            //开始Y轴位置 需要减去按钮自身
            val startY = availableHeight - (buttonView?.height ?:0)
            //开始Y轴位置 减去虚拟键高度
            var startY1 =  startY - getNavigationBarHeight(context)

            logTagged("enterAudioPlay","cY:${DisplayUtils.dp2px(context, bottomOffset * 2)}")
            logTagged("enterAudioPlay","startY:${startY1}")
            // Saved before animating so exitAudioPlay can return the player to exactly this
            // offset.
            startTranslationX = player.translationX
            startTranslationY = player.translationY
            var finalY : Float

            // 获取 player 在屏幕上的位置
            val location = IntArray(2)
            player.getLocationOnScreen(location)
            // If dp2px(249) gives 498 on a 2000 px screen and the player's top is at y 40, finalY
            // is 2000 - 498 - 40 = 1462. From 100 px down the offset is not subtracted and 1.5 ×
            // bottomOffset is used instead.
            val positionY = location[1]
            if (positionY<100){
                finalY = (screenHeight - DisplayUtils.dp2px(context, bottomOffset + 50) - positionY).toFloat()
            }else{
                finalY = (screenHeight - DisplayUtils.dp2px(context, bottomOffset * 1.5f)).toFloat()
            }

            animateViewScale(player, 1f, 0f,  player.translationX,player.width/2f,player.translationY,finalY)
        }
    }

    /**
     * The window is removed only when the button is attached, so repeated calls are harmless; it
     * returns through showAudioButton or when the player finishes shrinking away.
     */
    fun hideAudioButton() {
        buttonView?.visibility = View.GONE
        // Once removed here, the button is added again by showAudioButton or when the player
        // finishes shrinking out.
        if (buttonView?.parent!=null){
            buttonView?.let { windowManager?.removeView(it) }
        }
    }

    fun setOnClickListener(l:View.OnClickListener){
        clickListener = l
    }

    /**
     * Slides the button in or out along x. A call returns early if the button is already in the
     * target visibility or if a slide is still running, because idle stays false until the slide's
     * onAnimationEnd.
     */
    fun showAndHideViewWithaAnimal(isShow:Boolean) {
        try {
            if (isShow){
                if (buttonView?.visibility == View.VISIBLE){
                    return
                }
                if (!idle){
                    return
                }

                idle = false
                buttonView?.let {
                    showViewOnXWithAnim(it,200, object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {

                        }
                        override fun onAnimationEnd(animation: Animator) {
                            idle = true
                        }
                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }
                    } )
                }
            }else{
                if (buttonView?.visibility == View.GONE){
                    return
                }
                if (!idle){
                    return
                }
                idle = false
                buttonView?.let {
                    hideViewOnXWithAnim(it,200, object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                        }
                        override fun onAnimationEnd(animation: Animator) {
                            // Only the hide path sets GONE when it ends, so the visibility checks
                            // at the top of this method see the finished state.
                            buttonView?.visibility = View.GONE
                            idle = true
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }
                    } )
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * View-animation variant of the player transition: a scale of 1 on either axis means fading
     * out, otherwise fading in, over 2000 ms. Pivot values are absolute pixels within the view,
     * and AnimationSet(true) gives both animations the same interpolator.
     */
    private fun playAlphaScaleAnimation(view: View?, fromX: Float, toX: Float, fromY: Float, toY: Float, pivotX: Float, pivotY: Float) {
        val animationSet = AnimationSet(true)
        var alphaAnimation: AlphaAnimation
        if (fromX==1f||fromY==1f){
            alphaAnimation = AlphaAnimation(1.0f, 0.0f)
            alphaAnimation.duration = 2000L
        }else{
            alphaAnimation = AlphaAnimation(0.0f, 1.0f)
            alphaAnimation.duration = 2000L
        }
        val scaleAnimation = ScaleAnimation(fromX, toX, fromY, toY, pivotX, pivotY)
        scaleAnimation.duration = 2000L
        scaleAnimation.fillBefore=true
        animationSet.addAnimation(alphaAnimation)
        animationSet.addAnimation(scaleAnimation)
        animationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                // When growing from zero, the button is hidden as the animation starts, matching
                // animateViewScale.
                if (fromX==0.0f||fromY==0.0f){
                    buttonView?.visibility = View.GONE
                }
            }

            override fun onAnimationEnd(animation: Animation?) {
                if (fromX==1f||fromY==1f){
                    view?.visibility = View.GONE
                    buttonView?.visibility = View.VISIBLE
                }else{
                    view?.visibility = View.VISIBLE
                    buttonView?.visibility = View.GONE
                    // 按钮动画执行完毕后再移除悬浮按钮
                    try {

                        if (buttonView?.parent != null) {
                            windowManager?.removeView(buttonView)
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })
        view?.startAnimation(animationSet)
    }

    // 获取导航栏高度
    private fun getNavigationBarHeight(context: Context): Int {
        if (!isNavigationBarShow()){
            return 0
        }
        val resources = context.resources
        val resourceId =
            resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return resources.getDimensionPixelSize(resourceId)
    }

}
