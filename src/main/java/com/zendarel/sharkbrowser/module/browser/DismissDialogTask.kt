/*
 * Runnable that dismisses the dialog it was built with when run.
 */
package com.zendarel.sharkbrowser.module.browser

import com.zendarel.sharkbrowser.widget.MidCameraDialog

internal class DismissDialogTask(
    private val dialog: MidCameraDialog
) : Runnable {
    override fun run() {
        dialog.dismiss()
    }
}
