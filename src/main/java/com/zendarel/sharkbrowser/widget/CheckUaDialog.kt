package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingsManager

/**
 * Picks the mobile or the desktop browser identity. A pick that changes it reports
 * [BtnClickCallback.onCheckUaAddHeadClick] (the page moves to the host of the new mode); picking
 * the current one reports [BtnClickCallback.onCheckUaClick].
 */
class CheckUaDialog(context: Activity, private val cancelAble: Boolean = true) : Dialog(context, R.style.commonDialog) {

    private var callback: BtnClickCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_check_ua)
        window?.setWindowAnimations(R.style.dialogAnim)
        setCancelable(cancelAble)
        findViewById<TextView>(R.id.uaMobile).setOnClickListener { choose(false) }
        findViewById<TextView>(R.id.uaPc).setOnClickListener { choose(true) }
    }

    private fun choose(pc: Boolean) {
        val changed = SettingsManager.getBoolean("curuserAgentPC") != pc
        SettingsManager.put("curuserAgentPC", pc)
        dismiss()
        if (changed) callback?.onCheckUaAddHeadClick(this) else callback?.onCheckUaClick(this)
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    interface BtnClickCallback {
        fun onCheckUaClick(dialog: Dialog)

        fun onCheckUaAddHeadClick(dialog: Dialog)
    }
}
