/*
 * Provides a floating pair of page-up and page-down image buttons in the bottom-right of a
 * FrameLayout, reporting taps through a callback with true for down and false for up. A long press
 * on either button sets interceptMove, which makes onInterceptTouchEvent take the following move
 * events away from the buttons so onTouchEvent can drag the whole view by changing its
 * translation. On release the view is sent toward the right or left side depending on which half
 * of the screen it is in, and pulled back vertically if it was dragged above the status bar or
 * below the navigation bar area.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.dpToPxFloat
import com.zendarel.sharkbrowser.ext.moveViewOnXWithAnim
import com.zendarel.sharkbrowser.ext.moveViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.navBarHeight
import com.calsavik.ext.screenWidth
import com.zendarel.sharkbrowser.ext.statusBarHeight
import com.calsavik.ext.screenHeight
import com.calsavik.ext.logTagged

class WebPageTurnButton : LinearLayout {
    /**
     * Set by a long press and cleared on up or cancel; while true, moves are taken from the child
     * buttons.
     */
    private var interceptMove = false

    /**
     * Raw screen coordinates of the previous touch point, used to turn each move into a delta.
     */
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Receives true for the down button and false for the up button; only the first constructor
     * sets it, so views made with the other two report no taps.
     */
    private var clickListener: ((Boolean) -> Unit)? = null

    constructor(context: Context?, clickCallBack: (Boolean) -> Unit) : super(context, null) {

        orientation = VERTICAL
        layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.RIGHT
            // The view rests 90 dp above the bottom and 5 dp from the right of its container, with
            // the dp values converted to pixels.
            bottomMargin = 90f.dpToPx
            rightMargin = 5f.dpToPx
        }
        setPadding(10f.dpToPx, 6f.dpToPx, 10f.dpToPx, 6f.dpToPx)
        initView()
        // Assigned after initView, which is fine because the click lambdas read this field only
        // when a button is tapped.
        clickListener = clickCallBack
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
        layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.RIGHT
            bottomMargin = 90f.dpToPx
            rightMargin = 5f.dpToPx
        }
        setPadding(10f.dpToPx, 6f.dpToPx, 10f.dpToPx, 6f.dpToPx)
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL
        layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.RIGHT
            bottomMargin = 90f.dpToPx
            rightMargin = 5f.dpToPx
        }
        setPadding(10f.dpToPx, 6f.dpToPx, 10f.dpToPx, 6f.dpToPx)
        initView()
    }

    private fun initView() {
        View.inflate(context, R.layout.view_web_page_turn_button, this)

        findViewById<ImageButton>(R.id.web_page_turn_down).setOnClickListener {
            clickListener?.invoke(true)
        }
        findViewById<ImageButton>(R.id.web_page_turn_up).setOnClickListener {
            clickListener?.invoke(false)
        }

        //长按拖动事件
        findViewById<ImageButton>(R.id.web_page_turn_down).setOnLongClickListener {
            interceptMove = true
            // Returning false leaves the long press unconsumed; the flag alone turns the later
            // moves into a drag.
            false
        }
        findViewById<ImageButton>(R.id.web_page_turn_up).setOnLongClickListener {
            interceptMove = true
            false
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        ev?: return super.onInterceptTouchEvent(ev)
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                // Coordinates are refreshed on every move, even before interception, so the first
                // intercepted move starts from the latest point and the view does not jump.
                lastX = ev.rawX
                lastY = ev.rawY
                return interceptMove
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel and up both clear the flag, so a new gesture drags only after another
                // long press.
                interceptMove = false
            }
            MotionEvent.ACTION_UP -> {
                interceptMove = false
            }
        }

        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A touch on the view's own area rather than a button is claimed here, so its
                // moves drag the view directly.
                lastX = event.rawX
                lastY = event.rawY
                logTagged("WebPageTurnButton", "lastx:$lastX")
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Example: previous raw x 500, current 530 and translationX -20 give -20 + 30 =
                // 10.
                val translationX = translationX + (event.rawX - lastX)
                val translationY = translationY + (event.rawY - lastY)
                this.translationX = translationX
                this.translationY = translationY
                lastX = event.rawX
                lastY = event.rawY
                logTagged("WebPageTurnButton", "v.y:${this.translationY}")
                return true
            }
            MotionEvent.ACTION_UP -> {
                interceptMove = false
                // x includes translationX, so this compares the view's current left edge with half
                // the screen width.
                if (x > context.screenWidth() / 2) {
                    this.moveViewOnXWithAnim((-10f).dpToPxFloat, 300)
                } else {
                    this.moveViewOnXWithAnim(-context.screenWidth() + 15f.dpToPxFloat + width, 300)
                }
                context.statusBarHeight().let { statusBarHeight ->
                    if (y < statusBarHeight) {
                        this.moveViewOnYWithAnim(-context.screenHeight() + statusBarHeight + height + 90f.dpToPxFloat, 300)
                    }
                }
                context.screenHeight().let { screenHeight ->
                    (screenHeight - context.navBarHeight() - height).let { btmPos ->
                        if (y > btmPos) {
                            this.moveViewOnYWithAnim(context.navBarHeight().toFloat(), 300)
                        }
                    }
                }
            }
        }
        // Up and every other action also fall through to LinearLayout's handling, after any snap
        // animation has been started.
        return super.onTouchEvent(event)
    }
}
