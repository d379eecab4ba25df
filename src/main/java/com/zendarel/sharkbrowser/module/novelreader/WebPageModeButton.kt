/*
 * A floating button that inflates the reader-mode window layout, can be dragged vertically, and
 * slides horizontally in and out. Its touch listener moves the view's y while the finger stays
 * inside a band of the screen. A flag kept across events tells a drag from a tap. show and hide
 * toggle visibility and attach a fresh 200 ms slide animation. restPosition places the button at a
 * fixed fraction of screen height.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.screenHeight
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.calsavik.ext.logVerbose
import kotlin.math.abs

class WebPageModeButton(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {

    /**
     * View y at the start of the gesture; moves add the finger offset to it.
     */
    private var oldY: Float = 0f
    /**
     * Raw screen y of the finger at ACTION_DOWN, the origin of the offset.
     */
    private var dy: Float = 0f


    init {
        setPadding(0, dpToPx(3f), 0, dpToPx(3f))
        inflate(context, R.layout.view_floatingwindow_readermode, this)
        val modeButton = findViewById<LinearLayout>(R.id.readModeButton)
        modeButton.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvMode_read).text = "网页模式"
        initEvent()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initEvent() {
        // Captured by the listener, so the flag lasts from DOWN through MOVE to UP of one gesture.
        var isMoved = false
        setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                var ispress = false
                val screenHeight = context!!.screenHeight
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        isMoved = false
                        dy = event.rawY
                        oldY = y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val nowY = event.rawY
                        // This local shadows the View's y, which is why the position is written
                        // through this@WebPageModeButton.
                        val y: Float = nowY - dy
                        logVerbose(this@WebPageModeButton, "nowY::::::$nowY")
                        // Moves are ignored outside 15% to 90% of screen height. On a 2000 px
                        // screen, only rawY between 300 and 1800 moves the view.
                        if (nowY < screenHeight * 0.15 || nowY > screenHeight * 0.9) {
                        } else {
                            this@WebPageModeButton.y = oldY + y
                        }
                        // Example: oldY is 900 and the finger goes down at rawY 1000. A move to
                        // 1100 sets y to 1000, and the 100 px gap exceeds 20, so the gesture
                        // counts as a drag.
                        if (abs(oldY - this@WebPageModeButton.y) > 20) {
                            isMoved = true
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (isMoved) {
                            ispress = true

                        }
                    }
                }
                // 拖动过则消费抬起事件，避免触发点击
                return ispress
            }
        })
    }

    /**
     * Visibility is set to GONE before the animation starts. A new slide-out animation is
     * attached each time.
     */
    fun hide() {
        visibility = View.GONE
        run {
            // X runs from 0 to one view width, so the button slides right as it leaves.
            val translateAnimation = TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0f,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    1f,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0f,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0f
            ).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
            }
            animation = translateAnimation
        }
        animation.start()
    }

    /**
     * Full screen places it at 80% of screen height, otherwise 45%; a 2000 px screen gives 1600 or
     * 900.
     */
    fun restPosition() {
        if (BrowserHelper.isFullScreen()) {
            y = context!!.screenHeight * 0.8f
        } else {
            y = context!!.screenHeight * 0.45f
        }
        logVerbose(this,"y------>$y")
    }

    fun show() {
        visibility = View.VISIBLE
        run {
            // Starts one view width to the right and slides back into place.
            val translateAnimation = TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF,
                    1f,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0f,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0f,
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0f
            ).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
            }
            animation = translateAnimation
        }
        animation.start()
    }

}
