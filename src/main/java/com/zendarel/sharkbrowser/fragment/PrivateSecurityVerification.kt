/*
 * A full-screen, non-cancelable lock dialog that asks for a fingerprint, a four-digit keypad PIN
 * or the device's own credential, for three lock types (the LOCK_APP, LOCK_BOOKMARK and
 * LOCK_SEARCH constants). The companion entry points compare each lock type's last-success
 * timestamp in BrowserHelper's lock setting with the lock window. Inside that window they call the
 * caller's callback at once; otherwise they show one tracked dialog whose callback saves a new
 * timestamp on success. Inside the dialog, the VerifHandle mode decides what a full four-digit
 * entry does: check the stored PIN, or step through set/confirm or verify/new/confirm sequences
 * tracked by the title text. The callback's Boolean return decides whether the dialog dismisses.
 * After repeated wrong PINs the dialog hands over to the system credential screen, whose result
 * comes back in onActivityResult.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context.KEYGUARD_SERVICE
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.getColorRes
import com.zendarel.sharkbrowser.ext.getDrawableRes
import com.zendarel.sharkbrowser.ext.isSameContent
import com.zendarel.sharkbrowser.ext.showToast
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.manager.PrivacyManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.widget.customview.WeightFlowLayout

/**
 * A dialog the system recreates gets its mode back from the arguments and still asks to verify;
 * its callback, which cannot be kept, becomes one that only lets it close.
 */
class PrivateSecurityVerification(
    internal var verifHandle: VerifHandle = VerifHandle.FINGERPRINT,
    private val verificationCallback: (Boolean) -> Boolean = { true }
) : DialogFragment() {

    // Runs on every construction, including the default-argument one used on recreation, so
    // arguments always hold a mode name for the non-null read in onCreate.
    init {
        arguments = Bundle().apply { putString("verifHandle", verifHandle.name) }
    }

    companion object {

        const val LOCK_APP = 1
        const val LOCK_BOOKMARK = 2
        const val LOCK_SEARCH = 3

        /**
         * Written only by isLockExpired and read later by show2 and vertifyPassword, so callers
         * choose the lock type by calling isLockExpired first; until then it stays LOCK_APP.
         */
        private var currentLockType = 1

        /**
         * Most recently created dialog, used only to skip a second show while it is visible; it is
         * not cleared on dismiss.
         */
        private var instance: PrivateSecurityVerification? = null
        /**
         * Request code that onActivityResult matches to recognise the result of the system
         * credential screen started by vertifySystemPassword.
         */
        const val REQUEST_CODE_CREDENTIAL = 1011

        /**
         * The three fingerprint-capable modes go through the lock-window check. Every other mode
         * always shows the dialog with the caller's callback unchanged, so no timestamp is written
         * for them.
         */
        fun show2(
            supportFragmentManager: FragmentManager,
            verifHandle: VerifHandle = VerifHandle.FINGERPRINT,
            mCVerificationCallBack: (Boolean) -> Boolean
        ) {
            // A visible dialog is left alone and the new request is dropped without calling its
            // callback.
            if (instance != null && instance!!.isVisible) {
                return
            }
            if (verifHandle == VerifHandle.FINGERPRINT ||
                verifHandle == VerifHandle.APPVERIFY ||
                verifHandle == VerifHandle.VERIFYONE
            ) {
                // An unrecognised currentLockType counts as never unlocked: lastLockTime 0 makes
                // the elapsed time the full current epoch millis, so the dialog is shown.
                val manager = BrowserHelper.getLockSetting()
                val lastLockTime = when (currentLockType) {
                    LOCK_APP -> manager.lastAppLockTime
                    LOCK_BOOKMARK -> manager.lastBoomarkLockTime
                    LOCK_SEARCH -> manager.lastSearchLockTime
                    else -> 0L
                }
                //是否不在锁定时间里
                if (System.currentTimeMillis() - lastLockTime > manager.lockTime * 60 * 1000) {
                    // The timestamp is stamped when verification succeeds, not when the dialog
                    // opens. Example: lockTime 5 gives a 300000 ms window from that moment.
                    val lockType = currentLockType
                    // The wrapper returns the caller's result, so the caller still decides whether
                    // the dialog closes. The captured lockType keeps the stamp on the type in
                    // force at show time, even if isLockExpired changes currentLockType before the
                    // user finishes.
                    instance = PrivateSecurityVerification(
                        verifHandle
                    ) { success ->
                        if (success) {
                            val setting = BrowserHelper.getLockSetting()
                            when (lockType) {
                                LOCK_APP -> setting.lastAppLockTime = System.currentTimeMillis()
                                LOCK_BOOKMARK -> setting.lastBoomarkLockTime = System.currentTimeMillis()
                                LOCK_SEARCH -> setting.lastSearchLockTime = System.currentTimeMillis()
                            }
                            BrowserHelper.saveLockSetting(setting)
                        }
                        mCVerificationCallBack.invoke(success)
                    }
                    instance?.show(supportFragmentManager, Companion.toString())
                } else {
                    // Still inside the window: no dialog is created and the callback's Boolean
                    // return is ignored.
                    mCVerificationCallBack.invoke(true)
                }

            } else {
                instance = PrivateSecurityVerification(
                    verifHandle, mCVerificationCallBack
                )
                instance?.show(supportFragmentManager, Companion.toString())
            }


        }


        /**
         * Like show2, but it always reads and stamps the app-lock timestamp and always builds a
         * FINGERPRINT-mode dialog, whatever currentLockType holds.
         */
        fun showAppLock(
            supportFragmentManager: FragmentManager,
            verifHandle: VerifHandle = VerifHandle.FINGERPRINT,
            mCVerificationCallBack: (Boolean) -> Boolean
        ) {
            if (instance != null && instance!!.isVisible) {
                return
            }
            val manager = BrowserHelper.getLockSetting()
            if (System.currentTimeMillis() - manager.lastAppLockTime > manager.lockTime * 60 * 1000) {
                instance = PrivateSecurityVerification(
                    VerifHandle.FINGERPRINT
                ) { success ->
                    if (success) {
                        val setting = BrowserHelper.getLockSetting()
                        setting.lastAppLockTime = System.currentTimeMillis()
                        BrowserHelper.saveLockSetting(setting)
                    }
                    mCVerificationCallBack.invoke(success)
                }
                instance?.show(supportFragmentManager, Companion.toString())
            } else {
                mCVerificationCallBack.invoke(true)
            }

        }

        /**
         * Also records lockType for later show2 and vertifyPassword calls. Example: lockTime 2 and
         * a last success 150000 ms ago gives 150000 > 120000, so it returns true; at 100000 ms it
         * returns false.
         */
        fun isLockExpired(lockType: Int): Boolean {
            currentLockType = lockType
            val manager = BrowserHelper.getLockSetting()
            val lastLockTime = when (currentLockType) {
                LOCK_APP -> manager.lastAppLockTime
                LOCK_BOOKMARK -> manager.lastBoomarkLockTime
                LOCK_SEARCH -> manager.lastSearchLockTime
                else -> 0L
            }
            //是否不在锁定时间里
            return System.currentTimeMillis() - lastLockTime > manager.lockTime * 60 * 1000

        }

        /**
         * May return a dialog that has already been dismissed, because instance is never reset.
         */
        fun getInstance(): PrivateSecurityVerification? {
            return instance
        }
    }

    // secondTip doubles as the title text that SET and MODIFY compare against to track their step.
    // VERIFY and VERIFYONE share the same text, so either one's tip matches the first step.
    enum class VerifHandle(val secondTip: String) {
        FINGERPRINT(""),APPVERIFY("") ,VERIFYONE("输入密码"), VERIFY("输入密码"), SET("再次输入密码"), MODIFY("重设密码"), FORGET("")
    }


    // Shared by wrong-PIN checks and confirmation mismatches, and never reset inside this class.
    private var userPasswordErrorCount = 0
    // Digits typed so far, held at four or fewer by the keypad's guard.
    private val userInputPassword = mutableListOf<Int>()
    // The first of two entries, kept so setPassword can compare the confirmation against it.
    private var userLastInputPassword: MutableList<Int> = mutableListOf()
    // Null when the fragment has no activity the first time it is read, and it stays null
    // afterwards.
    internal val privacyManager: PrivacyManager? by lazy {
        activity?.let { PrivacyManager(it) }
    }
    // Built on the first tap of either switch button and reused after that.
    private val switchVerifyDialog: Dialog by lazy {
        SwitchVerifyDialogInitializer(this@PrivateSecurityVerification)
    }
    // Needs an attached context when first read, otherwise requireContext throws.
    private val keyguardManager: KeyguardManager by lazy {
        requireContext().getSystemService(KEYGUARD_SERVICE) as KeyguardManager
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the mode from arguments, overwriting the constructor value.
        verifHandle = VerifHandle.valueOf(requireArguments().getString("verifHandle")!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initEvent()
        val setting = BrowserHelper.getLockSetting()
        // Fingerprint is started only when the setting allows it and the mode is one of the three
        // fingerprint-capable ones; every other case shows the keypad.
        if (setting.fingerPrint &&
            (verifHandle == VerifHandle.FINGERPRINT || verifHandle == VerifHandle.APPVERIFY || verifHandle == VerifHandle.VERIFYONE)
        ) {
            // Posting defers the fingerprint prompt until the button's view has been attached and
            // laid out.
            requireView().findViewById<ImageView>(R.id.fingerprint_btn).post(
                FingerprintVerifyRunnable(this@PrivateSecurityVerification)
            )
        } else {
            // Without this, a keypad entry in FINGERPRINT mode would reach the branch that accepts
            // without checking any PIN; VERIFY makes it compare against the stored password.
            if (verifHandle == VerifHandle.FINGERPRINT) {
                verifHandle = VerifHandle.VERIFY
            }
            // The visibility check keeps a second pass from rebuilding the keypad, together with
            // the guard inside initPasswordInputView.
            if (requireView().findViewById<ConstraintLayout>(R.id.password_verification).visibility != View.VISIBLE) {
                initPasswordInputView()
                requireView().findViewById<ConstraintLayout>(R.id.password_verification).visibility = View.VISIBLE
            }
        }

        // Switching only makes sense when both methods are on, so the buttons appear only then.
        if (BrowserHelper.getLockSetting().fingerPrint && BrowserHelper.getLockSetting().passwordEnable) {
            requireView().findViewById<TextView>(R.id.switchVerification).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.switchFingerPrintVerification).visibility = View.VISIBLE
        }
        // In APPVERIFY mode both close buttons are hidden, so the user can only get past by
        // verifying or by the forgot-password flow.
        if (verifHandle == VerifHandle.APPVERIFY) {
            requireView().findViewById<TextView>(R.id.securityVerificationCose).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.securityVerificationCose2).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.forgotPassword).visibility = View.VISIBLE
        }
        if (verifHandle == VerifHandle.VERIFYONE || verifHandle == VerifHandle.VERIFY || verifHandle == VerifHandle.MODIFY) {
            requireView().findViewById<TextView>(R.id.forgotPassword).visibility = View.VISIBLE
        }
    }

    private fun isSupportFingerPrint(): Boolean {
        return context?.let {
            BiometricManager.from(it).canAuthenticate(Authenticators.BIOMETRIC_STRONG)
        } == BiometricManager.BIOMETRIC_SUCCESS
    }

    // One Animation object drives both views, so the title and the dot row shake together for 600
    // ms.
    private fun passwordErrorAnima() {
        val animation = AnimationUtils.loadAnimation(
            context,
            R.anim.shake
        )
        animation.duration = 600
        requireView().findViewById<TextView>(R.id.passwordVerifyTitle).startAnimation(animation)
        requireView().findViewById<ConstraintLayout>(R.id.password_input_show).startAnimation(animation)
    }

    /**
     * 获取锁屏界面方式
     */
    internal fun vertifySystemPassword() {
        // The result comes back to onActivityResult under REQUEST_CODE_CREDENTIAL; below Lollipop
        // nothing is launched and the dialog stays as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val intent = keyguardManager.createConfirmDeviceCredentialIntent("密码验证", null)
            activity?.startActivityFromFragment(
                this@PrivateSecurityVerification, intent,
                REQUEST_CODE_CREDENTIAL
            )
        }
    }


    // Both close buttons share one action, and so do both switch buttons.
    private fun initEvent() {
        requireView().findViewById<ImageView>(R.id.fingerprint_btn).setOnClickListener(FingerprintClickListener(this))

        requireView().findViewById<TextView>(R.id.securityVerificationCose).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.securityVerificationCose2).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.switchVerification).setOnClickListener {
            switchVerifyDialog.show()
        }

        requireView().findViewById<TextView>(R.id.switchFingerPrintVerification).setOnClickListener {
            switchVerifyDialog.show()
        }

        requireView().findViewById<TextView>(R.id.forgotPassword).setOnClickListener(ForgotPasswordClickListener(this))

    }

    internal fun initPasswordInputView() {
        // A populated keypad is left as is, so repeated calls never add duplicate keys.
        if (requireView().findViewById<WeightFlowLayout>(R.id.password_nums).childCount > 0) {
            return
        }
        // The cells are added in this order: 1 to 9, a blank 69dp spacer, 0, then backspace,
        // giving twelve cells in total.
        for (i in 1..9) {
            val numberItemView = createPasswordNumItem(i)
            requireView().findViewById<WeightFlowLayout>(R.id.password_nums).addView(numberItemView)
        }
        val empty = View(context)
        requireView().findViewById<WeightFlowLayout>(R.id.password_nums)
            .addView(empty, ViewGroup.MarginLayoutParams(dpToPx(69f), dpToPx(69f)))
        val zoreItemView = createPasswordNumItem(0)
        requireView().findViewById<WeightFlowLayout>(R.id.password_nums).addView(zoreItemView)
        val backView = createBackSpaceKey()
        requireView().findViewById<WeightFlowLayout>(R.id.password_nums).addView(backView)
    }

    // Each digit key flashes its selected state for 80 ms and appends its digit to the shared
    // input list.
    private fun createPasswordNumItem(i: Int): TextView {
        return TextView(context).apply {
            text = i.toString()
            setTypeface(null, Typeface.BOLD)
            setTextColor(requireContext().getColorRes(R.color.textcolor_black_white))
            gravity = Gravity.CENTER
            textSize = 20f
            background =
                requireContext().getDrawableRes(R.drawable.bg_rectangular_stroke_whilte_blue_radius_999)
            val param = ViewGroup.MarginLayoutParams(dpToPx(69f), dpToPx(69f))
            param.topMargin = dpToPx(22f)
            layoutParams = param
            setOnClickListener {
                isSelected = true
                postDelayed({ isSelected = false }, 80)
                // Taps after the fourth digit, including those in the 100 ms before verification
                // runs, are ignored.
                if (userInputPassword.size >= 4) {
                    return@setOnClickListener
                }
                userInputPassword.add(i)
                setPasswordInputShow(userInputPassword.size)
                if (userInputPassword.size == 4) {
                    // The short delay lets the fourth dot draw before verification resets the
                    // dots.
                    postDelayed({ verifyFingerPrintAndPassword() }, 100)
                }
            }
        }
    }

    // Removes the most recent digit; on empty input it does nothing.
    private fun createBackSpaceKey(): View {
        return ImageView(context).apply {
            adjustViewBounds = true
            setImageDrawable(requireContext().getDrawableRes(R.drawable.icon_unlock_delete))
            val param = ViewGroup.MarginLayoutParams(dpToPx(69f), dpToPx(69f))
            param.topMargin = dpToPx(22f)
            setPadding(dpToPx(20f), dpToPx(20f), dpToPx(20f), dpToPx(20f))
            layoutParams = param
            setOnClickListener {
                if (userInputPassword.isEmpty()) {
                    return@setOnClickListener
                }
                userInputPassword.removeLast()
                setPasswordInputShow(userInputPassword.size)
            }
        }
    }

    /**
     * 设置输入栏colors
     */
    private fun setPasswordInputShow(size: Int) {
        // Marks the first size dots as selected and clears the rest. Example: size 2 selects
        // children 0 and 1 and clears the others.
        for (i in 0 until requireView().findViewById<ConstraintLayout>(R.id.password_input_show).childCount) {
            requireView().findViewById<ConstraintLayout>(R.id.password_input_show).getChildAt(i).isSelected =
                i < size
        }
    }
    // fingerVerifySuccess defaults to false, which is what the keypad path passes, so keypad
    // entries are always checked against the stored password in the modes that check it.
    internal fun verifyFingerPrintAndPassword(fingerVerifySuccess: Boolean = false) {
        // The dots are cleared before branching; each branch decides whether the typed digits are
        // cleared as well.
        setPasswordInputShow(0)
        when (verifHandle) {
            VerifHandle.FINGERPRINT -> {
                // Accepts without checking any PIN, which is why onViewCreated moves keypad use
                // out of this mode.
                if (verificationCallback.invoke(true)) {
                    dismiss()
                }
            }
            VerifHandle.VERIFY,VerifHandle.VERIFYONE,VerifHandle.APPVERIFY -> {
                // The callback runs only once verification has passed. If vertifyPassword fails,
                // it has already handled the error itself.
                if ((fingerVerifySuccess || vertifyPassword()) && verificationCallback.invoke(true)) {
                    dismiss()
                }
            }
            VerifHandle.SET -> {
                // The first entry is recognised by the title still showing VERIFY's tip: it is
                // stored, and the title switches to SET's tip. Any later entry goes to setPassword
                // for comparison.
                if (requireView().findViewById<TextView>(R.id.passwordVerifyTitle).text == VerifHandle.VERIFY.secondTip) {
                    requireView().findViewById<TextView>(R.id.passwordVerifyTitle).text =
                        verifHandle.secondTip
                    userLastInputPassword.clear()
                    userLastInputPassword.addAll(userInputPassword)
                    userInputPassword.clear()
                } else {
                    setPassword()
                }
            }
            VerifHandle.MODIFY -> {
                val secondText = requireView().findViewById<TextView>(R.id.passwordVerifyTitle).text
                // Three steps keyed on the title: VERIFY's tip checks the old PIN, MODIFY's tip
                // stores the new PIN, and anything else confirms it through setPassword.
                if (secondText == VerifHandle.VERIFY.secondTip) {
                    if (fingerVerifySuccess || vertifyPassword()) {
                        requireView().findViewById<TextView>(R.id.forgotPassword).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.passwordVerifyTitle).text =
                            verifHandle.secondTip
                        userInputPassword.clear()
                    }
                } else if (secondText == verifHandle.secondTip) {
                    // The new PIN is stored, and the title moves to SET's tip so the next entry is
                    // taken as the confirmation.
                    userLastInputPassword.clear()
                    userLastInputPassword.addAll(userInputPassword)
                    userInputPassword.clear()
                    requireView().findViewById<TextView>(R.id.passwordVerifyTitle).text =
                        VerifHandle.SET.secondTip
                } else {
                    // The confirmation step: setPassword compares this entry with the stored new
                    // PIN.
                    setPassword()
                }
            }
            // Digits typed in FORGET mode are not acted on; this mode moves forward only through
            // onActivityResult.
            VerifHandle.FORGET -> {
            }
        }

    }

    // isSameContent decides the match between the two entries; on a match, the PIN is saved and
    // the callback decides whether to dismiss.
    private fun setPassword() {
        if (userInputPassword.isSameContent(userLastInputPassword)) {
            BrowserHelper.getLockSetting().run {
                // Stored as the list's string form, for example [1, 2, 3, 4] becomes "[1, 2, 3,
                // 4]", which is the form vertifyPassword compares against.
                password = userInputPassword.toString()
                BrowserHelper.saveLockSetting(this)
            }
            activity?.showToast("密码设置成功")
            val dismiss = verificationCallback.invoke(true)
            if (dismiss) {
                dismiss()
            }
        } else {
            // The check comes before the increment, so mismatches one to five each get a retry and
            // the sixth ends with callback(false). Wrong-PIN attempts counted in vertifyPassword
            // also count toward this limit.
            if (userPasswordErrorCount >= 5) {
                activity?.showToast("自制密码解锁开启失败")
                val dismiss = verificationCallback.invoke(false)
                if (dismiss) {
                    dismiss()
                }
                return
            }
            requireView().findViewById<TextView>(R.id.passwordVerifyTitle).text = "请输入相同的密码"
            // Only the confirmation is cleared; userLastInputPassword keeps the first entry, so
            // the next try is compared against the same PIN.
            userInputPassword.clear()

            userPasswordErrorCount++
            passwordErrorAnima()
        }
    }

    // On a match it returns true without clearing the input; clearing on that path is left to the
    // caller's branch.
    private fun vertifyPassword(): Boolean {
        // Both sides use the list's string form, so a stored value in any other format never
        // matches.
        if (userInputPassword.toString() == BrowserHelper.getLockSetting().password) {
            return true
        }
        // VERIFYONE allows a single attempt: a wrong PIN at once reports failure, with no retry or
        // error count.
        if (verifHandle == VerifHandle.VERIFYONE) {
            val dismiss = verificationCallback.invoke(false)
            if (dismiss) {
                // Zeroing the bookmark or search timestamp makes the next isLockExpired call for
                // that type return true. The app timestamp is left untouched.
                BrowserHelper.getLockSetting().run {
                    when (currentLockType) {
                        LOCK_BOOKMARK -> lastBoomarkLockTime = 0L
                        LOCK_SEARCH -> lastSearchLockTime = 0L
                    }
                    BrowserHelper.saveLockSetting(this)
                }
                dismiss()
            }
            return false
        }
        // Once five wrong attempts are counted, the count stops growing, so this and every later
        // wrong entry go to the system credential screen.
        if (userPasswordErrorCount >= 5) {
            userInputPassword.clear()
            vertifySystemPassword()
            return false
        }
        userInputPassword.clear()

        activity?.showToast("密码错误，请重新输入")
        userPasswordErrorCount++
        passwordErrorAnima()
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a dialog window no view is created.
        val window = dialog?.window ?: return null
        window.setBackgroundDrawableResource(android.R.color.transparent)
        setStyle(R.style.add2file, 0)
        // Back presses and outside touches do not dismiss; only the code paths that call dismiss
        // close it.
        setCancelable(false)
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.TRANSPARENT
        }
        val param = window.attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            param.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        param.width = WindowManager.LayoutParams.MATCH_PARENT
        param.height = WindowManager.LayoutParams.MATCH_PARENT
        return inflater.inflate(R.layout.fragment_private_security_verification, container)
    }

    // Repeats the full-screen size on the window once super.onStart has shown the dialog.
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    // Results with any other request code are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (REQUEST_CODE_CREDENTIAL == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                //验证成功
                if (verifHandle == VerifHandle.MODIFY) {
                    // A successful system credential stands in for the old PIN in MODIFY, so the
                    // flow jumps to entering the new PIN.
                    requireView().findViewById<TextView>(R.id.passwordVerifyTitle).text =
                        verifHandle.secondTip
                    userInputPassword.clear()
                } else if (verifHandle == VerifHandle.FORGET) {
                    // Forgot-password becomes a fresh SET flow, and the title is set to VERIFY's
                    // tip so the next entry counts as SET's first entry.
                    requireView().findViewById<TextView>(R.id.forgotPassword).visibility = View.GONE
                    verifHandle = VerifHandle.SET
                    requireView().findViewById<TextView>(R.id.passwordVerifyTitle).text =
                        VerifHandle.VERIFY.secondTip
                    userInputPassword.clear()
                } else {
                    // Any other mode counts as verified. The dialog dismisses whatever the
                    // callback returns, unlike the keypad paths.
                    verificationCallback.invoke(true)
                    dismiss()
                }
            } else {
                // On cancel or failure, FORGET falls back to VERIFY; other modes keep their
                // current state.
                if (verifHandle == VerifHandle.FORGET) {
                    verifHandle = VerifHandle.VERIFY
                }
            }
        }

    }

}
