/*
 * Turns the dialog's two buttons into one boolean callback: cancel reports false, confirm reports
 * true, and either one then dismisses the dialog.
 */
package com.zendarel.sharkbrowser.module.player

import android.app.Dialog

import com.zendarel.sharkbrowser.widget.CommonDialog

internal class ConfirmDialogCallback(
    private val callback: (isMobileNetwork: Boolean) -> Unit
) : CommonDialog.BtnClickCallback {

    override fun onCancelBtnClick(dialog: Dialog) {
        callback.invoke(false)
        dialog.dismiss()
    }

    override fun onConfirmBtnClick(dialog: Dialog) {
        callback.invoke(true)
        dialog.dismiss()
    }
}
