/*
 * Shows a message dialog without a title, with confirm and cancel buttons. The constructor options
 * are applied in onCreate once the layout is set, and each button notifies the optional
 * BtnClickCallback and then dismisses. The public setters look up views in that layout, so they
 * work only after onCreate has run.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zendarel.sharkbrowser.R

class CommonNoTitleDialog constructor(context: Activity, private val cancelAble: Boolean = true, private val msgStr: String? = null) : Dialog(context, R.style.commonDialog) {

    private var callback: BtnClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_common_notilte)
        window?.setWindowAnimations(R.style.dialogAnim)
        setCancelAble(cancelAble)
        // A null msgStr keeps whatever text the layout already has.
        msgStr?.run { setMessageText(this) }

        findViewById<Button>(R.id.btn_confirm).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The callback runs before dismiss and receives this dialog. With no callback set,
                // a click only dismisses.
                callback?.onConfirmBtnClick(this@CommonNoTitleDialog)
                dismiss()
            }

        })
        findViewById<Button>(R.id.btn_cancel).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                callback?.onCancelBtnClick(this@CommonNoTitleDialog)
                dismiss()

            }

        })

    }


    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    /**
     * With dealBtn true, the buttons follow cancelAble: false hides cancel and gives confirm the
     * dialog_commen_whole_btn_bg background. With dealBtn false, both buttons show with left and
     * right backgrounds even when back-press cancelling is off.
     */
    fun setCancelAble(cancelAble: Boolean, dealBtn: Boolean = true) {
        setCancelable(cancelAble)
        if (dealBtn) {
            findViewById<Button>(R.id.btn_cancel).visibility = if (cancelAble) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.btn_confirm).setBackgroundResource(if (cancelAble) R.drawable.dialog_commen_right_btn_bg else R.drawable.dialog_commen_whole_btn_bg)

        } else {
            findViewById<Button>(R.id.btn_cancel).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_confirm).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_confirm).setBackgroundResource(R.drawable.dialog_commen_right_btn_bg)
            findViewById<Button>(R.id.btn_cancel).setBackgroundResource(R.drawable.dialog_commen_left_btn_bg)

        }

    }

    fun setCancelBtnText(text: String) {
        findViewById<Button>(R.id.btn_cancel).text = text
    }

    fun setConfirmBtnText(text: String) {
        findViewById<Button>(R.id.btn_confirm).text = text

    }

    fun setMessageText(text: String){
        findViewById<TextView>(R.id.message).text=text
    }

    interface BtnClickCallback {
        fun onConfirmBtnClick(dialog: Dialog)
        fun onCancelBtnClick(dialog: Dialog)
    }
}
