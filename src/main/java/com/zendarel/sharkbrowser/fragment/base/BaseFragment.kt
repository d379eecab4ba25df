package com.zendarel.sharkbrowser.fragment.base

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    protected val mActivity get() = activity

    protected val mInputManager get() = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    protected val mClipManager get() = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    private var animationEnable = true

    abstract fun setLayoutId(): Int

    // Off: the fragment comes and goes without its transition animation.
    fun setAnimationEnable(enable: Boolean) {
        animationEnable = enable
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? =
        if (animationEnable) super.onCreateAnimation(transit, enter, nextAnim) else AlphaAnimation(1f, 1f)

    // Runs once the layout is inflated, so views can be looked up here.
    abstract fun initFragment()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(setLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFragment()
    }

    // Moves the page below the status bar, for pages laid out under a transparent one.
    protected fun marginStatusBarHeight() {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        (requireView().layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin =
            if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
