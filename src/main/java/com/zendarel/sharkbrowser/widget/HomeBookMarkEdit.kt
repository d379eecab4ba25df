package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.zendarel.sharkbrowser.R

/**
 * Edit/delete menu shown at a home bookmark's screen position. The flag given to [showDialog]
 * comes back with the delete click; a plain tile (flag 2) may also be put into a new folder.
 */
class HomeBookMarkEdit(private val context: Context) : PopupWindow(
    LayoutInflater.from(context).inflate(R.layout.popup_home_bookmark_edit, null),
    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true) {

    private var callback: MenuClickCallback? = null
    private var flag = 0

    init {
        contentView.findViewById<TextView>(R.id.homeBkEdit).setOnClickListener {
            dismiss()
            callback?.onHomeBkEditClick()
        }
        contentView.findViewById<TextView>(R.id.homeBkDelete).setOnClickListener {
            dismiss()
            callback?.onHomeBkDeleteClick(flag)
        }
        contentView.findViewById<TextView>(R.id.homeBkFolder).setOnClickListener {
            dismiss()
            callback?.onHomeBkFolderClick()
        }
    }

    fun setWebMenuClickCallback(callback: MenuClickCallback) {
        this.callback = callback
    }

    fun showDialog(left: Int, top: Int, flag: Int) {
        this.flag = flag
        contentView.findViewById<TextView>(R.id.homeBkFolder).visibility = if (flag == 2) View.VISIBLE else View.GONE
        if (isShowing) dismiss()
        showAtLocation((context as Activity).window.decorView, Gravity.START or Gravity.TOP, left, top)
    }

    fun mainMarkDialogShowing() = isShowing

    fun missDialog() {
        if (isShowing) dismiss()
    }

    interface MenuClickCallback {
        fun onHomeBkEditClick()

        /** [flag] is the one the menu was shown with. */
        fun onHomeBkDeleteClick(flag: Int?)

        fun onHomeBkFolderClick() {}
    }
}
