/*
 * Shows a drop-down action menu for a page over a full-screen background dialog that takes taps
 * outside the menu. The popup and dialog are built on the first onMultCheck and reused afterwards;
 * closing either one closes the other, and closing the popup also clears the dim flag set on
 * opening. reset dismisses both and drops them, so the next onMultCheck builds them again.
 */
package com.zendarel.sharkbrowser.module.webwidget

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity

class WebMoreActionMenu {
    private var mPopupWindow: PopupWindow? = null
    private var mBgDialog: Dialog? = null

    fun reset() {
        mPopupWindow?.let {
            if (it.isShowing) {
                mPopupWindow?.dismiss()
            }
        }
        mBgDialog?.let {
            if (it.isShowing) {
                mBgDialog?.dismiss()
            }
        }
        mPopupWindow = null
        mBgDialog = null
    }

    fun onMultCheck(v: View, activity: Activity, url: String) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // On reuse the click listeners from the first build stay, so their activity and url hold
        // until reset.
        if (mPopupWindow != null) {
            mBgDialog?.show()
            // An x offset of -250 pixels moves the popup left of the anchor's left edge.
            mPopupWindow?.showAsDropDown(v, -250, 0)
            return
        }

        val view = View.inflate(activity, R.layout.view_web_more_action_menu, null) as ViewGroup
        mPopupWindow = PopupWindow(
            view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT
        )
        // A transparent background together with isOutsideTouchable lets a touch outside the popup
        // dismiss it.
        mPopupWindow?.setBackgroundDrawable(ColorDrawable(0x00000000))
        mPopupWindow?.isOutsideTouchable = true
        mPopupWindow?.setOnDismissListener {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The isShowing check, and PopupWindow ignoring dismiss when already hidden, keep the
            // two dismiss listeners from calling each other in a loop.
            if (mBgDialog?.isShowing == true) {
                mBgDialog?.dismiss()
            }


        }
        setOnClickListener(view, url, activity)
        initBgDialog(activity)
        mPopupWindow?.showAsDropDown(v, -250, 0)
    }

    private fun initBgDialog(activity: Activity) {

        mBgDialog = Dialog(activity, R.style.commonDialog)
        // The panel type and match-parent size make the dialog span the activity window.
        mBgDialog?.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
        mBgDialog?.window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        mBgDialog?.window?.attributes?.height = WindowManager.LayoutParams.MATCH_PARENT
        mBgDialog?.setContentView(R.layout.empty)
        mBgDialog?.setCancelable(true)
        mBgDialog?.setOnDismissListener {
            mPopupWindow?.dismiss()
        }
        val emptyView: FrameLayout? = mBgDialog?.findViewById(R.id.empty_view)
        // 消费点击事件
        emptyView?.setOnClickListener { }
        mBgDialog?.show()
    }

    fun dismiss() {
        mBgDialog?.dismiss()
        mPopupWindow?.dismiss()
    }

    private fun setOnClickListener(view: View, url: String, activity: Activity) {
        // Outside a BrowserActivity no item is wired, so the popup opens but its items do nothing.
        if (activity !is BrowserActivity) return

        val menu = KingWebMenuImpl(activity, url)
        // Each item closes the menu and its background before running its action.
        view.findViewById<TextView>(R.id.action_menu_share).setOnClickListener {
            dismiss()
            menu.share()
        }
        view.findViewById<TextView>(R.id.action_menu_refresh).setOnClickListener {
            dismiss()
            menu.refresh()
        }
        view.findViewById<TextView>(R.id.action_menu_toFront).setOnClickListener {
            dismiss()
            menu.toFront()
        }
        view.findViewById<TextView>(R.id.action_menu_toBack).setOnClickListener {
            dismiss()
            menu.toBack()
        }
        view.findViewById<TextView>(R.id.action_menu_night).setOnClickListener {
            dismiss()
            menu.switchNightMode()
        }
        view.findViewById<TextView>(R.id.action_menu_history).setOnClickListener {
            dismiss()
            menu.openHistory()
        }
        view.findViewById<TextView>(R.id.action_menu_more).setOnClickListener {
            dismiss()
            menu.showMore()
        }
    }
}
