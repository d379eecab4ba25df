/*
 * Full-screen dialog that cannot be cancelled by back or outside touch and shows a given agreement
 * text, closed only by its cancel button. The companion's openPrivacyPolicy opens the policy page
 * in H5Activity when the network is available, and otherwise shows a bottom toast. Instances share
 * the companion's agreementShown flag, which each dismissal resets.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.H5Activity
import com.calsavik.ext.ContextUtils

class UserAgreementTextDialog(context: Context, private val text: String) : Dialog(context, R.style.commonDialog) {
    companion object {
        private const val userAgent = "Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Mobile Safari/537.36"
        /**
         * Held in the companion, so it is one value shared by all instances for the life of the
         * process.
         */
        private var agreementShown = false

        fun openPrivacyPolicy(context: Context) {
            // The network is checked first, so the web page is only started when a connection is
            // available.
            if(ContextUtils.netAvailable(context)){
                val bundle = Bundle()
                // H5Activity reads the page address and title from the "url" and "title" extras.
                bundle.putString("url", "http://app.example/AppTime/SharkProtocol")
                bundle.putString("title", "隐私政策")
                context.startActivity(Intent(context, H5Activity::class.java).putExtras(bundle))
            }else{
                ContextUtils.toastOnBottom(context, "请检测网络")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_user_agreement_text)

        // The width and height are set to MATCH_PARENT after setContentView, so the dialog fills
        // the window.
        window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes?.height = ViewGroup.LayoutParams.MATCH_PARENT
        setCancelable(false)
        findViewById<TextView>(R.id.userAgreementText).text = text
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
        // Runs on every dismissal, whether it came from btn_cancel or from code calling dismiss().
        setOnDismissListener {
            agreementShown = false
        }
    }
}
