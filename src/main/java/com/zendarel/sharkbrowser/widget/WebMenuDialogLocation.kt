package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.module.webwidget.KingWebMenu

/**
 * Long-press menu of a link or image, shown where the press happened: open in a new tab, copy
 * the link and, in picture mode, download. Each pick closes the menu and runs on the
 * [KingWebMenu] set last.
 */
class WebMenuDialogLocation(private val activity: Activity) : PopupWindow(
    LayoutInflater.from(activity).inflate(R.layout.popup_web_menu_location, null),
    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true) {

    private var callback: KingWebMenu? = null

    init {
        onPick(R.id.webMenuOpenNewTab) { it.openInNewTab() }
        onPick(R.id.webMenuCopyLink) { it.copyLink() }
        onPick(R.id.webMenuDownload) { it.download() }
        onPick(R.id.webMenuOpenBackground) { it.openInBackground() }
        onPick(R.id.webMenuSaveImage) { it.saveImage() }
    }

    private fun onPick(id: Int, action: (KingWebMenu) -> Unit) {
        contentView.findViewById<TextView>(id).setOnClickListener {
            dismiss()
            callback?.let(action)
        }
    }

    fun setWebMenuClickCallback(callback: KingWebMenu) {
        this.callback = callback
    }

    /** At the press point ([x], [y] on screen) in the page. */
    fun showDialog(pictureMode: Boolean, url: String?, extra: String?, x: Int, y: Int) {
        contentView.findViewById<TextView>(R.id.webMenuDownload).visibility =
            if (pictureMode) View.VISIBLE else View.GONE
        // Saving is offered for a pressed image only.
        contentView.findViewById<TextView>(R.id.webMenuSaveImage).visibility =
            if (extra.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (isShowing) dismiss()
        showAtLocation(activity.window.decorView, Gravity.START or Gravity.TOP, x, y)
    }

    /** Below [view], for a link shown outside a page. */
    fun showDialog(url: String?, title: String?, view: View) {
        contentView.findViewById<TextView>(R.id.webMenuDownload).visibility = View.GONE
        contentView.findViewById<TextView>(R.id.webMenuSaveImage).visibility = View.GONE
        if (isShowing) dismiss()
        showAsDropDown(view, view.width / 2, -view.height / 2)
    }
}
