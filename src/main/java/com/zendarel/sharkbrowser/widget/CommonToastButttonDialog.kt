/*
 * Shows a message dialog with one clickable area that hands the dialog to a caller-supplied
 * callback. onCreate sets the layout, animation and cancelability, then wires the click. The text
 * setters use views from that layout, so call them only after the dialog has been shown.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.zendarel.sharkbrowser.R
import kotlinx.android.synthetic.main.dialog_common_toast_button.*

class CommonToastButttonDialog(context: Activity, private val cancelAble: Boolean = true, private val msgStr: String? = null) :
    Dialog(context, R.style.commonDialog) {

    // Null until setBtnClickCallback is called; a click before then does nothing.
    private var callback: BtnClickCallback? = null


    interface BtnClickCallback {
        fun onButtonClick(dialog: Dialog)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_common_toast_button)

        val window = window
        window?.setWindowAnimations(R.style.dialogAnim)
        // This applies the constructor flag, so back-press dismissal follows cancelAble unless
        // setCancelAble is called again later.
        setCancelAble(cancelAble)

        clickToView.setOnClickListener {
            callback?.onButtonClick(this)
        }

    }

    /**
     * 设置点击回调
     */
    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    /**
     * 设置是否可取消
     */
    fun setCancelAble(isCanCel: Boolean) {
        setCancelable(isCanCel)
    }


    /**
     * 设置点击按钮内容
     */
    fun setClickBtnText(text: String) {
        btn_confirm.text = text
    }


    /**
     * 设置提示内容
     */
    fun setMessageText(text: String) {
        tv_message.text = text
    }


}
