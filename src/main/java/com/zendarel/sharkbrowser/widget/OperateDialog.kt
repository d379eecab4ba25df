/*
 * A message dialog with a single button that applies its cancelable flag and optional message when
 * first created and forwards a button tap, with the dialog itself, to a registered callback.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.zendarel.sharkbrowser.R

class OperateDialog(context: Activity, private val cancelAble: Boolean = false, private val msgStr: String? = null) : Dialog(context, R.style.commonDialog) {
    private var callback: BtnClickCallback? = null

    interface BtnClickCallback {
        fun onBtnClick(dialog: Dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_operate)
        window?.setWindowAnimations(R.style.dialogAnim)
        setCancelAble(cancelAble)
        msgStr?.let { setMessageText(it) }
        // The dialog never dismisses itself here, so the callback must do it. With no callback
        // set, a tap does nothing.
        findViewById<Button>(R.id.button).setOnClickListener { callback?.onBtnClick(this) }
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    fun setBtnText(text: String) {
        findViewById<Button>(R.id.button).text = text
    }

    fun setCancelAble(cancelAble: Boolean) {
        setCancelable(cancelAble)
    }

    /**
     * The message view exists only after onCreate has set the layout, so call this after show().
     */
    fun setMessageText(text: String) {
        findViewById<TextView>(R.id.message).text = text
    }
}
