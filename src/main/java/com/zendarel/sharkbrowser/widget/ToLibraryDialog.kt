/*
 * A centered guide dialog with a link to the library and a close icon. Touching outside does not
 * dismiss it. The link forwards to the optional callback. The close icon dismisses the dialog
 * itself and records in SettingsManager that the guide was closed. Both report an analytics click
 * event when a tracker is available.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.analytics.HitBuilders
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.manager.SettingsManager

class ToLibraryDialog(context: Activity) : Dialog(context, R.style.buttomDialog) {
    private var callback: BtnClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tolibrary)
        //设置窗口内进出动画
        window?.setWindowAnimations(R.style.dialogAnim)
        //设置dialog的位置居中
        window?.setGravity(Gravity.CENTER)
        // Only outside touches are ignored; back-key cancelling stays at the Dialog default.
        setCanceledOnTouchOutside(false)
        //允许按钮点击事件
        findViewById<TextView>(R.id.toLibrary).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog is not dismissed here, so the callback has to dismiss it if it should
                // close.
                callback?.onConfirmBtnClick(this@ToLibraryDialog)
                // If getTracker returns null, no event is sent; the event carries only a category.
                SharkApp.instance.getTracker()?.let { it.send(
                    HitBuilders.EventBuilder().setCategory("点击引导图前往按钮").build()) }
            }

        })
        findViewById<ImageView>(R.id.close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
                // Set only on the close path, not when the library link is tapped.
                SettingsManager.setLibraryGuideClosed(true)
                SharkApp.instance.getTracker()?.let { it.send(
                    HitBuilders.EventBuilder().setCategory("点击引导图关闭按钮").build()) }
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

}
