package com.zendarel.sharkbrowser.fragment

import android.view.View

/** "Forgot password": the system lock screen confirms the user, then a new password is set. */
class ForgotPasswordClickListener(private val fragment: PrivateSecurityVerification) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.verifHandle = PrivateSecurityVerification.VerifHandle.FORGET
        fragment.vertifySystemPassword()
    }
}
