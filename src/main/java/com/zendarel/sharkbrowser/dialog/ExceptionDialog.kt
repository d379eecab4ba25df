/*
 * Shows an error message in a cancelable dialog and lets the user copy it to the clipboard. The
 * fixBug button copies msgStr and closes the dialog; btn_cancel only closes it.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import com.zendarel.sharkbrowser.R
import kotlinx.android.synthetic.main.dialog_exception.*

class ExceptionDialog(context: Context, private val msgStr: String? = null) : Dialog(context, R.style.commonDialog) {

    private var clipManager: ClipboardManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_exception)
        window?.setWindowAnimations(R.style.dialogAnim)
        setCancelable(true)
        // When msgStr is null, the message view keeps the text the layout gives it.
        msgStr?.let { message?.text = it }
        btn_cancel.setOnClickListener {
            dismiss()
        }
        fixBug.setOnClickListener {
            // A null or empty message copies nothing and leaves the dialog open.
            if (msgStr.isNullOrEmpty()) return@setOnClickListener
            val manager = getClipboardManager()
            try {
                val data = ClipData.newPlainText("", msgStr)
                manager?.setPrimaryClip(data)
            } catch (e: Exception) {
            } finally {
                // The finally block closes the dialog even when setting the clip throws.
                dismiss()
            }
        }
    }

    // Looks up the clipboard service once and reuses it on later copies.
    private fun getClipboardManager(): ClipboardManager? {
        if (clipManager == null) {
            clipManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        }
        return clipManager
    }
}
