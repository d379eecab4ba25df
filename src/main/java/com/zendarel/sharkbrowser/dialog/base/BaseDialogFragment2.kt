/*
 * Base class for dialog fragments without a title, with a transparent background, full width and a
 * height matched to the activity's visible display area. Subclasses supply the layout id and
 * initViews. onCreateView inflates the layout, onViewCreated calls initViews, and
 * onActivityCreated then styles and sizes the dialog window.
 */
package com.zendarel.sharkbrowser.dialog.base

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.zendarel.sharkbrowser.R

abstract class BaseDialogFragment2 : DialogFragment() {

    // 计算可见屏幕的高度
    private fun computeVisibleHeight(activity: Activity): Int {
        var visibleHeight = 0
        run {
            val rect = Rect()
            activity.run { window }.decorView.getWindowVisibleDisplayFrame(rect)
            visibleHeight = rect.height()
        }
        return visibleHeight
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // requestFeature must run before super.onActivityCreated, which sets the dialog's content;
        // window features can no longer be requested after that.
        val window = dialog!!.run { window }
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        super.onActivityCreated(savedInstanceState)
        // 背景全透明
        window?.setBackgroundDrawable(ContextCompat.getDrawable(context!!, android.R.color.transparent))
        // 高度取可见区域高度，取不到时铺满
        var visibleHeight = computeVisibleHeight(getActivity()!!)
        // A height of 0 would make the window invisible, so it falls back to MATCH_PARENT.
        if (visibleHeight == 0) visibleHeight = WindowManager.LayoutParams.MATCH_PARENT
        dialog?.run { window }?.setWindowAnimations(R.style.dialogAnim2)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, visibleHeight)
    }

    /**
     * 获取布局id
     */
    abstract fun getLayoutResId(): Int

    /**
     * 初始化页面
     */
    abstract fun initViews()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The container is passed as the root, so the inflated view is attached to it when it is
        // non-null.
        return inflater.inflate(getLayoutResId(), container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs once the view exists, which is before onActivityCreated sizes the window.
        initViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
