/*
 * Runnable that dismisses the Add2FileDialog held in a shared reference, which must hold that
 * dialog when run.
 */
package com.zendarel.sharkbrowser.activity

import com.zendarel.sharkbrowser.widget.Add2FileDialog
import kotlin.jvm.internal.Ref

class DismissDialogRunnable(private val dialogRef: Ref.ObjectRef<*>) : Runnable {
    override fun run() {
        (dialogRef.element!! as Add2FileDialog).dismiss()
    }
}
