package com.zendarel.sharkbrowser.module.browser

import android.app.Dialog
import android.view.View

/**
 * Any click on the view it is set on closes this dialog.
 */
class DismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
