/*
 * Startup screen that starts cloud sync with the stored sync key, uploads any saved error report,
 * and then waits on storage and phone-state permissions. Once they are granted, either right away
 * or through the system prompt, it sets up ad blocking, shows the guide once or finishes with
 * RESULT_OK, and copies download, cache and history files. If they are refused, a dialog either
 * asks again or opens the app's settings page. Returning from settings re-checks only the two
 * storage permissions. Analytics sessions follow onResume and onPause.
 */
package com.zendarel.sharkbrowser.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.umeng.analytics.MobclickAgent
import com.zalsara.presenter.AdblockPlusPresenter
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.presenter.CloudSyncPresenter
import com.zendarel.sharkbrowser.presenter.ConfigPresenter
import com.zendarel.sharkbrowser.ext.checkPermissions
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.manager.StorageManager
import com.zendarel.sharkbrowser.widget.FirstIntallDialog
import com.zendarel.sharkbrowser.widget.GuideDialog

class SplashActivity : BaseActivity() {


    private var adBlockerPlusPresenter: AdblockPlusPresenter? = null

    private var operationDialog: FirstIntallDialog? = null

    private var guideDialog: GuideDialog? = null

    /**
     * Request code passed to checkPermissions and matched in onRequestPermissionsResult.
     */
    private val requestFileAccess = 4097

    /**
     * Request code for the app settings screen. onActivityResult re-checks permissions on it
     * whatever resultCode comes back.
     */
    private val requestToSetting = 4098

    private val cloudSyncPresenter: CloudSyncPresenter  = CloudSyncPresenter()

    private val configPresenter: ConfigPresenter = ConfigPresenter()

    /**
     * READ_PHONE_STATE is only asked for in this first round. The re-check after settings asks for
     * the storage pair alone.
     */
    private var filePermissions: Array<String> = arrayOf(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The sync presenter gets its key between init and connect, so the connection uses the
        // stored key.
        cloudSyncPresenter.init()
        cloudSyncPresenter.setSyncKey(SettingsManager.getSyncKey());
        cloudSyncPresenter.connect()
        cloudSyncPresenter.start()
        checkAndReqPermission(filePermissions)
        bugFly()

    }

    private fun checkAndReqPermission(permissions: Array<String>) {
        // Granted path order: ad blocking first, then leaving the screen, then the file copy, all
        // on the main thread.
        if (checkPermissions(permissions, requestFileAccess, false)) {
            initAdblockPlus()
            toMain()
            migrateDownloadFiles()
        } else {
            val txt1 = resources.getString(R.string.needPermissionPrompt)
            val txt2 = resources.getString(R.string.nextStep)
            showOptionDialog(txt1, txt2, btnClickCallback = object : FirstIntallDialog.BtnClickCallback {
                override fun onConfirmBtnClick(dialog: Dialog) {
                    checkPermissions(permissions, requestFileAccess)
                    dialog.dismiss()
                }

            })
        }
    }

    private fun toMain() {
        // With the guide already seen, the activity finishes at once with an empty RESULT_OK
        // intent. The zero-delay post runs that after the current message.
        if (SettingsManager.isGuideShown()) {
            Handler().postDelayed({
                val intent = Intent()
                setResult(Activity.RESULT_OK, intent)
                finish()
            }, 0)
            return
        }
        if (guideDialog == null)
            guideDialog = GuideDialog(this)
        guideDialog?.show()
        guideDialog?.setBtnClickCallback(object : GuideDialog.GuideClickCallback {
            override fun onClickFinish(dialog: Dialog) {
                Handler().postDelayed({
                    val intent = Intent()
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }, 0)
            }

        })
        // The flag is set as soon as the guide opens, so a launch killed mid-guide skips it next
        // time.
        SettingsManager.setGuideShown(true)
    }

    /**
     * Empty override ignores Back, so the screen leaves only through the finish calls above.
     */
    override fun onBackPressed() {

    }

    private fun showOptionDialog(msgText: String, btnText: String, cancelable: Boolean = false, btnClickCallback: FirstIntallDialog.BtnClickCallback) {
        // The dialog is built only once, so later calls keep the first message and cancelable
        // value. Only the button text argument is ignored then, and the callback is replaced each
        // time.
        if (operationDialog == null) {
            operationDialog = FirstIntallDialog(this, cancelable, msgText)
        }
        operationDialog!!.show()
        operationDialog!!.setBtnClickCallback(btnClickCallback)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == requestFileAccess) {
            // An empty grantResults, as from a cancelled prompt, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                initAdblockPlus()
                toMain()
                migrateDownloadFiles()
            } else {
                // If rationale is false for every permission, for example after "don't ask again",
                // the button opens settings instead of asking again.
                val shouldShowTip = permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
                val txt1 = resources.getString(R.string.needPermissionPrompt)
                val txt2 = if (shouldShowTip) resources.getString(R.string.nextStep) else resources.getString(R.string.toSetting)
                showOptionDialog(txt1, txt2, btnClickCallback = object : FirstIntallDialog.BtnClickCallback {
                    override fun onConfirmBtnClick(dialog: Dialog) {
                        if (shouldShowTip) {
                            checkPermissions(filePermissions, requestFileAccess)
                        } else {
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.fromParts("package", packageName, null)
                            startActivityForResult(intent, requestToSetting)
                        }
                        dialog.dismiss()
                    }

                })

            }
        }
    }

    /**
     * 将保存的错误报告上传到友盟，然后清空
     */
    private fun bugFly() {
        // An empty string means there is no pending report. Clearing it after reporting sends each
        // report only once.
        val json = SettingsManager.bugMessage
        if (json.isNotEmpty()) {
            MobclickAgent.reportError(this, json)
            SettingsManager.bugMessage = ""
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestToSetting) {
            checkAndReqPermission(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }


    private fun initAdblockPlus() {
        adBlockerPlusPresenter = AdblockPlusPresenter(null)
        // On first use it subscribes to the fixed list. Later runs resubscribe only when ad
        // blocking is enabled.
        if (!SettingsManager.isAdblockSubscribed()) {
            adBlockerPlusPresenter!!.subscribe("https://easylist-downloads.adblockplus.org/easylistchina+easylist.txt")
        } else {
            if (SettingsManager.isAdBlockEnabled())
                adBlockerPlusPresenter!!.subscribe()
        }
    }

    /*
    * 先尝试复制，复制失败则标记为未迁移
    * */
    private fun migrateDownloadFiles() {
        if (!SettingsManager.isDownloadsMigrated()) {
            // Copies run in order. An exception in one skips the rest and marks migration as not
            // done.
            try {
                StorageManager.copyDownloadFiles()
                StorageManager.copyCacheFiles()
                StorageManager.copyHistoryFiles()
            } catch (e: Exception) {
                SettingsManager.setDownloadsMigrated(false)
                e.printStackTrace()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume so the analytics SDK can time this screen's session.
        MobclickAgent.onPause(this);
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this);
    }
}
