/*
 * A centered rename dialog that opens with the soft keyboard shown. It pre-fills the file name
 * taken from the given url, with its extension removed, and selects all of it so typing replaces
 * it. Confirm rejects an empty name and passes the text to the callback. Neither button dismisses
 * the dialog, so the callback must.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.getFileName

class ReNameDownloadDialog(context: Activity, canCancel: Boolean = true, url: String = "") : Dialog(context, R.style.buttomDialog) {
    private var callback: BtnClickCallback? = null
    private var canCancel: Boolean? = canCancel
    private var url: String? = url

    interface BtnClickCallback {
        //确定按钮点击
        fun onConfirmBtnClick(dialog: Dialog, name: String)
        //取消按钮点击
        fun onCancelBtnClick(dialog: Dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_download_rename)
        window?.setWindowAnimations(R.style.dialogAnim)
        window?.setGravity(Gravity.CENTER)
        // canCancel governs only touches outside the dialog. The back key can still cancel,
        // because setCancelable is left at its default.
        setCanceledOnTouchOutside(canCancel!!)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // With the default empty url the field starts blank and nothing is selected.
        if (!TextUtils.isEmpty(url)){
            // File name without its extension; falls back to the whole name when there is no "."
            val name = try {
                // The name is cut at the last dot, so "report.tar.gz" gives "report.tar". With no
                // dot, or only a leading dot, the whole name is kept.
                url?.getFileName()?.let { if (it.lastIndexOf(".") > 0) it.substring(0, it.lastIndexOf(".")) else it }
            }catch (e: Exception){
                // If trimming throws, the full file name is used instead.
                url?.getFileName()
            }
            findViewById<EditText>(R.id.reName).setText(name)
            findViewById<EditText>(R.id.reName).setSelection(0, name!!.length)
        }

        findViewById<TextView>(R.id.confirm).setOnClickListener {
            val name = findViewById<EditText>(R.id.reName).text
            // Only a zero-length name is rejected. A name of only spaces passes and is sent
            // unchanged.
            if (name.isEmpty()){
                Toast.makeText(context, "名称不能为空", Toast.LENGTH_SHORT).show()
            }else{
                callback?.onConfirmBtnClick(this, findViewById<EditText>(R.id.reName).text.toString())
            }
        }

        findViewById<TextView>(R.id.cancel).setOnClickListener {
            callback?.onCancelBtnClick(this)
        }
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }
}
