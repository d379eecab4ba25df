/*
 * Builds a dialog with a title, a message and confirm and cancel buttons from a layout, and
 * applies the constructor options in onCreate. The setters look views up by id each time, so they
 * only work after onCreate has set the content view. Button taps go to the registered
 * BtnClickCallback.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R

/**
 * 通用弹窗
 */
class CommonDialog(context: Activity,
                              private val cancelAble: Boolean = true, private val msgStr: String? = null, private val isShow: Int = View.VISIBLE)
    : Dialog(context, R.style.commonDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_common)
        window?.setWindowAnimations(R.style.dialogAnim)
        // With the default dealBtn of true, passing false for cancelAble here hides the cancel
        // button as well as blocking the back key.
        this.setCancelAble(cancelAble)
        msgStr?.let {
            this.setMessageText(it)
        }
        setTitleIsShow(this.isShow)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // The dialog does not dismiss itself here; the callback gets the dialog and must close
            // it. With no callback set, a tap does nothing.
            this.callback?.onConfirmBtnClick(this@CommonDialog)
        }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            this.callback?.onCancelBtnClick(this@CommonDialog)
        }
    }

    /**
     * This is read when a button is tapped, so setBtnClickCallback works before or after onCreate.
     */
    private var callback: BtnClickCallback? = null

    fun setBackground(drawableId: Int) {
        findViewById<LinearLayout>(R.id.commonDialog).background = context.resources.getDrawable(drawableId)
        // The title background is always set to the same top drawable, whatever drawableId is.
        findViewById<TextView>(R.id.title).background = context.resources.getDrawable(R.drawable.bg_common_dialog_top)
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    /**
     * 将确认按钮变成红色
     */
    fun setBtnTextColor() {
        findViewById<Button>(R.id.btn_confirm).setTextColor(Color.parseColor("#ff3129"))
    }

    /**
     * 设置弹窗可不可以点击返回键取消,两个按钮都设置
     */
    fun setCancelAble(cancelAble: Boolean, dealBtn: Boolean = true) {
        this.setCancelable(cancelAble)
        // For example, setCancelAble(false) blocks the back key and hides cancel, leaving only
        // confirm. setCancelAble(false, false) blocks the back key but shows both buttons.
        if (dealBtn) {
            if (!cancelAble) {
                findViewById<Button>(R.id.btn_cancel).visibility = View.GONE
            } else {
                findViewById<Button>(R.id.btn_cancel).visibility = View.VISIBLE
            }
            findViewById<Button>(R.id.btn_confirm).setBackgroundResource(R.color.dialogbg)
        } else {
            findViewById<Button>(R.id.btn_cancel).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_confirm).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_confirm).setBackgroundResource(R.color.dialogbg)
            findViewById<Button>(R.id.btn_cancel).setBackgroundResource(R.color.dialogbg)
        }
    }

    /**
     * 设置取消按钮的文本
     */
    fun setCancelBtnText(text: String) {
        findViewById<Button>(R.id.btn_cancel).text = text
    }

    /**
     * 设置确定按钮的文本
     */
    fun setConfirmBtnText(text: String) {
        findViewById<Button>(R.id.btn_confirm).text = text
    }

    /**
     * 设置消息显示的文本
     */
    fun setMessageText(text: String) {
        findViewById<TextView>(R.id.message).text = text
    }

    /**
     * 设置头部标题可不可显示
     */
    fun setTitleIsShow(isShow: Int) {
        // isShow is passed straight to View.visibility, so it should be VISIBLE, INVISIBLE or
        // GONE.
        findViewById<TextView>(R.id.title).visibility = isShow
    }

    fun setTitleText(text: String) {
        findViewById<TextView>(R.id.title).text = text
    }


    interface BtnClickCallback {

        fun onConfirmBtnClick(dialog: Dialog)

        fun onCancelBtnClick(dialog: Dialog)
    }
}
