/*
 * Handles the 取消 button of the notification prompt: it turns the news-notify prompt setting off,
 * which stops later prompts, then closes the dialog.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.DialogInterface

import com.zendarel.sharkbrowser.manager.SettingsManager

/**
 * 开启通知提示框中“取消”按钮的监听
 */
internal object CancelClickListener:DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        SettingsManager.setNewsNotifyPrompt(false)
        dialog.dismiss()
    }
}
