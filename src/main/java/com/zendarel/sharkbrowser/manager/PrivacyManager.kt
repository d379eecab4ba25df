/*
 * Puts entry into the private space, or moving files into it, behind device authentication.
 * enterPrivacyMode and moveFileToPrivateSpace record the mode in isEnterPrivacy and then check the
 * keyguard. Without a secure lock screen, a tip dialog offers the system lock settings. With
 * usable fingerprints, a FingerVerifyDialog is shown and FingerprintManagerCompat.authenticate
 * runs with the shared callback. Otherwise a confirm-device-credential intent goes to the
 * listener. Results return through OnAuthentication along with the recorded mode, and mContext
 * must be an Activity for the dialogs and settings launches.
 */
package com.zendarel.sharkbrowser.manager

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.widget.FingerVerifyDialog
import java.util.Locale

/*
* 用于处理私密空间逻辑  负责密码验证  指纹验证 等
* */
class PrivacyManager(private val mContext: Context) {

    /**
     * Only the first listener is kept. setOnAuthenticationListener ignores later calls while this
     * is non-null.
     */
    private var onAuthentication: OnAuthentication? = null
    private var fingerDialog: FingerVerifyDialog? = null
    /**
     * Shared by authenticate and the callback. The dialog's cancel button cancels it to mark a
     * user cancel.
     */
    private var signal = CancellationSignal()

    //用于判断 进入私密空间还是 移动文件到私密空间
    private var isEnterPrivacy = true

    private val fingerManager = FingerprintManagerCompat.from(mContext) //指纹管理
    private var keyguardManager: KeyguardManager? = null

    init {
        keyguardManager = mContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    }

    /**
     * Only drops the dialog reference. It does not dismiss the dialog or cancel the signal.
     */
    fun destory() {
        fingerDialog = null
    }

    fun enterPrivacyMode() {
        enterPrivacyModeAuthen(true)
    }

    fun moveFileToPrivateSpace() {
        enterPrivacyModeAuthen(false)
    }

    fun setOnAuthenticationListener(onAuthentication: OnAuthentication) {
        if (this.onAuthentication == null) {
            this.onAuthentication = onAuthentication
        }
    }

    fun closeFingerDialog() {
        fingerDialog?.dismiss()
    }


    /**
     * Without the USE_FINGERPRINT permission this returns false. On M and above it also needs
     * detected hardware and at least one enrolled fingerprint. Below M, a granted permission is
     * enough to return true.
     */
    private fun isFingerAvailable(): Boolean {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!fingerManager.isHardwareDetected) {
                return false
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!fingerManager.hasEnrolledFingerprints()) {
                return false
            }
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerManager.hasEnrolledFingerprints()
        }
        else{
            true
        }
    }

    /**
     * 前往系统锁屏设置
     */
    private fun toSystemLockActivity() {
        // The brand picks the settings screen: a brand containing "xiaomi" opens
        // DevelopmentSettings, "lge" opens lockscreen.ChooseLockGeneric, and any other opens
        // ChooseLockGeneric. If the launch throws, SecuritySettings is tried, and an exception
        // from that reaches the caller.
        val brand = Build.BRAND //手机厂商
        val intent = Intent("/")
        try {
            when {
                brand.lowercase(Locale.getDefault()).contains("xiaomi") -> {
                    intent.component = ComponentName(
                        "com.android.settings",
                        "com.android.settings.DevelopmentSettings"
                    )
                    (mContext as Activity).startActivityForResult(
                        intent,
                        0
                    )
                }
                brand.lowercase(Locale.getDefault()).contains("lge") -> {
                    intent.component =
                        ComponentName(
                            "com.android.settings",
                            "com.android.settings.lockscreen.ChooseLockGeneric"
                        )
                    (mContext as Activity).startActivityForResult(
                        intent,
                        0
                    )
                }
                else -> {
                    // 其余机型打开通用的锁屏设置
                    intent.component =
                        ComponentName("com.android.settings", "com.android.settings.ChooseLockGeneric")
                    (mContext as Activity).startActivityForResult(
                        intent,
                        0
                    )
                }
            }
        } catch (e: java.lang.Exception) {
            // 打开失败时改为打开安全设置
            intent.component = ComponentName(
                "com.android.settings",
                "com.android.settings.SecuritySettings"
            )
            (mContext as Activity).startActivityForResult(
                intent,
                0
            )
        }
    }


    /**
     * 显示tip  需要先设置 系统锁
     */
    private fun showSetPwdTip() {
        val dialog = CommonDialog(mContext as Activity, true, "若使用私密空间，请先设置手机密码保护")
        dialog.setBtnClickCallback(object : CommonDialog.BtnClickCallback {
            override fun onCancelBtnClick(dialog: Dialog) {
                dialog.dismiss()
            }

            // If the brand-specific settings launch throws, the generic SECURITY_SETTINGS action
            // is used instead. The dialog is dismissed either way.
            override fun onConfirmBtnClick(dialog: Dialog) {
                try {
                    toSystemLockActivity()
                }catch (e: Exception){
                    val i = Intent("android.settings.SECURITY_SETTINGS")
                    mContext.startActivity(i)
                }
                dialog.dismiss()
            }
        })
        // Exceptions from show() are swallowed, so the tip may simply not appear.
        try {
            dialog.show()
        } catch (e: Exception) {

        }
        dialog.setConfirmBtnText("去设置")
    }


    private fun enterPrivacyModeAuthen(enter: Boolean) {

        // Set before any branch, so the callback and the credential intent's "enter" extra report
        // the mode of the latest request.
        isEnterPrivacy = enter
        val isSecure = keyguardManager?.isKeyguardSecure
        // A null keyguardManager throws here. An insecure device gets the tip and no
        // authentication.
        if (!isSecure!!) {
            showSetPwdTip()
            return
        }

        if (isFingerAvailable()) {
            // The dialog is reused across requests, and its cancel callback is registered again
            // each time. Cancelling the signal first makes the callback ignore the error that
            // follows a cancel.
            if (fingerDialog == null)
                fingerDialog = FingerVerifyDialog(mContext as Activity)
            fingerDialog?.setBtnClickCallback(object : FingerVerifyDialog.BtnClickCallback {
                override fun onCancelBtnClick(dialog: Dialog) {
                    signal.cancel()

                    closeFingerDialog()

                    if (fingerDialog != null) {
                        fingerDialog = null
                    }
                }
            })
            // If the activity is finishing, the dialog is dropped and fingerprint authentication
            // never starts.
            if ((mContext as Activity).isFinishing) {
                fingerDialog = null
                return
            }
            fingerDialog?.show()
            // A cancelled signal stays cancelled. Without a fresh one, the callback's isCanceled
            // check would suppress every error of this new attempt.
            if (signal.isCanceled) {
                signal = CancellationSignal()
            }
            fingerManager.authenticate(
                null,
                0,
                signal,
                callback,
                null
            ) // 开始指纹识别，触摸指纹传感器就会触发
        } else {
            // Below Lollipop this branch does nothing. A null intent also means the listener is
            // not called. The "enter" extra carries the mode to whoever handles the credential
            // result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val intent =
                    keyguardManager!!.createConfirmDeviceCredentialIntent(null, null)

                if (intent != null) {
                    intent.putExtra("enter", enter)
                    // The listener is dereferenced with !!, so it must be set before this path
                    // runs.
                    onAuthentication!!.onCredentialRequired(intent)
                }
            }
        }
    }

    internal var callback: FingerprintManagerCompat.AuthenticationCallback =
        object : FingerprintManagerCompat.AuthenticationCallback() {
            // Any fingerprint error other than a user cancel falls back to the device credential
            // screen for the same mode.
            override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                // Errors after a cancel from the dialog's button are ignored, so cancelling does
                // not open the credential screen.
                if (signal.isCanceled) {
                    return
                }
                // Any other error is reported first, then a credential intent for the same mode is
                // requested, and the dialog is closed last.
                onAuthentication?.onError(errMsgId, errString)
                val intent =
                    keyguardManager!!.createConfirmDeviceCredentialIntent(null, null)
                intent?.putExtra("enter", isEnterPrivacy)
                onAuthentication?.onCredentialRequired(intent)
                closeFingerDialog()
            }

            override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
                onAuthentication?.onHelp(helpMsgId, helpString)
            }

            // Dismisses before reporting, so the listener sees the dialog gone together with the
            // mode that was requested.
            override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
                closeFingerDialog()
                onAuthentication?.onSucceeded(isEnterPrivacy, result)
            }

            // A finger that is read but not matched lands here. The dialog stays open, so the user
            // can try again.
            override fun onAuthenticationFailed() {
                onAuthentication?.onFailed()
            }
        }

    /**
     * Receives every outcome. onSucceeded's isPrivacy is true for entering the space and false for
     * moving files.
     */
    interface OnAuthentication {
        fun onFailed()

        fun onError(errorCode: Int, errString: CharSequence?)

        fun onCredentialRequired(intent: Intent)

        fun onSucceeded(isPrivacy: Boolean, result: FingerprintManagerCompat.AuthenticationResult?)

        fun onHelp(helpCode: Int, helpString: CharSequence?)
    }
}
