/*
 * Update prompt built on the shared common dialog layout; showUpdateDialog fills the title, text
 * and button label each time, and hides the cancel button and blocks back when the update is
 * forced. Neither button dismisses by itself, so the callback must close the dialog.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zendarel.sharkbrowser.R

/**
 * New-version prompt. When [showUpdateDialog] is told the update may be skipped, it has a cancel
 * button and closes on back; otherwise only the update button is offered.
 */
class UpdateDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    private var callback: BtnClickCallback? = null

    /**
     * The content is set in init so showUpdateDialog can find views before the first show.
     */
    init {
        setContentView(R.layout.dialog_common)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener { callback?.onConfirmBtnClick(this) }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener { callback?.onCancelBtnClick(this) }
    }

    fun showUpdateDialog(versionName: String, content: String, cancelAble: Boolean) {
        findViewById<TextView>(R.id.title).text = context.getString(R.string.updateTitle, versionName)
        findViewById<TextView>(R.id.message).text = content
        findViewById<Button>(R.id.btn_confirm).setText(R.string.updateNow)
        findViewById<Button>(R.id.btn_cancel).visibility = if (cancelAble) View.VISIBLE else View.GONE
        // With cancelAble false, back cannot close it; only the callback can.
        setCancelable(cancelAble)
        show()
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    interface BtnClickCallback {
        fun onConfirmBtnClick(dialog: Dialog)

        fun onCancelBtnClick(dialog: Dialog)
    }
}
