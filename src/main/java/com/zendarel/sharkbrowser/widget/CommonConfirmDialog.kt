/*
 * A prompt filled in by chained setters, then shown with a callback that gets the button pressed.
 * The setters only store text until the first show, when onCreate puts it into the layout.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.zendarel.sharkbrowser.R

/**
 * Two-button prompt built in a chain; [show] reports true for confirm and false for cancel, then
 * the dialog closes.
 */
class CommonConfirmDialog private constructor(context: Context) : Dialog(context, R.style.commonDialog) {

    private var title: String? = null
    private var message: String? = null
    private var cancelText: String? = null
    private var confirmText: String? = null
    private var callback: ((Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_common)
        // onCreate runs on the first show, so text set later is not shown; a null field keeps the
        // layout's own text.
        title?.let { findViewById<TextView>(R.id.title).text = it }
        message?.let { findViewById<TextView>(R.id.message).text = it }
        cancelText?.let { findViewById<Button>(R.id.btn_cancel).text = it }
        confirmText?.let { findViewById<Button>(R.id.btn_confirm).text = it }
        // The dialog is already dismissed when the callback runs, for either button.
        findViewById<Button>(R.id.btn_confirm).setOnClickListener { dismiss(); callback?.invoke(true) }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss(); callback?.invoke(false) }
    }

    /**
     * An overload of Dialog.setTitle that keeps the text for the layout's title view, not the
     * window title.
     */
    fun setTitle(title: String) = apply { this.title = title }

    fun setMessage(message: String) = apply { this.message = message }

    fun setCancelBtnText(text: String) = apply { cancelText = text }

    fun setConfirmBtnText(text: String) = apply { confirmText = text }

    /**
     * Unlike the text setters, this takes effect at once through Dialog.setCancelable.
     */
    fun setCancelAble(cancelAble: Boolean) = apply { setCancelable(cancelAble) }

    /**
     * A back press on a cancelable dialog closes it without calling the callback.
     */
    fun show(callback: (Boolean) -> Unit) {
        this.callback = callback
        show()
    }

    companion object {
        /**
         * The constructor is private, so each dialog is built here.
         */
        fun create(context: Context) = CommonConfirmDialog(context)
    }
}
