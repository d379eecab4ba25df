/*
 * Dismisses its given dialog on any click, whichever view was clicked.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Dialog
import android.view.View

private class DismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
