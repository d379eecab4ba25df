/*
 * Shows a verification dialog whose only control is a cancel button, which passes the dialog to
 * the callback instead of dismissing it.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.zendarel.sharkbrowser.R
import kotlinx.android.synthetic.main.dialog_finger_verify.*

class FingerVerifyDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    private var callback: BtnClickCallback? = null


    interface BtnClickCallback {
        fun onCancelBtnClick(dialog: Dialog)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_finger_verify)

        val window = window
        window?.setWindowAnimations(R.style.dialogAnim)
        // Touches outside are ignored, so it closes only by back press or by code the callback
        // runs.
        setCanceledOnTouchOutside(false)

        btn_cancel.setOnClickListener {
            callback?.onCancelBtnClick(this)
        }

    }

    /**
     * 设置点击回调
     */
    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }


}
