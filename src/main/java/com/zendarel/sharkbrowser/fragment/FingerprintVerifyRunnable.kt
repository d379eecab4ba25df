package com.zendarel.sharkbrowser.fragment

import android.content.Intent
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.zendarel.sharkbrowser.manager.PrivacyManager

/**
 * Starts the fingerprint check of the lock screen through PrivacyManager; a device without
 * fingerprint falls back to the system lock screen, whose answer comes to onActivityResult.
 */
class FingerprintVerifyRunnable(private val fragment: PrivateSecurityVerification) : Runnable {
    override fun run() {
        val manager = fragment.privacyManager ?: return
        manager.setOnAuthenticationListener(object : PrivacyManager.OnAuthentication {
            override fun onFailed() {}

            override fun onError(errorCode: Int, errString: CharSequence?) {}

            override fun onCredentialRequired(intent: Intent) {
                if (fragment.isAdded) {
                    fragment.startActivityForResult(intent, PrivateSecurityVerification.REQUEST_CODE_CREDENTIAL)
                }
            }

            override fun onSucceeded(isPrivacy: Boolean, result: FingerprintManagerCompat.AuthenticationResult?) {
                if (fragment.isAdded) fragment.verifyFingerPrintAndPassword(true)
            }

            override fun onHelp(helpCode: Int, helpString: CharSequence?) {}
        })
        manager.enterPrivacyMode()
    }
}
