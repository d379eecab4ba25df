/*
 * A notice with one button on the same layout as the confirm prompt. Its chained setters store
 * text that onCreate puts into the layout on the first show.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zendarel.sharkbrowser.R

/**
 * One-button notice built in a chain; the button closes it and runs the [show] callback.
 */
class CommonNoticeDialog(context: Context) : Dialog(context, R.style.commonDialog) {

    private var title: String? = null
    private var message: String? = null
    private var confirmText: String? = null
    /**
     * Stays null until show(callback), so a plain show() gives a button that only closes.
     */
    private var callback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_common)
        title?.let { findViewById<TextView>(R.id.title).text = it }
        message?.let { findViewById<TextView>(R.id.message).text = it }
        confirmText?.let { findViewById<Button>(R.id.btn_confirm).text = it }
        // The shared layout's cancel button is hidden.
        findViewById<Button>(R.id.btn_cancel).visibility = View.GONE
        findViewById<Button>(R.id.btn_confirm).setOnClickListener { dismiss(); callback?.invoke() }
    }

    /**
     * Kept for the layout's title view; the window title is not set.
     */
    fun setTitle(name: String) = apply { title = name }

    fun setMessage(message: String) = apply { this.message = message }

    fun setConfirmBtnText(text: String) = apply { confirmText = text }

    fun setCancelAble(cancelAble: Boolean) = apply { setCancelable(cancelAble) }

    /**
     * Returns the dialog, so onDismiss can be chained after show.
     */
    fun show(callback: () -> Unit) = apply {
        this.callback = callback
        show()
    }

    /**
     * Replaces any earlier dismiss listener and runs on each dismissal: the button, a back press
     * when cancelable, or code.
     */
    fun onDismiss(action: () -> Unit) = apply { setOnDismissListener { action() } }
}
