/*
 * showDialog stores the press point and opens the popup with its top-left corner there. A tap on
 * the item closes the popup, searches the activity's view tree for a WebView whose visible area
 * covers the stored point, and puts that WebView's current URL on the clipboard. If no WebView
 * that is shown covers the point, or it has no URL, nothing is copied.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.PopupWindow
import android.widget.TextView
import com.zendarel.sharkbrowser.R

/**
 * A one-item menu shown at a press point: "copy link" copies the address of the page under
 * that point.
 */
class WebMenuCopyLinkDialog(private val activity: Activity) : PopupWindow(
    LayoutInflater.from(activity).inflate(R.layout.popup_web_menu_copy_link, null),
    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true) {

    /**
     * These hold the point from the last showDialog call, which webViewAt tests against each
     * view's global visible rect.
     */
    private var pointX = 0
    private var pointY = 0

    init {
        contentView.findViewById<TextView>(R.id.webMenuCopyLink).setOnClickListener {
            dismiss()
            webViewAt(activity.window.decorView)?.url?.let {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("sharkCopyLink", it))
            }
        }
    }

    private fun webViewAt(view: View): WebView? {
        val rect = Rect()
        // A hidden view, or one whose visible area misses the point, ends the search of its whole
        // subtree.
        if (!view.isShown || !view.getGlobalVisibleRect(rect) || !rect.contains(pointX, pointY)) return null
        if (view is WebView) return view
        if (view is ViewGroup) {
            // Children are checked from last to first, so where siblings overlap the one drawn on
            // top wins.
            for (i in view.childCount - 1 downTo 0) {
                webViewAt(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    fun showDialog(x: Int, y: Int) {
        pointX = x
        pointY = y
        if (isShowing) dismiss()
        showAtLocation(activity.window.decorView, Gravity.START or Gravity.TOP, x, y)
    }
}
