/*
 * Handles the export success dialog's buttons: cancel only dismisses, while confirm opens
 * FileManagerActivity with key_page_select set to 1 and then dismisses.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle

import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.widget.CommonDialog

internal class ExportSuccessDialogCallback(private val fragment: BookmarkFragment) : CommonDialog.BtnClickCallback {
    override fun onCancelBtnClick(dialog: Dialog) {
        dialog.dismiss()
    }

    override fun onConfirmBtnClick(dialog: Dialog) {
        // Returns before dismissing, so when the fragment is detached the dialog stays open.
        if (!fragment.isAdded) return
        val bundle = Bundle()
        bundle.putInt("key_page_select", 1)
        fragment.activity?.run {
            val i = Intent(this, FileManagerActivity::class.java)
            i.putExtras(bundle)
            if (this !is Activity) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            this.startActivity(i)
        }
        dialog.dismiss()
    }
}
