/*
 * A stateless shared object for dialog buttons: any button click dismisses the dialog, whatever
 * the which value.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.DialogInterface

internal object DialogDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
