/*
 * Gates app start behind a new-user agreement and a permission check, then hands control back to
 * the host. On first run, onCreate shows the agreement dialog and only checks permissions after
 * the user confirms; otherwise it checks at once. Once permissions are granted, it loads
 * configuration on a background thread and calls toMain. toMain either starts the one-time guide
 * animation, whose finish listener calls toMain again, or runs finishCallback and pops its own
 * back-stack entry. Separately, a stored crash message is reported in the background.
 */
package com.zendarel.sharkbrowser.activity

import android.Manifest
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.umeng.analytics.MobclickAgent
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.dialog.NewUserAgreementDialog
import com.zendarel.sharkbrowser.ext.checkPermissions
import com.zendarel.sharkbrowser.manager.AdBlockManager
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.presenter.ConfigPresenter
import com.zendarel.sharkbrowser.widget.FirstIntallDialog
import kotlinx.android.synthetic.main.activity_splash.*
import org.jetbrains.anko.doAsync
import com.calsavik.base.download.CommonObserver
import com.calsavik.base.util.GsonHolder
import com.zendarel.sharkbrowser.api.SharkApiImpl
import com.zendarel.sharkbrowser.data.BugData
import com.zendarel.sharkbrowser.dialog.ExceptionDialog

// A splash the system recreates gets the empty callback; the host's onCreate adds one with its own.
class SplashFragment(private val finishCallback: () -> Unit = {}) : Fragment() {

    // Set only in onCreateView when the guide setting is still true. While it is true, toMain
    // plays the animation instead of leaving the splash.
    private var mShowGudieAnimation = false
    private var mUserAgreement: NewUserAgreementDialog? = null
    // Makes sure finishCallback and the back-stack pop run at most once, even if toMain is reached
    // from several paths.
    private var mIsToMaining = false
    // onRequestPermissionsResult matches this code to run initParams.
    private val REQ_FILE_ACCESS: Int = 4097

    private var mFilePermissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    )

    // Runs on a background thread. A non-empty stored message goes to analytics. It is then parsed
    // as BugData JSON, sent as a log report with no-op callbacks, and shown in an ExceptionDialog.
    private fun bugFly() {
        // Captured before the async block, so the dialog uses the activity from when bugFly was
        // called. If that is null, no dialog is shown.
        val act = activity
        doAsync {
            val m = SettingsManager.bugMessage
            if (m.isNotEmpty()) {
                MobclickAgent.reportError(activity, m)
                // The report goes to the log server too, and the user may copy it.
                GsonHolder.gson?.fromJson(m, BugData::class.java)?.let { bug ->
                    SharkApiImpl().requestLogReport("android", bug.packageName, bug.appVersion, bug.androidVersion,
                        bug.deviceName, "error", "", bug.exceptionDetails, object : CommonObserver() {
                            override fun onSuccess(retString: String) {}
                            override fun onFailure(status: String, msg: String) {}
                        })
                    act?.runOnUiThread { if (!act.isFinishing) ExceptionDialog(act, bug.exceptionDetails).show() }
                }
                // Cleared even when parsing gives null, so a message is reported on one start
                // only.
                SettingsManager.bugMessage = ""
            }
        }
    }

    // Loads the presenter's data in sequence off the main thread. It then initialises ad blocking
    // with the application instance, which outlives this fragment.
    private fun initParams() {
        doAsync {
            with(ConfigPresenter()) {
                loadConfig()
                val settingsManager = SettingsManager
                setConfig(settingsManager.getUserConfig())
                loadSearchEngines()
                loadHomeBookmarks()
                loadQuickAccess()
                loadNovelRules()
                // 广告屏蔽
                AdBlockManager.loadAdBlockerAndInit(SharkApp.instance)
            }
        }
    }

    private fun toMain() {
        if (mShowGudieAnimation) {
            mGuideAnimation.startGuideAnimation()
            mShowGudieAnimation = false
            // Persisting false means later starts skip inflating the guide layout in onCreateView.
            SettingsManager
                    .put("key_splash_animation_guide", false)
            // Leaves the splash in place; the animation's finish listener calls toMain again, and
            // that call goes on past this branch.
            return
        }

        if (mIsToMaining) {
            return
        }
        mIsToMaining = true
        finishCallback()
        // Popping the splash's own back-stack entry (not only removing the fragment) lets the
        // first back press after start reach the browser.
        parentFragmentManager.popBackStack(SplashFragment::class.java.simpleName, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to false, so a fresh install shows the agreement, and permissions are only
        // requested from its confirm button.
        if (!SettingsManager.getBoolean("key_privacypolicy",false)) {
            mUserAgreement = NewUserAgreementDialog(activity!!)
            mUserAgreement?.setBtnClickCallback(object : NewUserAgreementDialog.BtnClickCallback {
                override fun onDisagree() {
                    // Disagreeing closes the whole host activity, not just the splash.
                    activity?.finish()
                }

                override fun onConfirmBtnClick(dialog: Dialog) {
                    checkAndReqPermission(mFilePermissions)
                    mUserAgreement?.dismiss()
                }

                override fun onDismiss() {
                    mUserAgreement?.dismiss()
                }
            })
            mUserAgreement?.show()
        }else{
            checkAndReqPermission(mFilePermissions)
        }
        // Called on both branches, before the user answers any dialog.
        bugFly()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (SettingsManager
                        .getBoolean("key_splash_animation_guide", true)) {
            mShowGudieAnimation = true
            inflater.inflate(R.layout.activity_splash, container, false)
        } else {
            // With no layout id given to Fragment(), this gives no view, so nothing is drawn when
            // the guide is already seen.
            super.onCreateView(inflater, container, savedInstanceState)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (mShowGudieAnimation) {
            // mGuideAnimation comes from the activity_splash layout, so it is only touched when
            // that layout was inflated.
            mGuideAnimation.setOnAnimaFinishListener {
                toMain()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses a still-showing agreement dialog so it does not outlive the fragment.
        if (mUserAgreement != null && mUserAgreement!!.isShowing) {
            mUserAgreement?.dismiss()
            mUserAgreement = null
        }
    }

    private fun checkAndReqPermission(permissions:Array<String>){
        // If granted, config loads and toMain runs straight away. Otherwise the user sees a prompt
        // before a second request.
        if (checkPermissions(this, permissions, REQ_FILE_ACCESS,false)) {
            initParams()
            toMain()
        } else {
            val string = resources.getString(R.string.needPermissionPrompt)
            showOptionDialog(string,false,object : FirstIntallDialog.BtnClickCallback {
                override fun onConfirmBtnClick(dialog: Dialog) {
                    // 再次请求授权
                    (activity as? BaseActivity)?.requestPermission(permissions) {
                        // initParams runs only on grant, but toMain runs either way, so the app
                        // still starts after a denial.
                        if (it) {
                            initParams()
                        }
                        toMain()
                    }
                    dialog.dismiss()
                }
            })
        }
    }

    private fun showOptionDialog(msgText:String, cancelable: Boolean = false ,btnClickCallback: FirstIntallDialog.BtnClickCallback ){
        var dialog = FirstIntallDialog(activity!!,cancelable,msgText)
        dialog.show()
        // The callback is attached after show(); the dialog is not cancelable unless the caller
        // passes true.
        dialog.setBtnClickCallback(btnClickCallback)
    }

    // 动态权限回调
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any result for this request code runs initParams, whatever grantResults holds.
        if (REQ_FILE_ACCESS == requestCode) {
            initParams()
        }
    }

}
