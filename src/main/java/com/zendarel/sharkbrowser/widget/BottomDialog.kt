/*
 * A dialog placed at the bottom of the window that shows a message and one confirm button, using
 * the same layout as ThreePartyAppDialog but wiring only its confirm button. onCreate sets the
 * layout first, then applies the constructor's cancel flag and message, then hooks the confirm
 * click to the callback. The setters look views up in that layout, so they work only once the
 * dialog has been created, for example after show().
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.zendarel.sharkbrowser.R

class BottomDialog(context: Activity, private val cancelAble: Boolean = true, private val msgStr: String? = null) :
    Dialog(context, R.style.buttomDialog) {
    /**
     * Read when the button is clicked, so it can be set before or after show(); while null,
     * confirm clicks do nothing.
     */
    private var callback: BtnClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_threepartyapp)
        //设置窗口内进出动画
        window?.setWindowAnimations(R.style.dialogAnim)
        //设置dialog的位置在底部
        window?.setGravity(Gravity.BOTTOM)
        // Must come after setContentView, because setCancelAble restyles btn_confirm2 from the
        // layout.
        setCancelAble(cancelAble)
        // A null message keeps whatever text the layout already holds.
        if (msgStr != null) {
            setMessageText(msgStr)
        }
        //允许按钮点击事件
        findViewById<Button>(R.id.btn_confirm2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback?.onConfirmBtnClick(this@BottomDialog)
            }

        })
    }

    /**
     * 按钮点击监听
     */
    interface BtnClickCallback {
        /**
         * 点击确认按钮
         *
         * @param dialog
         */
        fun onConfirmBtnClick(dialog: Dialog)
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    /**
     * 设置确认按钮的文案
     */
    fun setAllowBtnText(text: String) {
        findViewById<Button>(R.id.btn_confirm2).text = text
    }

    /**
     * 设置提示内容文案
     */
    fun setMessageText(text: String) {
        findViewById<TextView>(R.id.message2).text = text
    }

    /**
     * 设置对话框是否可取消及确认按钮的背景
     *
     * @param cancelAble
     * @param dealBtn
     */
    fun setCancelAble(cancelAble: Boolean, dealBtn: Boolean = true) {
        setCancelable(cancelAble)
        // With dealBtn true, a cancelable dialog gets the right-half button background and a
        // non-cancelable one the full-width background. With dealBtn false, cancelAble is ignored
        // for styling: the button is made visible and always gets the right-half background.
        if (dealBtn) {
            findViewById<Button>(R.id.btn_confirm2).setBackgroundResource(
                if (cancelAble)
                    R.drawable.dialog_commen_right_btn_bg
                else
                    R.drawable.dialog_commen_whole_btn_bg
            )
        } else {
            findViewById<Button>(R.id.btn_confirm2).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_confirm2).setBackgroundResource(
                R.drawable.dialog_commen_right_btn_bg
            )
        }
    }
}
