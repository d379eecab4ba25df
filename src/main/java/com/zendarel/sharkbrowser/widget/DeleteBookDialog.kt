/*
 * Asks the user to confirm deleting a book, with a checkbox whose state is passed on when
 * confirming. Both buttons forward the dialog to the callback and do not dismiss it themselves.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.zendarel.sharkbrowser.R
import kotlinx.android.synthetic.main.dialog_del_book.*

class DeleteBookDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    private var callback: BtnClickCallback? = null


    interface BtnClickCallback {
        fun onCancelBtnClick(dialog: Dialog)
        fun onConfirmBtnClick(isDel: Boolean, dialog: Dialog)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_del_book)

        val window = window
        window?.setWindowAnimations(R.style.dialogAnim)

        btn_cancel.setOnClickListener {
            callback?.onCancelBtnClick(this)
        }

        btn_confirm.setOnClickListener {
            // The checkbox is read at click time, so the callback gets its state as it is when
            // confirm is tapped.
            callback?.onConfirmBtnClick(isDelLocal.isChecked, this)
        }
    }

    /**
     * 设置点击回调
     */
    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }


}
