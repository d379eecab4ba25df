package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.widget.Button
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.WebAccount
import com.zendarel.sharkbrowser.manager.SettingsManager

/**
 * Asks whether to save (or, when the site has one saved already, update) the account and
 * password just entered on a site; "save" stores them for that site.
 */
class WebAccountDialog(context: Activity) : Dialog(context, R.style.commonDialog) {

    private var host = ""
    private var account = WebAccount()

    init {
        setContentView(R.layout.dialog_web_account)
        window?.setWindowAnimations(R.style.dialogAnim)
        findViewById<Button>(R.id.webAccountCancel).setOnClickListener { dismiss() }
        findViewById<Button>(R.id.webAccountSave).setOnClickListener {
            SettingsManager.saveWebAccount(host, account)
            dismiss()
        }
    }

    fun showDialog(host: String, account: String, pwd: String, update: Boolean) {
        this.host = host
        this.account = WebAccount(account, pwd)
        findViewById<TextView>(R.id.webAccountMsg).text = context.getString(
            if (update) R.string.webAccountUpdate else R.string.webAccountSaveAsk, account, host)
        show()
    }
}
