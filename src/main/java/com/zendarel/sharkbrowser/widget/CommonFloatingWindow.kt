/*
 * Places a caller-supplied view in a container as a floating button on the right screen edge, lets
 * the user drag it vertically, and slides it in and out horizontally. The constructor adds the
 * view at a height derived from cY. It wires a click to the callback and sets a touch listener
 * that moves the view with the finger and swallows the click after a drag. Show and hide requests
 * go through showAndHideViewWithaAnimal, which uses mAnimaEnd to tell whether a slide is running.
 * After a slide-in ends, ctroGuide may overlay a guide chosen by type, and floatingWindowCtro
 * records the requested state that visibility() reports.
 */
package com.zendarel.sharkbrowser.widget

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract
import com.zendarel.sharkbrowser.ext.moveViewOnXWithAnim
import com.calsavik.ext.screenHeight
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.manager.GuideManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.calsavik.ext.logTagged

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import kotlin.math.abs

/**
 * @Description 悬浮窗
 */
@SuppressLint("ClickableViewAccessibility")
class CommonFloatingWindow(
    private val context: Context,
    private val displayView: View,
    private val cX: Int,
    private val cY: Int,
    private var type: Int,
    private val mContainer: ViewGroup,
    private var callback: () -> Unit
) {

    /**
     * 当前展示类型
     */
    private var showType = 0
    /**
     * True when no slide is in progress; showAndHideViewWithaAnimal starts a new slide only while
     * it is true, and it is set back to true when a slide ends, when a pending show finds the view
     * GONE, or when an exception is caught.
     */
    private var mAnimaEnd = false

    init {
        initFloatingWindow()
        // Set after setup so that the first show request may start its slide-in.
        mAnimaEnd = true
    }

    /**
     * 新功能指引
     */
    @SuppressLint("CheckResult")
    private fun ctroGuide(fType: Int) {
        // The settings lookup runs on a background thread; only the view and guide work moves back
        // to the main thread through uiThread.
        doAsync {
            // Continues only when isGuideShown returns true for the label of fType; otherwise no
            // guide is shown.
            if (!SettingsManager.isGuideShown(getLable(fType))) {
                return@doAsync
            }

            uiThread {
                val navigation = displayView.findViewById<TextView>(R.id.apdtr_ad_name_tv)
                // When the label in displayView reads the video-close string, any guide already on
                // screen is dismissed and no new one is shown.
                if(navigation?.text == SharkApp.instance.resources.getString(R.string.modeButton_video_close)) {
                    GuideManager.dismissGuideView()
                    return@uiThread
                }

                // Types 0 and 1 pick their own layouts, and any other value, including 2, uses the
                // play layout; the four numbers are the same in all three cases.
                val components = when (fType) {
                    0 -> GuideManager.GuideComponent(
                        R.layout.layout_guide_jinxuan,
                        4,
                        0,
                        -39,
                        48
                    )
                    1 -> GuideManager.GuideComponent(
                        R.layout.layout_guide_novel,
                        4,
                        0,
                        -39,
                        48
                    )
                    else -> GuideManager.GuideComponent(
                        R.layout.layout_guide_play,
                        4,
                        0,
                        -39,
                        48
                    )
                }
                // The guide is anchored to displayView, and the cast requires context to be an
                // Activity.
                GuideManager.showFloatButtonGuide(
                    context as Activity, displayView, components
                )
                // The label is recorded through setGuideShown only after the guide has been shown.
                SettingsManager.setGuideShown(getLable(fType))
            }
        }
    }

    /**
     * Last state requested through floatingWindowCtro and returned by visibility(); it can differ
     * from displayView's actual visibility, for example during the 300 ms show delay or after a
     * call with slideCtro true.
     */
    private var visibility = false

    /**
     * 显示/隐藏悬浮窗
     * isShow true 显示 false 隐藏
     * slideCtro 为true时不记录显示状态
     */
    fun floatingWindowCtro(isShow: Boolean, slideCtro: Boolean = false) {
        // Showing is animated, while the hide branch below sets GONE at once without the
        // slide-out.
        if (isShow) {
            try {
                showAndHideViewWithaAnimal(true)
                if (!slideCtro) {
                    visibility = true
                }
                return
            } catch (ex: Exception) {
            }
        } else {
            try {
                GuideManager.dismissGuideView()
                displayView.visibility = View.GONE
                if (!slideCtro) {
                    visibility = false
                }
                return
            } catch (e: Exception) {
            }
        }
        // Reached only if a branch threw; the recorded state then becomes false.
        if (!slideCtro) {
            visibility = false
        }
    }

    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    private fun getNavigationBarHeight(context: Context): Int {

        // Returns 0 when isNavigationBarShow finds no bar, so callers can subtract the result
        // unconditionally.
        if (!isNavigationBarShow()) return 0
        val resources = context.resources

        // Looks up the platform's navigation_bar_height dimen by name in the android package and
        // reads it in pixels.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")

        //获取NavigationBar的高度
        return resources.getDimensionPixelSize(resourceId)
    }

    /**
     * dx and dy hold the raw ACTION_DOWN position and stay fixed for the gesture; x and y hold the
     * last raw position seen, so each move applies only the delta since the previous event.
     */
    private var dx = 0
    private var dy = 0 //触摸点的坐标
    private var x = 0
    private var y = 0

    private fun initFloatingWindow() {
        // showType keeps the construction type, which picks the guide after each slide-in.
        showType = type
        var params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The click fires only when the touch listener returns false on ACTION_UP, that is, for a
        // tap that moved 10 px or less on both axes.
        displayView.setOnClickListener {
            callback()
        }

        displayView.setOnTouchListener(object : View.OnTouchListener {
            // Returned for every event; actions not handled below, such as ACTION_CANCEL, return
            // the value left by the previous event.
            var result = false
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        x = event.rawX.toInt()
                        y = event.rawY.toInt()
                        dx = event.rawX.toInt()
                        dy = event.rawY.toInt()
                        result = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val nowX = event.rawX.toInt()
                        val nowY = event.rawY.toInt()
                        // Only vertical motion moves the view; horizontal movement updates x but
                        // is otherwise ignored.
                        val movedY = nowY.minus(y)
                        x = nowX
                        y = nowY
                        if (isNavigationBarShow()) {
                            val screenHeight = context.screenHeight()
                            // This local y shadows the field and is the lowest allowed finger
                            // position: screen height minus navigation bar height, e.g. 2340 - 126
                            // = 2214.
                            val y = screenHeight - getNavigationBarHeight(context)
                            // The delta is applied only while the finger stays between 200 and
                            // that bound; outside it the view stays put, but x and y keep
                            // following the finger, so movement made out of range is not replayed
                            // later.
                            if (y >= nowY && 200 <= nowY) {
                                view.y = view.y + movedY
                            }
                        } else {
                            // Without a navigation bar only the upper limit of 200 applies.
                            if (nowY > 200)
                                view.y = view.y + movedY
                        }
                        result = false
                    }
                    MotionEvent.ACTION_UP -> {
                        val rawX = event.rawX
                        val rawY = event.rawY
                        // Returning true here consumes the event, so the click callback does not
                        // run. The click is skipped when either axis moved more than 10 px.
                        // Down at (100,500) and up at (115,530) or (103,560) is treated as a
                        // drag, while up at (103,505) still clicks.
                        result =
                            abs(rawY - dy) > 10 || abs(rawX - dx) > 10
                    }
                }
                return result
            }
        })
        try {
            // A view can have only one parent, so it is detached from any previous parent before
            // being added to mContainer.
            var parent = displayView.parent
            if (null != parent) {
                parent = displayView.parent as ViewGroup
                parent.removeView(displayView)
            }
            mContainer.addView(displayView, params)
            // Places the left edge so that the view's right edge meets the screen's right edge,
            // using whatever width displayView reports at this moment.
            var leftParam = context.screenWidth() - displayView.width
            displayView.x = leftParam.toFloat()
            // The top sits 1.8 times cY above the container's bottom; e.g. a bottom of 2000 and a
            // cY of 100 give y = 1820.
            displayView.y = mContainer.bottom - 1.8f * cY
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 根据容器底部更新悬浮窗的Y坐标
     */
    fun updateFloatWindowsY() {
        // Repeats the constructor's formula, so any height the user reached by dragging is
        // replaced; x is left as it is.
        displayView.y = mContainer.bottom - 1.8f * cY
    }

    /**
     * 是否存在悬浮窗
     */
    private fun isHadDisplayView(): Boolean {
        val rootView = (context as? Activity)?.window?.decorView
        return (rootView as ViewGroup).indexOfChild(displayView) >= 0
    }

    /**
     * 是否显示导航栏
     */
    private fun isNavigationBarShow(): Boolean {
        // Compares the full physical screen size with the area the window uses, and a difference
        // is taken to mean a navigation bar is present.
        val windowManager = (context as Activity).windowManager
        val display = windowManager?.defaultDisplay
        val point = Point()
        // getRealSize exists only from API 17; below that, point stays at 0,0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && display != null) {
            display.getRealSize(point)
        }
        // Without a decor view the bar is assumed to be shown.
        val rootView = (context as? Activity)?.window?.decorView ?: return true
        val resources = context.resources
        val config = resources.configuration
        // In landscape the real width is compared with the content width; e.g. 2340 against 2214
        // reports a bar.
        val easyResult = if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
            val contentView = rootView.findViewById<View>(android.R.id.content)
            point.x != contentView.width
        } else {
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)
            // In portrait the bottom of the visible frame is compared with the real screen height.
            rect.bottom != point.y
        }
        return easyResult
    }

    private fun showWithAnim() {
        // Slides from just off the right edge to where the right edges meet; e.g. a screen of 1080
        // and a width of 150 move x from 1080 to 930 over 200 ms.
        val fromX: Float = context.screenWidth().toFloat()
        displayView.moveViewOnXWithAnim(
            200L,
            fromX,
            context.screenWidth() - displayView.width.toFloat(),
            object : AnimatorListenerAbsTract() {

                // Clears the running flag and posts the guide check for the construction type onto
                // the view's queue.
                override fun onAnimationEnd(animation: Animator?) {
                    mAnimaEnd = true
                    displayView.post {
                        ctroGuide(showType)
                    }
                }
            }
        )
    }

    /**
     * 浮窗显示和隐藏时带有动画
     */
    fun showAndHideViewWithaAnimal(isShow: Boolean) {
        logTagged("showAndHideViewWithaAnimal", "isShow:$isShow")
        try {
            if (isShow) { //显示
                // Already showing and laid out, so there is nothing to do.
                if (displayView.visibility == View.VISIBLE && displayView.width != 0) {
                    return
                }
                if (mAnimaEnd) {
                    mAnimaEnd = false
                    logTagged("showAndHideViewWithaAnimal", "visibility:${displayView.visibility}")
                    // INVISIBLE keeps the view in layout, so it gets a width before the slide
                    // reads it, without being drawn during the 300 ms wait.
                    displayView.visibility = View.INVISIBLE
                    displayView.postDelayed({
                        // GONE here means a hide arrived during the wait; the show is dropped and
                        // the flag reset so that later requests are not blocked.
                        if (displayView.visibility == View.GONE) {
                            mAnimaEnd = true
                            return@postDelayed
                        }
                        displayView.visibility = View.VISIBLE
                        showWithAnim()
                    }, 300)
                } else if (displayView.visibility == View.GONE) {
                    // A hide during the 300 ms wait set GONE; INVISIBLE lets the pending slide-in
                    // run again for this show.
                    displayView.visibility = View.INVISIBLE
                }
            } else {
                // Any guide is removed on every hide request, even if the view is already gone.
                GuideManager.dismissGuideView()
                if (displayView.visibility == View.GONE) {
                    return
                }
                //隐藏
                if (mAnimaEnd) {
                    mAnimaEnd = false
                    // Slides from the current x to the screen width, fully off the right edge, and
                    // then sets GONE in onAnimationEnd.
                    displayView.moveViewOnXWithAnim(
                        200L,
                        displayView.x,
                        context.screenWidth().toFloat(),
                        object : AnimatorListenerAbsTract() {

                            override fun onAnimationEnd(animation: Animator?) {
                                displayView.visibility = View.GONE
                                mAnimaEnd = true
                            }
                        })
                } else {
                    // A slide or delayed show is still pending, so the view is hidden at once; the
                    // flag is reset when that pending work finishes.
                    displayView.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            // Resetting the flag keeps an exception from blocking every later show or hide.
            mAnimaEnd = true
        }
    }

    /**
     * Reports the recorded request state, not displayView.visibility.
     */
    fun visibility() = visibility

    /**
     * Maps guide types 0, 1 and 2 to the keys used with SettingsManager.
     */
    private fun getLable(fType:Int):String {
        return when (fType) {
            0 -> "spguidejinxuan"
            1 -> "spguidenovel"
            2 -> "spguidevideo"
            else -> ""
        }
    }
}
