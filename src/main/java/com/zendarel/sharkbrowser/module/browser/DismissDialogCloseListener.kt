/*
 * The dialog is fixed at construction, and onClick ignores the clicked view and only dismisses
 * that dialog.
 */
package com.zendarel.sharkbrowser.module.browser

import android.app.Dialog
import android.view.View

/**
 * 单击关闭弹窗的监听器
 */
internal class DismissDialogCloseListener(
    private val dialog:Dialog): View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
