/*
 * Shows a two-button dialog whose hint text is picked by receiverNum and passes both button taps
 * to a caller-supplied callback. Neither listener dismisses the dialog. The callback receives the
 * dialog so it can close it. Without setBtnClickCallback, taps do nothing and the dialog stays
 * open.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.zendarel.sharkbrowser.R

class AboutUsDialog(context: Activity, receiverNum: Int) : Dialog(context, R.style.commonDialog) {
    private var callback: BtnClickCallback?=null
    private val num: Int = receiverNum
    private val FROM_WX: Int = 1
    private val FROM_WEIBO: Int = 2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_about_us)
        val dialogWindow: Window? = window
        dialogWindow?.setWindowAnimations(R.style.dialogAnim)
        // Only 1 and 2 change the text, each to its own fixed string; any other value, such as 3,
        // keeps the layout's own hint.
        when (num) {
            FROM_WX -> {
                val hint = findViewById<TextView>(R.id.dialogAuText)
                hint.text =  "\u9ca8\u9c7c\u6d4f\u89c8\u5668\u60f3\u8981\u6253\u5f00\u5fae\u4fe1"
            }
            FROM_WEIBO -> {
                val hint = findViewById<TextView>(R.id.dialogAuText)
                hint.text =  "\u9ca8\u9c7c\u6d4f\u89c8\u5668\u60f3\u8981\u6253\u5f00\u5fae\u535a"
            }
        }

        findViewById<Button>(R.id.about_btn_cancel).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The tap is not handled here beyond forwarding, and a null callback drops it
                // silently.
                callback?.onCancelBtnClick(this@AboutUsDialog)
            }

        })
        findViewById<Button>(R.id.about_btn_confirm).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                callback?.onConfirmBtnClick(this@AboutUsDialog)
            }

        })

    }
    /**
     * Listeners read the field at click time, so the callback may be set before or after show.
     */
    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    interface BtnClickCallback {
        fun onCancelBtnClick(dialog: Dialog)
        fun onConfirmBtnClick(dialog: Dialog)
    }
}
