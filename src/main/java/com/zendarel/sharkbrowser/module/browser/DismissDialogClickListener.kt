package com.zendarel.sharkbrowser.module.browser

import android.app.Dialog
import android.view.View

/**
 * 单击关闭弹窗
 * Any click on the view it is set on closes this dialog.
 */
class DismissDialogClickListener(
        private val dialog: Dialog) : View.OnClickListener {
    /**
     * A click on the bound view only closes the dialog.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
