/*
 * Non-cancelable dialog that shows the user agreement text with a tappable link and reports the
 * user's choice through BtnClickCallback. Every button path reaches the callback only if
 * setBtnClickCallback was called first. Agreeing also stores key_privacypolicy as true in
 * SettingsManager.
 */
package com.zendarel.sharkbrowser.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.manager.SettingsManager
import kotlinx.android.synthetic.main.dialog_user_agreement.*

class NewUserAgreementDialog(private val mContext: Activity) : Dialog(mContext, R.style.commonDialog) {
    private var callback: NewUserAgreementDialog.BtnClickCallback? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_user_agreement)
        window?.setWindowAnimations(R.style.searchEditAnim)
        setCancelable(false)
        // A transparent highlight stops the tapped link span from being tinted.
        tv_agreement.highlightColor = Color.TRANSPARENT
        tv_agreement.text = getUserAgrementSpan(context)
        // LinkMovementMethod delivers taps to the ClickableSpan; without it the link would not
        // respond.
        tv_agreement.movementMethod = LinkMovementMethod.getInstance()
        tvAgreement.setOnClickListener {
            callback?.onConfirmBtnClick(this)
            // The preference is written after the callback, so it is saved even when no callback
            // is set.
            SettingsManager.put("key_privacypolicy", true)
        }
        tvNotAgreement.setOnClickListener {
            callback?.onDisagree()
        }
        // Every dismissal, including one the callback triggers, is reported as onDismiss.
        setOnDismissListener {
            callback?.onDismiss()
        }
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    private fun getUserAgrementSpan(context: Context): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        val privacyStr = context.resources.getString(R.string.tv_agreement)
        builder.append(privacyStr)

        // Offsets 53 to 59 are fixed positions in the tv_agreement string. The string must be at
        // least 59 characters long or setSpan throws, and the clickable span below uses the same
        // range.
        builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.mainColor)), 53, 59, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        //点击事件1
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                UserAgreementTextDialog.openPrivacyPolicy(mContext)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(context, R.color.mainColor)    //设置颜色
                ds.isUnderlineText = true       //设置下划线
            }
        }, 53, 59, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        return builder
    }

    interface BtnClickCallback {
        //同意用户协议
        fun onConfirmBtnClick(dialog: Dialog)

        //不同意用户协议
        fun onDisagree()

        //用户协议弹窗被关闭
        fun onDismiss()
    }
}
