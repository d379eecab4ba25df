/*
 * Shows a web help page about writing ad filter rules in a WebView, and offers to translate it
 * once the page has mostly loaded. The back button removes the fragment. When load progress
 * reaches 79, the loading bar is hidden and a confirm dialog appears after one second. Confirming
 * injects the translation script and opens a loading dialog. The code then polls a page-side
 * progress function through evaluateJavascript, retrying with a growing delay, until it reports
 * true or false or the delay reaches 15000 ms. The translationTime field is the poll delay that
 * all these steps share.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.TextView

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.module.webwidget.JsInjectionManager
import com.zendarel.sharkbrowser.widget.CommonConfirmDialog
import com.calsavik.ext.logTagged
import kotlinx.android.synthetic.main.fragment_user_defined_ad_rules_help_web_page.*
import org.jetbrains.anko.find

class UserDefinedAdRulesHelpWebPage : BaseFragment() {

    override fun setLayoutId() = R.layout.fragment_user_defined_ad_rules_help_web_page

    override fun initFragment() {
        user_defined_ad_rules_web_back.setOnClickListener {
            removeFragmentFromActivity(this)
        }
        initWebview()
        // The settings and clients are set up first so they are in place before the load begins.
        adBlockPlusWebView.loadUrl("https://help.eyeo.com/adblockplus/how-to-write-filters")
    }

    /**
     * 显示翻译等待Dialog
     */
    private fun translateAndShowTranslationLoading(translateLanguage: String) {
        // The script is injected before the dialog exists; polling only starts after the dialog is
        // shown, further down.
        JsInjectionManager.webPageTranslation(adBlockPlusWebView, translateLanguage)
        // This throws if the fragment is no longer attached to a context.
        val context = context!!
        val dialog = Dialog(context, R.style.add2file)
        dialog.setContentView(R.layout.dialog_translation_loading)
        dialog.window?.attributes?.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        dialog.window?.attributes?.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        dialog.window?.attributes?.apply {
            gravity = Gravity.BOTTOM
        }
        dialog.find<ImageView>(R.id.translationLoadingClose).setOnClickListener {
            dialog.dismiss()
        }
        dialog.find<View>(R.id.translation_back_empty).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setCancelable(true)
        dialog.show()
        // Resetting the delay means each translation run starts polling at 200 ms, even if an
        // earlier run raised it.
        translationTime = 200L
        queryTranslationProgress(dialog)
    }

    private var translationTime = 200L
    private fun queryTranslationProgress(dialog: Dialog?) {
        // A null dialog ends polling at once.
        dialog?:return
        // The callback gets the JSON-encoded result, so a boolean arrives as the string "true" or
        // "false" and an undefined or null value arrives as "null".
        adBlockPlusWebView?.evaluateJavascript("window.\$ZJZYTRANSLATION.queryTranslationProgress()",
                TranslationCallback(dialog))
    }

    /**
     * init webView
     */
    private fun initWebview() {
        val settings: WebSettings = adBlockPlusWebView.settings
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        //自适应屏幕
        settings.useWideViewPort = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setGeolocationEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        settings.userAgentString = ""
        adBlockPlusWebView.webViewClient = PageViewClient()
        adBlockPlusWebView.webChromeClient = ProgressChromeClient()
    }

    /**
     * show language selection panel
     */
    private fun showLanguageSelectionPanel() {
        // Translation only starts when the callback receives true; the dialog cannot be dismissed
        // by cancelling.
        CommonConfirmDialog.create(context!!).setTitle("自动翻译").setMessage("将当前AdBlock Plus文档翻译成中文").setCancelAble(false).setCancelBtnText("暂不")
            .setConfirmBtnText("翻译").show {
            if (it) {
                translateAndShowTranslationLoading("简体")
            }
        }
        // This runs right after show returns, whichever button is pressed later.
        JsInjectionManager.googleTranslation(adBlockPlusWebView)
    }

    private inner class PageViewClient : WebViewClient() {

        /**
         * Returning false from both overloads lets the WebView load every navigation itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }

    }

    private inner class ProgressChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            logTagged("H5Activity", "newProgress:$newProgress")
            if (!isAdded) return
            // The branch runs only while the bar is visible. Because the bar is hidden here, later
            // progress calls skip it and do not show the panel again.
            if (newProgress >= 79) {
                if (web_loading_bar.visibility == View.VISIBLE) {
                    web_loading_bar.visibility = View.GONE
                    view?.postDelayed({
                        // isAdded is checked again because the fragment may be removed during the
                        // one-second wait.
                        if (isAdded) showLanguageSelectionPanel()
                    }, 1000)
                }
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    private inner class TranslationCallback(private val dialog: Dialog) : ValueCallback<String> {

        override fun onReceiveValue(result: String?) {
            // A null or JSON null result stops polling with no retry, and the dialog stays open.
            if (result == null || result == "null") return
            // Work is moved to the UI thread because it touches dialog views; if the activity is
            // gone, the result is dropped.
            activity?.runOnUiThread(ProgressCheckTask(result))
        }


        private inner class ProgressCheckTask(private val result: String) : Runnable {
            override fun run() {
                logTagged("queryTranslationProgress", "result:$result")
                when {
                    result == "false" -> {
                        dialog.find<TextView>(R.id.translationLoadingText).text = "翻译失败"
                        dialog.find<TextView>(R.id.translationLoadingText).visibility = View.VISIBLE
                    }
                    result == "true" -> {
                        dialog.find<TextView>(R.id.translationLoadingText).text = "网页已翻译"
                        dialog.find<TextView>(R.id.translationLoadingText).visibility = View.VISIBLE
                    }
                    // Any result other than true or false counts as still in progress.
                    translationTime < 15000 -> {
                        if (!isAdded) return
                        adBlockPlusWebView?.apply {
                            // The retry is posted with the current delay, and the delay is then
                            // raised by one: 200 ms, then 201 ms, and so on, for as long as it is
                            // below 15000.
                            RetryCheckRunnable().apply { postDelayed(this, translationTime++) }
                        }
                        // Returning here skips the dismiss scheduling, so the dialog stays open
                        // while polling continues.
                        return
                    }
                    else -> {
                        dialog.find<TextView>(R.id.translationLoadingText).text = "翻译失败"
                    }
                }
                // The final message stays visible for 1800 ms before the dialog closes.
                adBlockPlusWebView.postDelayed(DismissDialogRunnable(), 1800)
            }

            private inner class RetryCheckRunnable : Runnable {
                override fun run() {
                    // This stops the retry chain if the fragment was removed during the delay.
                    if (!isAdded) return
                    queryTranslationProgress(dialog)
                }
            }

            private inner class DismissDialogRunnable : Runnable {
                override fun run() {
                    //翻译结束
                    dialog.dismiss()
                }
            }
        }
    }
}
