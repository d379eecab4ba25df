/*
 * A floating LinearLayout that inflates its own layout, can be dragged up and down, slides in and
 * out sideways, and switches its label to show whether reading aloud is active. Touch handling
 * moves the view with the finger and, on release, swallows the event only after a real drag, so a
 * plain tap still counts as a click. show() runs only when the voice synthesis plugin is enabled,
 * and restPosition() picks a height based on whether the browser bottom bar is shown.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.ext.screenHeight
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.calsavik.ext.logVerbose
import kotlin.math.abs

class NovelAudioButton(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {
    /**
     * Finger and view positions are saved on ACTION_DOWN, and each move is applied as an offset
     * from them, so the view does not jump to the finger.
     */
    private var touchStartY = 0f
    private var viewStartY = 0f
    private var readingAloud = false

    init {
        setPadding(0, dpToPx(3f), 0, dpToPx(3f))
        setBackgroundResource(R.drawable.bg_button_audio)
        inflate(context, R.layout.view_floatingwindow_audio_novel, this)
        initTouchListener()
    }

    private fun initTouchListener() {
        // Shared across events through the closure and cleared on every ACTION_DOWN.
        var isTouch = false
        // Read once when the listener is set, not on each event.
        val screenHeight = screenHeight(context).toDouble()
        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartY = event.rawY
                    viewStartY = this@NovelAudioButton.y
                    isTouch = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Raw screen coordinates are used, so the view's own movement does not change
                    // the delta. Example: a touch starts at rawY 800 with view y 500, and the
                    // finger reaches 900, so y becomes 600.
                    val deltaY = event.rawY - touchStartY
                    val moveY: Double = event.rawY.toDouble()
                    // Only follow the finger within 15%..90% of the screen height
                    if (moveY >= screenHeight * 0.15 && moveY <= screenHeight * 0.9) {
                        this@NovelAudioButton.y = viewStartY + deltaY
                    }
                    // Treat as a drag once the view moved far enough, so the click is consumed
                    if (abs(viewStartY - this@NovelAudioButton.y) > 20) {
                        // The threshold is 20 pixels, not dp.
                        isTouch = true
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Returning true consumes the release after a drag, so no click fires;
                    // returning false lets the normal click handling run.
                    return@setOnTouchListener isTouch
                }
            }
            // DOWN and MOVE always return false, so the view's own touch handling keeps running.
            false
        }
    }

    /**
     * 隐藏按钮
     */
    fun hide() {
        visibility = GONE
        animation = AnimationUtils.makeOutAnimation(context, true)
        animation.start()
        // This replaces the out animation set just above and slides the view one full width to the
        // right in 200 ms.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f
        )
        animation.duration = 200
        animation.interpolator = DecelerateInterpolator()
        this.animation = animation
        animation.start()
    }

    fun isReadingAloud(): Boolean {
        return readingAloud
    }

    /**
     * 刷新按钮位置
     */
    fun restPosition() {
        // Example: with a 2000 px screen, y is 1440 when the bottom bar is shown and 640 when it
        // is not.
        y = if (BrowserHelper.isBottomBarShown()) {
            screenHeight(context) * 0.72f
        } else {
            screenHeight(context) * 0.32f
        }
        logVerbose(this, "y------>$y")
    }

    /**
     * 显示按钮
     */
    fun show() {
        //判断插件是否被禁用
        if(!PluginHelp.pluginIsEnable(PluginEnum.VOICE_SYNTHESIS.model)){
            // When the plugin is disabled, visibility stays as it is and no animation runs.
            return
        }
        visibility = VISIBLE
        // This mirrors hide(): the view starts one width to the right and slides back into place.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
            0f, Animation.RELATIVE_TO_SELF, 0f
        )
        animation.duration = 200
        animation.interpolator = DecelerateInterpolator()
        this.animation = animation
        animation.start()
    }

    /**
     * This is the only place readingAloud changes, and isReadingAloud() returns that value.
     */
    fun setIsReadingAloud(reading: Boolean) {
        this.readingAloud = reading
        val tvMode_video = findViewById<TextView>(R.id.tvMode_video)
        tvMode_video.text = if (reading) {
            resources.getString(R.string.modeButton_audio_play)
        } else {
            resources.getString(R.string.modeButton_audio_novel)
        }
    }

}
