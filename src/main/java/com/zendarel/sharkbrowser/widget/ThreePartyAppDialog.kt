/*
 * Asks the user about opening another app, with confirm and cancel buttons, a remember checkbox,
 * and editable title, message and button texts. onCreate sets the layout, then applies the
 * constructor's cancel flag and message, then wires three click listeners that all forward to one
 * optional BtnClickCallback. The cancel click passes the checkbox state. The checkbox click passes
 * that state plus the confirm button, so the callback can adjust it, for instance through
 * setBtnAllow. Every setter looks its view up again in the layout set in onCreate, so it must be
 * called after the dialog is created.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import com.zendarel.sharkbrowser.R

/**
 * 跳转其他应用提示对话框
 */
class ThreePartyAppDialog(context: Activity, private val cancelAble: Boolean = true, private val msgStr: String? = null) :
    Dialog(context, R.style.threePartyAppDialog) {
    /**
     * Read at click time by all three listeners; while null, clicks are ignored.
     */
    private var callback: BtnClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_threepartyapp)
        //设置窗口内进出动画
        window?.setWindowAnimations(R.style.dialogAnim)
        // Runs after setContentView because it shows or hides btn_cancel2 and restyles
        // btn_confirm2. With cancelAble false, cancel is hidden and confirm spans the row.
        setCancelAble(cancelAble)
        if (msgStr != null) {
            setMessageText(msgStr)
        }

        // These are looked up once and reused by the check listener. btnAllow is R.id.btn_confirm2,
        // the same view that setBtnAllow changes.
        val cbRemember: CheckBox = findViewById(R.id.cb_remember)
        val btnAllow: Button = findViewById(R.id.btn_confirm2)
        //允许按钮点击事件
        findViewById<Button>(R.id.btn_confirm2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback?.onConfirmBtnClick(this@ThreePartyAppDialog)
            }

        })
        //取消按钮点击事件
        findViewById<Button>(R.id.btn_cancel2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The checkbox is read when cancel is pressed, so this reflects any state set by
                // setRememberBtn or by the user. It is false if neither ever ticked it.
                callback?.onCancelBtnClick(
                    this@ThreePartyAppDialog,
                    findViewById<CheckBox>(R.id.cb_remember).isChecked
                )
            }

        })
        // check事件
        findViewById<CheckBox>(R.id.cb_remember).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // A CheckBox toggles itself before its click listener runs, so isChecked here is
                // already the new state.
                callback?.onCheckBtnClick(this@ThreePartyAppDialog,cbRemember.isChecked,btnAllow)
            }

        })
    }

    /**
     * 按钮点击监听
     */
    interface BtnClickCallback {
        /**
         * 点击取消按钮
         *
         * @param dialog
         * @param isChecked 是否记住接下来的操作
         */
        fun onCancelBtnClick(dialog: Dialog, isChecked: Boolean)

        /**
         * 点击确认按钮
         *
         * @param dialog
         */
        fun onConfirmBtnClick(dialog: Dialog)

        /**
         * The confirm button is passed so the callback can react to the checkbox, such as enabling
         * or disabling confirm.
         */
        fun onCheckBtnClick(dialog: Dialog, isChecked: Boolean, btnAllow: Button)
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    /**
     * Changing the state from code does not fire the click listener, so onCheckBtnClick is not
     * called.
     */
    fun setRememberBtn(isChecked: Boolean) {
        findViewById<CheckBox>(R.id.cb_remember).isChecked = isChecked
    }

    fun setBtnAllow(isClickable: Boolean) {
        // When not clickable, taps on confirm no longer reach the onConfirmBtnClick listener.
        findViewById<Button>(R.id.btn_confirm2).setClickable(isClickable)
        findViewById<Button>(R.id.btn_confirm2).setTextColor(
            context.resources.getColor(R.color.mainColor))
    }

    /**
     * 设置标题文案
     */
    fun setTitleText(text: String) {
        findViewById<TextView>(R.id.title2).text = text
    }

    /**
     * 设置确认按钮的文案
     */
    fun setConfirmBtnText(text: String) {
        findViewById<Button>(R.id.btn_confirm2).text = text
    }

    /**
     * 设置取消按钮的文案
     */
    fun setCancelBtnText(text: String) {
        findViewById<Button>(R.id.btn_cancel2).text = text
    }

    /**
     * 设置提示内容文案
     */
    fun setMessageText(text: String) {
        findViewById<TextView>(R.id.message2).text = text
    }

    /**
     * 设置对话框取消按钮是否显示
     *
     * @param cancelAble
     * @param dealBtn
     */
    fun setCancelAble(cancelAble: Boolean, dealBtn: Boolean = true) {
        setCancelable(cancelAble)
        // With dealBtn true, cancelAble false hides cancel (GONE) and gives confirm the full-width
        // background, while true shows cancel and gives confirm the right half. With dealBtn
        // false, both buttons are shown with left and right backgrounds whatever cancelAble is.
        // cancelAble then only controls back-key cancelling through setCancelable.
        if (dealBtn) {
            findViewById<Button>(R.id.btn_cancel2).visibility =
                if (cancelAble) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.btn_confirm2).setBackgroundResource(
                if (cancelAble)
                    R.drawable.dialog_commen_right_btn_bg
                else
                    R.drawable.dialog_commen_whole_btn_bg
            )
        } else {
            findViewById<Button>(R.id.btn_cancel2).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_confirm2).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_confirm2).setBackgroundResource(
                    R.drawable.dialog_commen_right_btn_bg
            )
            findViewById<Button>(R.id.btn_cancel2).setBackgroundResource(
                R.drawable.dialog_commen_left_btn_bg
            )
        }
    }
}
