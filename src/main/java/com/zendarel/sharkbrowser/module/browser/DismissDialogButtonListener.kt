/*
 * Holds one dialog and dismisses it when the view this listener is set on is clicked.
 */
package com.zendarel.sharkbrowser.module.browser

import android.app.Dialog
import android.view.View

internal class DismissDialogButtonListener(
        private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
