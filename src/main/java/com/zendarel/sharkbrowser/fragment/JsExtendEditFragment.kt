/*
 * Provides an editor for a JavaScript extension in two forms chosen by the passive flag. The
 * passive form also edits the match value and picks the injection timing and match type from a
 * pop-up list; the other form edits only name and code. initFragment picks the JsExtendEdit
 * implementation, fills the fields when an extension was passed, and wires the save and back
 * buttons. Saving runs the empty-field check, builds a JsExtend, hands it to JsManager, refreshes
 * the plugin list when hosted in PluginActivity, and pops the fragment. Results appear in a toast
 * view attached to the activity's window root, whose fade-in sets mIsAniming to block repeated
 * saves.
 */
package com.zendarel.sharkbrowser.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.PluginActivity
import com.zendarel.sharkbrowser.data.JsExtend
import com.zendarel.sharkbrowser.ext.findFragmentByTag
import com.zendarel.sharkbrowser.ext.popFragment
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.statusBarHeight
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.JsManager

/**
 * mJsExtend is the extension being edited, or null for a new one, in which case the fields start
 * empty and no id is copied on save.
 */
class JsExtendEditFragment(passive: Boolean = false, private val mJsExtend: JsExtend? = null) : BaseFragment() {

    // Kept in the arguments, so an editor the system recreates is of the same kind.
    private val passive get() = requireArguments().getBoolean("passive")

    /**
     * Inside this init block passive names the constructor parameter, not the getter above, so the
     * bundle receives the caller's value; reading the property before this block runs would fail,
     * as requireArguments has no bundle yet.
     */
    init {
        arguments = Bundle().apply { putBoolean("passive", passive) }
    }

    /**
     * Assigned once in initFragment; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mJsExtendEdit: JsExtendEdit
    /**
     * True while the toast fade-in runs; the save click is ignored meanwhile.
     */
    private var mIsAniming = false

    /**
     * toast 布局
     */
    private var mToastView: View? = null

    /**
     * Constructed only after the passive ViewStub is inflated, because its init block looks up the
     * timing and match-type views through requireView and registers their pop-up pickers.
     */
    inner class PassiveJsExtendEdit : JsExtendEdit {

        override fun initViewData() {
            if (mJsExtend != null) {
                requireView().findViewById<EditText>(R.id.jsExtendName).setText(mJsExtend.name)
                requireView().findViewById<EditText>(R.id.jsExtendCode).setText(mJsExtend.jsCode)
                requireView().findViewById<EditText>(R.id.jsExtendMatchValue).setText(mJsExtend.domain)
                // A stored domLoaded of true shows the domcontentloaded string resource; false
                // shows the literal second option that the timing picker also offers.
                requireView().findViewById<TextView>(R.id.jsExtendTiming).text = if (mJsExtend.domLoaded) resources.getString(R.string.domcontentloaded) else "尽早"
            }
        }

        override fun createJsExtendBean(): JsExtend {
            // domLoaded is derived from the label text: true only when it equals the
            // domcontentloaded string resource, so any other label, including the second picker
            // option, saves false.
            val isCompleted = requireView().findViewById<TextView>(R.id.jsExtendTiming).text == resources.getString(R.string.domcontentloaded)
            // The match-type label is not read; every extension built here has isDomain true.
            val isDomain = true
            val extendName = requireView().findViewById<EditText>(R.id.jsExtendName).text.toString()
            val extendCode = requireView().findViewById<EditText>(R.id.jsExtendCode).text.toString()
            val extendDomain = requireView().findViewById<EditText>(R.id.jsExtendMatchValue).text.toString()
            return JsExtend(extendName, extendCode, extendDomain, isCompleted, isDomain)
        }

        /**
         * Returns true when a field is empty, meaning the save must stop; fields are checked as
         * name, code, then match value, and only the first empty one gets a failure toast.
         */
        override fun emptyTextCheck(): Boolean {
            if (requireView().findViewById<EditText>(R.id.jsExtendName).text.isEmpty()) {
                toastResult(false, "名称不能为空")
                return true
            }
            if (requireView().findViewById<EditText>(R.id.jsExtendCode).text.isEmpty()) {
                toastResult(false, "代码不能为空")
                return true
            }
            if (requireView().findViewById<EditText>(R.id.jsExtendMatchValue).text.isEmpty()) {
                toastResult(false, "匹配值不能为空")
                return true
            }
            return false
        }

        init {
            requireView().findViewById<TextView>(R.id.jsExtendTiming).setOnClickListener {
                val items = mutableListOf("DOMContentLoaded", "尽早")
                // The picker reports the tapped index, so items[it] writes that label back;
                // tapping the second row, index 1, sets the second option.
                onMultCheck(requireView().findViewById<TextView>(R.id.jsExtendTiming), items) {
                    requireView().findViewById<TextView>(R.id.jsExtendTiming).text = items[it]
                }
            }

            requireView().findViewById<TextView>(R.id.jsExtendMatchType).setOnClickListener {
                val items = mutableListOf("域名", "链接")
                onMultCheck(requireView().findViewById<TextView>(R.id.jsExtendMatchType), items) {
                    requireView().findViewById<TextView>(R.id.jsExtendMatchType).text = items[it]
                }
            }
        }

    }

    /**
     * Edits only name and code, and the JsExtend is built from those two values alone.
     */
    inner class InitiativeJsExtendEdit : JsExtendEdit {
        override fun initViewData() {
            if (mJsExtend != null) {
                requireView().findViewById<EditText>(R.id.jsExtendName).setText(mJsExtend.name)
                requireView().findViewById<EditText>(R.id.jsExtendCode).setText(mJsExtend.jsCode)
            }
        }

        override fun createJsExtendBean(): JsExtend {
            val extendName = requireView().findViewById<EditText>(R.id.jsExtendName).text.toString()
            val extendCode = requireView().findViewById<EditText>(R.id.jsExtendCode).text.toString()
            return JsExtend(extendName, extendCode)
        }

        /**
         * Same contract as the passive check, but it covers only name and code.
         */
        override fun emptyTextCheck(): Boolean {
            if (requireView().findViewById<EditText>(R.id.jsExtendName).text.isEmpty()) {
                toastResult(false, "名称不能为空")
                return true
            }
            if (requireView().findViewById<EditText>(R.id.jsExtendCode).text.isEmpty()) {
                toastResult(false, "代码不能为空")
                return true
            }
            return false
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The toast lives in the activity's window root, not in this fragment's view, so it
        // outlives onDestroyView. It is removed after the same 1666 ms the toast stays up, which
        // lets a result shown just before popFragment remain visible.
        mToastView?.let { view -> view.postDelayed({ (view.parent as? ViewGroup)?.removeView(view) }, 1666) }
        mToastView = null
    }

    /**
     * Replaced on each onMultCheck call; an item tap dismisses the current one.
     */
    private var mPopupWindow: PopupWindow? = null
    /**
     * Builds a fresh pop-up list under view, with one text row plus a 2 px divider per item. A tap
     * passes that row's index to callBack and then dismisses the pop-up.
     */
    private fun onMultCheck(view: View, items: MutableList<String>, callBack: (position: Int) -> Unit) {
        val rootView = View.inflate(context, R.layout.item_js_extend_edit_matche_list, null) as ViewGroup
        items.forEachIndexed { position, item ->
            val textView = TextView(context)
            textView.text = item
            textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.commonTextColor))
            textView.textSize = 15f
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Padding and the divider height are raw pixels, not dp.
            textView.setPadding(15, 25, 15, 25)
            textView.layoutParams = params
            val lineView = View(context)
            lineView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)
            lineView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.divideLineBgColor))
            textView.setOnClickListener {
                callBack(position)
                mPopupWindow?.dismiss()
            }
            rootView.addView(textView)
            rootView.addView(lineView)
        }
        mPopupWindow = PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A background drawable together with isOutsideTouchable lets a tap outside the pop-up
        // dismiss it.
        mPopupWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mPopupWindow?.isOutsideTouchable = true
        // Shifted 128 px left of the anchor's left edge.
        mPopupWindow?.showAsDropDown(view, -128, 0)
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_js_extend_edit
    }

    override fun initFragment() {
        // statusBarColor exists only from Lollipop on. When the window has a transparent status
        // bar, top padding of the bar's height keeps the form below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity?.window
            if (window?.statusBarColor == Color.TRANSPARENT) {
                requireView().findViewById<FrameLayout>(R.id.jsExtendEditFragment).setPadding(0, requireContext().statusBarHeight(), 0, dpToPx(10f))
            }
        }
        if (passive) {
            // Must run before PassiveJsExtendEdit is built, because its init looks up views in the
            // inflated layout.
            requireView().findViewById<ViewStub>(R.id.jsExtendPassiveEditVs).inflate()
            mJsExtendEdit = PassiveJsExtendEdit()
        } else {
            mJsExtendEdit = InitiativeJsExtendEdit()
        }
        if (mJsExtend != null) {
            mJsExtendEdit.initViewData()
        }
        requireView().findViewById<TextView>(R.id.saveJsExtend).setOnClickListener {
            // A running fade-in or a failed empty check ends the click without saving; the check
            // also shows its own failure toast.
            if (mIsAniming || mJsExtendEdit.emptyTextCheck()) return@setOnClickListener
            mInputManager?.apply {
                if (isActive) {
                    hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.jsExtendCode).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
            val extend = mJsExtendEdit.createJsExtendBean()
            mJsExtend?.run {
                // Copies the edited extension's id onto the new object, so an edit keeps its id.
                extend.id = this.id
            }
            JsManager.updateJsExtendList(true, extend)
            // The list is refreshed only when hosted in PluginActivity and a JsExtendFragment is
            // found under its tag.
            if (activity is PluginActivity) {
                (activity?.findFragmentByTag(JsExtendFragment.getTag()) as? JsExtendFragment)?.updateList()
            }
            // The toast is attached to the window root, so it stays on screen after popFragment
            // removes this fragment.
            toastResult(true, "添加成功")
            activity?.popFragment()
        }
        requireView().findViewById<ImageView>(R.id.jsExtendEditBack).setOnClickListener {
            mInputManager?.apply {
                if (isActive) {
                    hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.jsExtendCode).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
            removeFragmentFromActivity(this)
        }
    }

    /**
     * Reuses one toast view, which the first call inflates and adds centered to the window root.
     * Every call hides all three state children, then shows the success or failure child carrying
     * info.
     */
    private fun toastResult(success: Boolean, info: String) {
        if (mToastView == null) {
            mToastView = View.inflate(requireContext(), R.layout.view_picture_save, null)
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER
            ((activity?.window?.decorView?.rootView) as? ViewGroup)?.addView(mToastView, params)
        }
        mToastView?.visibility = View.VISIBLE
        mToastView?.findViewById<View>(R.id.save_success)?.visibility = View.GONE
        mToastView?.findViewById<View>(R.id.save_isSvae)?.visibility = View.GONE
        mToastView?.findViewById<View>(R.id.save_fail)?.visibility = View.GONE
        if (success) {
            mToastView?.findViewById<TextView>(R.id.saveSuceessText)?.text = info
            mToastView?.findViewById<View>(R.id.save_success)?.visibility = View.VISIBLE
        } else {
            mToastView?.findViewById<TextView>(R.id.saveFailText)?.text = info
            mToastView?.findViewById<View>(R.id.save_fail)?.visibility = View.VISIBLE
        }
        showWithAnim(!success)
        // Each call posts its own hide after 1666 ms.
        mToastView?.postDelayed({ mToastView?.visibility = View.GONE }, 1666)
    }

    /**
     * Fades the toast from 0.2 to full alpha over 222 ms. mIsAniming holds true from start to end,
     * so save taps are dropped for that time.
     */
    private fun showWithAnim(isSuccess: Boolean = true) {
        val holderAlpha = PropertyValuesHolder.ofFloat("alpha", 0.2f, 1f)
        val objectAnimator = ObjectAnimator.ofPropertyValuesHolder(mToastView, holderAlpha)
        objectAnimator.duration = 222
        objectAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                mIsAniming = false
            }

            override fun onAnimationStart(animation: Animator) {
                mIsAniming = true
            }
        })

        objectAnimator.start()
    }

    private fun hideWithAnim() {
        val holderXScaleHide = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.0f)
        val holderYScaleHide = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.0f)
        val holderYTranS = PropertyValuesHolder.ofFloat("translationY", 0f, 888f)
        val holderRotation = PropertyValuesHolder.ofFloat("rotation", 0F, 180f)
        val holderAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.1f)
        val objectAnimator = ObjectAnimator.ofPropertyValuesHolder(mToastView, holderXScaleHide, holderYScaleHide, holderYTranS, holderRotation, holderAlpha)
        objectAnimator.interpolator = AccelerateInterpolator()
        objectAnimator.duration = 222
        objectAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                mToastView?.visibility = View.GONE
                mToastView?.translationY = 0f
                mIsAniming = false
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        objectAnimator.start()
    }

    /**
     * Order of use: initViewData once, when an extension was passed; then on each save
     * emptyTextCheck, and createJsExtendBean only if that check returned false.
     */
    interface JsExtendEdit {
        fun initViewData()
        fun emptyTextCheck(): Boolean
        fun createJsExtendBean(): JsExtend
    }

}
