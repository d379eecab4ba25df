/*
 * Shows the signed-in user's avatar and nickname and handles the account actions on this screen.
 * The auto-sync switch starts from SettingsManager.getAutoSync() and writes every change back
 * through setAutoSync. Exiting login needs confirmation in a dialog, and confirming clears the QQ
 * and WeChat authorizations and userData. Account cancellation opens an agreement fragment, and
 * the privacy policy is delegated to UserAgreementTextDialog.
 */
package com.zendarel.sharkbrowser.activity

import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.dialog.UserAgreementTextDialog
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.loadImage
import com.zendarel.sharkbrowser.fragment.LogOutAccountWitthAgreementFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.CommonDialog
import kotlinx.android.synthetic.main.activity_user_info.*

class UserInfoActivity : BaseActivity() {
    // Built on the first exit tap and then reused, so later taps show the same dialog instance.
    private var cd: CommonDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        // When userData is null, the avatar and nickname keep whatever the layout defines.
        SettingsManager.userData?.let { userData ->
            headerIcon.loadImage(url = userData.iconUrl, showCircle = true)
            nickName.text = userData.nickName
        }
        aotuSync.isChecked = SettingsManager.getAutoSync()
        aotuSync.setOnCheckedChangeListener { button, isChecked ->
            SettingsManager.setAutoSync(isChecked)
        }

        exitAccount.setOnClickListener {
            if (cd == null) {
                cd = CommonDialog(this, true, resources.getString(R.string.exitLoginPrompt))
            }
            // The callback is replaced on every tap, so the object set by the latest tap handles
            // the buttons.
            cd!!.setBtnClickCallback(object : CommonDialog.BtnClickCallback {
                override fun onCancelBtnClick(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirmBtnClick(dialog: Dialog) {
                    // Both deleteOauth calls pass a null listener, so their results are never
                    // observed, and userData is cleared right away without waiting for them.
                    UMShareAPI.get(this@UserInfoActivity).deleteOauth(this@UserInfoActivity, SHARE_MEDIA.QQ, null)
                    UMShareAPI.get(this@UserInfoActivity).deleteOauth(this@UserInfoActivity, SHARE_MEDIA.WEIXIN, null)
                    SettingsManager.userData = null
                    dialog.dismiss()
                    finish()
                }
            })
            cd!!.show()
            cd!!.setConfirmBtnText(resources.getString(R.string.exitLogin))
        }
        // Cancelling the account goes through the agreement screen, then its confirmation.
        logOutAccount.setOnClickListener {
            addFragment(android.R.id.content, LogOutAccountWitthAgreementFragment())
        }
        privacyPolicyLogin.setOnClickListener {
            UserAgreementTextDialog.openPrivacyPolicy(this@UserInfoActivity)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item!! throws if the framework passes a null item.
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Home still reaches super after finish(), so a parent handler can also react to it.
        return super.onOptionsItemSelected(item)
    }
}
