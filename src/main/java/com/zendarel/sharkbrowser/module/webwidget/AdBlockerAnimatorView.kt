/*
 * Drives an ad-blocking animation inside a FrameLayout inflated from a layout resource.
 * startAdBlockAnimation marks a run as active and posts doAdBlockAnimation to the UI thread; that
 * method slides the shield icon and label in, fades the container in, then loops a vertical sweep.
 * completeAdBlockAnimation, called directly or by a 5-second timeout, stops the sweep, shows the
 * success icon and slides a green view across. resetPromptStatus switches blocking on or off,
 * resets the label and shield icon, and clears the running flag. Every method reaches child views
 * through a shared, lazily built id-to-view cache.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract
import org.jetbrains.anko.runOnUiThread

/**
 * 完成广告拦截的动画效果
 */
class AdBlockerAnimatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * Guards against overlapping runs; it is set in startAdBlockAnimation and cleared only in
     * resetPromptStatus, so completing an animation alone does not allow a new one to start.
     */
    private var mIsBlocking = false
    private var mBlockEnable = true
    /**
     * Keeps the endlessly repeating sweep animator so completion or reset can cancel it.
     */
    private var mMoveAnimator: ObjectAnimator? = null

    init {
        initView()
    }

    /**
     * 超过5s后结束本次拦截动画
     */
    private val onTimeoutCancelAnimation = Runnable {
        // Posted with a 5000 ms delay on adBlockingView's handler; completeAdBlockAnimation
        // removes it first, so a manual completion is not followed by a second one.
        completeAdBlockAnimation()
    }

    /**
     * 初始化View
     */
    private fun initView() {
        inflate(context, R.layout.view_ad_block_anim_view, this)
    }

    /**
     * 广告拦截结束时候游走动画完成
     */
    fun completeAdBlockAnimation() {
        // Exits when the container is hidden or blocking is paused, so a late timeout does nothing
        // after a pause.
        if (visibility != View.VISIBLE || !mBlockEnable) return
        val adBlockingView = findCachedView(R.id.adBlockingView)
        adBlockingView?.handler?.removeCallbacks(onTimeoutCancelAnimation)
        findCachedView(R.id.adBlockMoveView)?.animation?.cancel()
        mMoveAnimator?.cancel()
        findCachedView(R.id.adBlockMoveView)!!.visibility = View.GONE
        Glide.with(context!!).load(R.drawable.icon_ad_succeed).into(findCachedView(R.id.adBlockingView) as ImageView)
        findCachedView(R.id.adBlockGreenMoveView)!!.visibility = View.VISIBLE
        (findCachedView(R.id.blockedAdText) as TextView).text = "拦截成功"
        // The green view moves from the icon's translationX to one icon width further right; with
        // translationX 0 and width 48, it moves from 0 to 48 px over 321 ms, speeding up.
        val animator = ObjectAnimator.ofFloat(findCachedView(R.id.adBlockGreenMoveView), "translationX", (findCachedView(R.id.adBlockingView) as ImageView).translationX, (findCachedView(R.id.adBlockingView) as ImageView).translationX + (findCachedView(R.id.adBlockingView) as ImageView).width)
                .apply {
                    duration = 321
                    interpolator = AccelerateInterpolator()
                }
        animator.start()
        isEnabled = true
    }

    /**
     * 启动点击广告拦截按钮的拦截动画表现
     */
    fun startAdBlockAnimation() {
        if (mIsBlocking || !mBlockEnable) return
        mIsBlocking = true
        isEnabled = false
        context.runOnUiThread { doAdBlockAnimation() }
    }

    /**
     * 执行广告拦截动画启动逻辑
     */
    private fun doAdBlockAnimation() {
        visibility = View.VISIBLE
        // Each slide starts one container width to the right of the container's own offset and
        // ends at the child's current translationX.
        fun getAdBlockingViewAnimation() = ObjectAnimator.ofFloat(findCachedView(R.id.adBlockingView) as ImageView?, "translationX", translationX + width, (findCachedView(R.id.adBlockingView) as ImageView).translationX)
        fun getBlockAdTextViewAnimation() = ObjectAnimator.ofFloat(findCachedView(R.id.blockedAdText) as TextView?, "translationX", width + translationX, (findCachedView(R.id.blockedAdText) as TextView).translationX)
        fun getPromptBackgroundAnimation() = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f)
        AnimatorSet().apply {
            // All three animations run together and share the 200 ms duration.
            play(getAdBlockingViewAnimation()).with(getBlockAdTextViewAnimation()).with(getPromptBackgroundAnimation())
            duration = 200
            addListener(object : AnimatorListenerAbsTract() {
                override fun onAnimationEnd(animation: Animator?) {
                    // If completion already set the success text before the intro finished, the
                    // looping sweep is not started.
                    if ((findCachedView(R.id.blockedAdText) as TextView).text == "拦截成功") return
                    findCachedView(R.id.adBlockGreenMoveView)!!.visibility = View.GONE
                    findCachedView(R.id.adBlockMoveView)!!.visibility = View.VISIBLE
                    //循环游走的动画
                    ObjectAnimator.ofFloat(findCachedView(R.id.adBlockMoveView), "translationY", (findCachedView(R.id.adBlockingView) as ImageView).translationY + (findCachedView(R.id.adBlockingView) as ImageView).height,
                            (findCachedView(R.id.adBlockingView) as ImageView).translationY - (findCachedView(R.id.adBlockingView) as ImageView).height).apply {
                        duration = 900
                        // A repeat count of -1 repeats forever; with icon height 40 and
                        // translationY 0, the sweep goes from 40 to -40 every 900 ms until it is
                        // cancelled.
                        repeatCount = -1
                    }.also { mMoveAnimator = it }.start()
                }
            })
        }.start()
        //5s后超时结束游走动画
        findCachedView(R.id.adBlockingView)?.handler?.postDelayed(onTimeoutCancelAnimation, 5000)
    }

    /**
     * 重新刷新该View背景样式
     */
    fun resetPromptStatus(unEnable: Boolean) {
        // Passing true pauses blocking and shows the prompt with the paused text.
        mBlockEnable = !unEnable
        when (unEnable) {
            true -> {
                findCachedView(R.id.adBlockPrompt)!!.visibility = View.VISIBLE
                (findCachedView(R.id.blockedAdText) as TextView).text = "暂停拦截"
            }
            else -> {
                findCachedView(R.id.adBlockPrompt)!!.visibility = View.INVISIBLE
                (findCachedView(R.id.blockedAdText) as TextView).text = "广告拦截"
            }
        }
        // The sweep is torn down only while it is showing.
        if (findCachedView(R.id.adBlockMoveView)!!.visibility == View.VISIBLE) {
            findCachedView(R.id.adBlockMoveView)?.animation?.cancel()
            mMoveAnimator?.cancel()
            findCachedView(R.id.adBlockMoveView)!!.visibility = View.GONE
        }
        mIsBlocking = false
        Glide.with(context!!).load(R.drawable.icon_ad_shield).into(findCachedView(R.id.adBlockingView) as ImageView)
    }

    /**
     * id与view的关联map缓存
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * 查找视图并且缓存
     */
    fun findCachedView(id: Int): View? {
        viewCache ?: run { viewCache = hashMapOf() }
        // A null lookup result is stored, but the elvis falls through on null, so missing views
        // are searched for again on every call.
        return viewCache!![id] ?: run { findViewById<View?>(id).apply { viewCache!![id] = this } }
    }

    /**
     * 清除view的缓存
     */
    fun clearViewCache() {
        // After clearing, the next lookup searches the view tree again.
        viewCache?.clear()
    }
}
