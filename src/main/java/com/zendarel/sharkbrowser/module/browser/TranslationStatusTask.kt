/*
 * Interprets one translation-status result on the UI thread: "true" or "false" shows a done or
 * failed message in the dialog, any other value schedules a delayed retry through
 * TranslationRetryTask, and each finished case posts TranslationFloatTask after 1800 ms.
 */
package com.zendarel.sharkbrowser.module.browser

import android.view.View
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.calsavik.ext.logTagged

internal class TranslationStatusTask(val callback: TranslationResultCallback, private val result: String) : Runnable {
    override fun run() {
        logTagged("queryTranslationProgress", "result:$result")
        when (result) {
            "true" -> {
                callback.dialog.let {
                    it.findViewById<TextView>(R.id.translationLoadingText).text = "网页已翻译"
                    it.findViewById<TextView>(R.id.translationLoadingText).visibility = View.VISIBLE
                }
            }
            "false" -> {
                callback.dialog.let {
                    it.findViewById<TextView>(R.id.translationLoadingText).text = "翻译失败"
                    it.findViewById<TextView>(R.id.translationLoadingText).visibility = View.VISIBLE
                }
            }
            else -> {
                // Retries continue while menu.retryDelay stays below 15000 ms; for example, a
                // delay of 14999 still retries, while 15000 stops polling and shows the failure
                // text.
                if (callback.menu.retryDelay < 15 * 1000) {
                    // The post-increment waits the current retryDelay, so each later retry waits 1
                    // ms longer.
                    callback.webView.postDelayed(TranslationRetryTask(this), callback.menu.retryDelay++)
                    return
                } else {
                    callback.dialog.let {
                        it.findViewById<TextView>(R.id.translationLoadingText).text = "翻译失败"
                    }
                }
            }
        }
        // Reached after "true", "false" or giving up, but not after a scheduled retry, because
        // that branch returns first.
        callback.webView.postDelayed(TranslationFloatTask(this), 1800)
    }
}
