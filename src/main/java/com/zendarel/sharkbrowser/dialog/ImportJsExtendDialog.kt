/*
 * Bottom-anchored, full-width dialog that shows a script file name and asks whether to import it;
 * mCallback runs only when the import button is tapped.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendarel.sharkbrowser.R
import com.calsavik.ext.screenWidth
import kotlinx.android.synthetic.main.dialog_import_js.*

class ImportJsExtendDialog(context: Context,private val fileName: String,private val mCallback: () -> Unit) : Dialog(context, R.style.commonDialog){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_import_js)
        window?.setGravity(Gravity.BOTTOM)
        window?.attributes?.width = context.screenWidth()
        importJsFileName.text = fileName
        importJs.setOnClickListener {
            // The dialog is dismissed before mCallback runs, so the callback always runs after the
            // dialog has closed.
            dismiss()
            mCallback()
        }
        importJsCancel.setOnClickListener {
            dismiss()
        }
    }
}
