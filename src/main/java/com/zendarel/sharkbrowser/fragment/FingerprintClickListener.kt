package com.zendarel.sharkbrowser.fragment

import android.view.View

/** The fingerprint button: runs the fingerprint check again. */
class FingerprintClickListener(private val fragment: PrivateSecurityVerification) : View.OnClickListener {
    override fun onClick(v: View?) {
        FingerprintVerifyRunnable(fragment).run()
    }
}
