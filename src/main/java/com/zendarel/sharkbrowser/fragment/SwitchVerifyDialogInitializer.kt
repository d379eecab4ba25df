/*
 * Both buttons act on the verification fragment passed in: positive prepares and reveals its
 * password pad, negative starts a new fingerprint check.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendarel.sharkbrowser.R

/** Lets the user switch between the password pad and the fingerprint check. */
class SwitchVerifyDialogInitializer(private val fragment: PrivateSecurityVerification) :
    AlertDialog(fragment.requireContext()) {
    /**
     * requireContext in the constructor throws unless the fragment is attached when the dialog is
     * built.
     */
    init {
        setButton(DialogInterface.BUTTON_POSITIVE, "密码验证") { _, _ ->
            fragment.initPasswordInputView()
            fragment.requireView().findViewById<ConstraintLayout>(R.id.password_verification).visibility = View.VISIBLE
        }
        setButton(DialogInterface.BUTTON_NEGATIVE, "指纹验证") { _, _ ->
            FingerprintVerifyRunnable(fragment).run()
        }
    }
}
