/*
 * Holds one dialog and dismisses it on any click of the view it is set on.
 */
package com.zendarel.sharkbrowser.module.browser

import android.app.Dialog
import android.view.View

internal class DismissDialogTapListener(
        private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
