/*
 * Shows a right-aligned row of four image buttons over landscape content, each placed by its right
 * margin. Back and forward taps report 0 and 1 to the callback. Close reports 2 and detaches the
 * view from its parent. The fourth button toggles between collapsing the other three onto itself
 * and spreading them out again, by animating their margins. The enabled state of back and forward
 * is set from outside through the references kept when the buttons are built.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.animation.ValueAnimator
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.zendarel.sharkbrowser.R
import com.calsavik.ext.dpToPx

/**
 * 横屏下的快捷操作
 */
class LandScapeShortcut(context: Context, private val mCallback: (Int) -> Unit) : FrameLayout(context) {

    /**
     * False means the row starts expanded, so the first toggle tap collapses it.
     */
    private var mIsShrink = false
    private var mUnfoldAnimation: ValueAnimator? = null
    private var mShrinkAnimation: ValueAnimator? = null
    private var mBackButton: ImageView? = null
    private var mForwardButton: ImageView? = null

    /**
     * Order sets position: the first entry ends up leftmost and the last sits at the right edge,
     * which is why the animators treat child index 3 as the toggle button.
     */
    private val mButtons = arrayOf<Int>(
            R.drawable.btn_lanscape_shorcut_back,
            R.drawable.btn_lanscape_shorcut_next,
            R.drawable.btn_lanscape_shorcut_close,
            R.drawable.icon_quick_function_nol
    )

    init {
        setPadding(dpToPx(10f), dpToPx(10f), dpToPx(10f), dpToPx(10f))
        initView()
    }

    /**
     * 返回or前进按钮的可用状态
     */
    fun setCanBackAndCanForward(canBack: Boolean?, canForward: Boolean?) {
        // A null state disables the button.
        mBackButton?.isEnabled = canBack ?: false
        mForwardButton?.isEnabled = canForward ?: false
    }

    /**
     * 快捷主要分为四个部分
     * 后退
     * 前进
     * 展开/收缩按钮
     * 关闭按钮
     */
    private fun initView() {
        for (index in mButtons.indices) {
            val image = mButtons[index]
            val width = dpToPx(37f)
            val view = ImageView(context)
            val params = LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Each button is pushed left by one slot (37dp width plus 15dp gap) per button after
            // it; with four buttons, index 0 gets 3 × 52dp = 156dp and index 3 gets 0.
            params.rightMargin = (width + dpToPx(15f)) * (mButtons.size - index - 1)
            params.gravity = Gravity.RIGHT
            view.layoutParams = params
            view.adjustViewBounds = true
            view.setImageResource(image)
            view.setOnClickListener {
                when (image) {
                    R.drawable.btn_lanscape_shorcut_next -> {
                        mCallback.invoke(1)
                    }
                    R.drawable.btn_lanscape_shorcut_back -> {
                        mCallback.invoke(0)
                    }

                    R.drawable.btn_lanscape_shorcut_close -> {
                        exitLandScapeMode()
                    }

                    R.drawable.icon_quick_function_nol -> {
                        if (mIsShrink) {
                            unfold()
                        } else {
                            shrink()
                        }
                        mIsShrink = !mIsShrink
                    }
                }
            }
            // These references are what setCanBackAndCanForward updates; they stay null until this
            // loop runs.
            if (image == R.drawable.btn_lanscape_shorcut_back) mBackButton = view
            if (image == R.drawable.btn_lanscape_shorcut_next) mForwardButton = view
            addView(view, params)
        }
    }

    /**
     * 退出横屏模式
     */
    fun exitLandScapeMode() {
        // The callback fires before removal, and the safe cast means an unattached view is simply
        // not removed.
        mCallback.invoke(2)
        (parent as? ViewGroup)?.removeView(this@LandScapeShortcut)
    }

    private fun shrink() {
        mShrinkAnimation = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 300
            addUpdateListener {
                val progress = it.animatedValue as Float
                val group = this@LandScapeShortcut
                for (j in 0..group.childCount - 1) {
                    val item = group.getChildAt(j)
                    // Index 3 is the toggle button, whose margin stays 0 so it remains fixed while
                    // the others slide.
                    if (j != 3) {
                        val width = dpToPx(37f)
                        val distance = width + dpToPx(15f)
                        // Progress runs 1 to 0, scaling each margin from its layout value down to
                        // zero; for j = 0 at progress 0.5 this gives 156dp × 0.5 = 78dp.
                        val margin = (distance * (mButtons.size - j - 1) * progress).toInt()
                        val params = item.layoutParams as LayoutParams
                        params.rightMargin = margin
                        item.layoutParams = params
                    }
                }
            }
        }
        mShrinkAnimation?.start()
    }

    private fun unfold() {
        // The reverse sweep, 0 to 1, restores the same margins set in initView.
        mUnfoldAnimation = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            addUpdateListener {
                val progress = it.animatedValue as Float
                val group = this@LandScapeShortcut
                for (j in 0..group.childCount - 1) {
                    val item = group.getChildAt(j)
                    if (j != 3) {
                        val width = dpToPx(37f)
                        val distance = width + dpToPx(15f)
                        val margin = (distance * (mButtons.size - j - 1) * progress).toInt()
                        val params = item.layoutParams as LayoutParams
                        params.rightMargin = margin
                        item.layoutParams = params
                    }
                }
            }
        }
        mUnfoldAnimation?.start()
    }

    /**
     * Dropping the listeners means a running animator no longer rewrites child layout params once
     * the view is off the window.
     */
    override fun onDetachedFromWindow() {
        mUnfoldAnimation?.removeAllListeners()
        mUnfoldAnimation?.removeAllUpdateListeners()
        mShrinkAnimation?.removeAllListeners()
        mShrinkAnimation?.removeAllUpdateListeners()
        super.onDetachedFromWindow()
    }
}
