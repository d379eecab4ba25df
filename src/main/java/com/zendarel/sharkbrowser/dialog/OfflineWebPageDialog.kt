/*
 * Cancelable dialog offering saved offline pages. Its view button opens FileManagerActivity on the
 * file-manager page and then closes the dialog.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import kotlinx.android.synthetic.main.dialog_offline_web_page.*

class OfflineWebPageDialog(private val context: Activity) : Dialog(context, R.style.commonDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_offline_web_page)
        window?.setWindowAnimations(R.style.dialogAnim)
        setCancelable(true)

        cancel.setOnClickListener {
            dismiss()
        }

        viewOfflineWebPage.setOnClickListener {
            // The Activity passed to the constructor is the launch context for
            // FileManagerActivity.start.
            FileManagerActivity.start(context, FileManagerActivity.PAGE_FILE_MANAGER)
            dismiss()
        }
    }
}
