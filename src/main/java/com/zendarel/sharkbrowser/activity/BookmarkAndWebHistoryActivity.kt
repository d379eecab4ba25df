/*
 * Hosts a two-page pager with bookmarks at position 0 and history at position 1, plus a bottom
 * sync bar and a privacy-mode switch. onCreate wires the click listeners and builds the pager. It
 * also logs into JMessageClient and subscribes to SyncEvent on RxBus; both can start
 * cloudSyncPresenter.syncData(). The presenter reports back through syncCloudDataStart,
 * syncCloudDataSuccess and syncCloudDataFail, which pick one of three status rows via
 * showSyncResult. Privacy mode is flipped only after a fingerprint or device-credential check, and
 * the bmMore icon is swapped to match. enterEditMode, exitEditMode and quitEditMode lock or unlock
 * paging, the tabs and the bottom bar.
 */
package com.zendarel.sharkbrowser.activity

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.zendarel.sharkbrowser.event.SyncEvent
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.api.BasicCallback
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.adapter.base.CommonFragmentPagerAdapter
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.changeViewAlphaWithAnim
import com.zendarel.sharkbrowser.ext.clickable
import com.zendarel.sharkbrowser.ext.popFragment
import com.zendarel.sharkbrowser.ext.rotate
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.ext.tabMargin
import com.zendarel.sharkbrowser.fragment.BookmarkFragment
import com.zendarel.sharkbrowser.fragment.WebHistoryFragment
import com.zendarel.sharkbrowser.fragment.WebHistorySearchFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.presenter.CloudSyncContract
import com.zendarel.sharkbrowser.presenter.CloudSyncPresenter
import com.zendarel.sharkbrowser.widget.CommonDialog
import com.zendarel.sharkbrowser.widget.FingerVerifyDialog
import com.zendarel.sharkbrowser.widget.OpretaBookMarkDialog
import com.calsavik.base.GAManager
import com.calsavik.base.util.RxBus
import com.calsavik.ext.logTagged
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_bookmark_history.*

class BookmarkAndWebHistoryActivity : BaseActivity(), View.OnClickListener, CloudSyncContract.View {
    // KEY_SELECT_PAGE names the intent extra that onCreate reads to choose the first page.
    // BOOKMARK_PAGE and HISTORY_PAGE are pager positions, and they match the order in which the
    // fragments are added to fragmentList.
    companion object {
        const val KEY_SELECT_PAGE = "KEY_SELECT_PAGE"
        const val BOOKMARK_PAGE = 0
        const val HISTORY_PAGE = 1
    }

    private val mTag = BookmarkAndWebHistoryActivity::class.java.simpleName

    // Filled in onCreate in the same order as titleList, so index 0 pairs the bookmark fragment
    // with its title and index 1 pairs the history fragment with its title.
    private val fragmentList by lazy {
        arrayListOf<Fragment>()
    }

    private val titleList by lazy {
        arrayListOf<String>()
    }
    // Both fragments are created with the activity and kept as fields, because click handlers,
    // edit mode and dialogs call into these same instances after they are placed in the pager.
    private val bookmarkFragment = BookmarkFragment.newInstance()
    private val webHistoryFragment = WebHistoryFragment.newInstance()

    // Null when no fingerprint prompt is open. Every path that dismisses the prompt also clears
    // this field, so a later privacy request builds or reuses a dialog from a known state.
    private var fingerDialog: FingerVerifyDialog? = null
    private val cloudSyncPresenter: CloudSyncPresenter = CloudSyncPresenter(this)

    // Holds the RxBus SyncEvent subscription made in onCreate; it is released in onDestroy.
    private var syncEventDisposable: Disposable? = null

    // Request code for NewAndEditFolderActivity. onActivityResult routes it to
    // bookmarkFragment.newFolderResult, while REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS routes to
    // the privacy toggle.
    private val NEW_FOLDER = 100
    private var opretaBookMarkDialog: OpretaBookMarkDialog? = null
    private val REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 200
    // The fingerprint dialog's cancel button cancels this signal. A cancelled signal stays
    // cancelled, so onOpenPrivacyModeClick replaces it before the next authenticate call.
    private var signal = CancellationSignal()
    private var fingerManager: FingerprintManagerCompat? = null
    private var keyguardManager: KeyguardManager? = null

    // Receives the fingerprint results started in onOpenPrivacyModeClick. Success flips privacy
    // mode. A hard error falls back to the device-credential screen. A single failed match only
    // shows a toast.
    internal var callback: FingerprintManagerCompat.AuthenticationCallback = object : FingerprintManagerCompat.AuthenticationCallback() {
        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
            // Cancelling through signal also ends in an error callback. This check stops a user's
            // own cancel from opening the credential screen.
            if (signal.isCanceled) {
                return
            }
            showToast("验证指纹失败了，将验证密码")
            // Falls back to the lock-screen credential check; its result comes back in
            // onActivityResult under REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS, which flips privacy
            // mode the same way.
            val intent = keyguardManager!!.createConfirmDeviceCredentialIntent(null, null)
            if (intent != null) {
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS)
            }
            fingerDialog?.dismiss()
            fingerDialog = null
        }

        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {

        }

        // The stored flag decides the direction: if privacy mode is on it is switched off and the
        // normal icon returns, otherwise it is switched on and the lock icon shows.
        // opretaBookMarkDialog is dropped so the next bmMore tap builds a new one.
        override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
            if (SettingsManager.isPrivacyMode()) {
                SettingsManager.setPrivacyMode(false)
                showToast("关闭隐私模式成功")
                opretaBookMarkDialog = null
                findViewById<ImageView>(R.id.bmMore).setImageResource(R.drawable.icon_bm_more)
                fingerDialog?.dismiss()
                fingerDialog = null
            } else {
                showToast("开启隐私模式成功")
                findViewById<ImageView>(R.id.bmMore).setImageResource(R.drawable.icon_lock_bm)
                SettingsManager.setPrivacyMode(true)
                opretaBookMarkDialog = null
                fingerDialog?.dismiss()
                fingerDialog = null
            }
        }

        // Called for an unrecognised finger while the sensor keeps listening, so the dialog stays
        // open for another try.
        override fun onAuthenticationFailed() {
            showToast("验证失败,再试一次")
        }
    }

    // Shown when the device has no secure lock screen, since both the fingerprint and the
    // credential path need one. On confirm, a brand-specific lock settings screen is tried first;
    // if that throws, the general security settings screen opens.
    private fun tipTosetPwd() {
        val dialog = CommonDialog(this, true, "若使用隐私模式，请开启手机密码保护")
        dialog.setBtnClickCallback(object : CommonDialog.BtnClickCallback {
            override fun onConfirmBtnClick(dialog: Dialog) {
                try {
                    toSystemLockActivity()
                } catch (e: Exception) {
                    val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                    startActivity(intent)
                }
                dialog.dismiss()
            }

            override fun onCancelBtnClick(dialog: Dialog) {
                dialog.dismiss()
            }
        })
        dialog.show()
        dialog.setConfirmBtnText("去设置")
    }

    // Chooses a settings component from the lowercased Build.BRAND substring. Each launch uses
    // request code 0, which onActivityResult ignores. If a launch throws, the catch tries
    // SecuritySettings instead; if that throws too, the exception reaches tipTosetPwd's catch.
    private fun toSystemLockActivity() {
        val manufacturer = Build.BRAND//手机制造商
        val intent = Intent("/")
        try {
            if (manufacturer.toLowerCase().contains("xiaomi")) {//如果是小米手机
                intent.component = ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings")
                startActivityForResult(intent, 0)
            } else if (manufacturer.toLowerCase().contains("lge")) {//如果是LG手机
                intent.component = ComponentName("com.android.settings", "com.android.settings.lockscreen.ChooseLockGeneric")
                startActivityForResult(intent, 0)
            } else {//其它手机
                intent.component = ComponentName("com.android.settings", "com.android.settings.ChooseLockGeneric")
                startActivityForResult(intent, 0)
            }
        } catch (e: Exception) {
            intent.component = ComponentName("com.android.settings", "com.android.settings.SecuritySettings")
            startActivityForResult(intent, 0)
        }

    }

    // Only RESULT_OK acts on a request. NEW_FOLDER passes the returned data to the bookmark list,
    // and the credential code flips privacy mode. Any other result reports failure for the
    // credential request only, worded by the unchanged current flag.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == NEW_FOLDER) {
                bookmarkFragment.newFolderResult(data)
            } else if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
                // Same direction rule as fingerprint success. For example, with privacy mode on, a
                // confirmed credential turns it off and restores icon_bm_more.
                if (SettingsManager.isPrivacyMode()) {
                    SettingsManager.setPrivacyMode(false)
                    showToast("关闭隐私模式成功")
                    findViewById<ImageView>(R.id.bmMore).setImageResource(R.drawable.icon_bm_more)
                } else {
                    showToast("开启隐私模式成功")
                    findViewById<ImageView>(R.id.bmMore).setImageResource(R.drawable.icon_lock_bm)
                    SettingsManager.setPrivacyMode(true)
                    opretaBookMarkDialog = null
                }
            }
        } else {
            if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
                if (SettingsManager.isPrivacyMode()) {
                    showToast("关闭隐私模式失败")
                } else {
                    showToast("开启隐私模式失败")
                }
            }
        }
    }

    // Dispatches clicks for the six views registered in onCreate.
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.editBtn -> {
                // editBtn is only shown on the history page (see checkEditable), so it puts the
                // history list into edit mode.
                webHistoryFragment.setEditMode(true)
            }
            R.id.syncBox -> {
                GAManager.Builder().setCategory("书签历史页底部点击").setAction("点击了同步").submit()
                // Sync needs an account: logged out, the sync bar opens the sign-in as the login button does.
                if (!SettingsManager.isLoggedIn) return startActivity(Intent(this, LoginActivity::class.java))
                // Passes true here, while the automatic triggers in onCreate, onResume and the
                // SyncEvent subscription call syncData with its default argument.
                cloudSyncPresenter.syncData(true)
            }
            R.id.loginBtn -> {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            // A new OpretaBookMarkDialog is built on every tap. Its callbacks forward to
            // bookmarkFragment or to this activity's privacy and edit-mode handling.
            R.id.bmMore -> {
                if (opretaBookMarkDialog != null) {
                    opretaBookMarkDialog = null
                }
                opretaBookMarkDialog = OpretaBookMarkDialog(this)
                opretaBookMarkDialog?.setBtnClickCallback(object : OpretaBookMarkDialog.BtnClickCallback {
                    override fun onToNewBMClick(dialog: Dialog) {
                        bookmarkFragment.toNewBookMark()
                        dialog.dismiss()
                    }

                    // Opens NewAndEditFolderActivity with type 0 and the current folder's
                    // userWebID as "id". The id is empty when there is no current folder or it has
                    // no userWebID. The result comes back under NEW_FOLDER.
                    override fun onToNewFolderClick(dialog: Dialog) {
                        val intent1 = Intent(this@BookmarkAndWebHistoryActivity, NewAndEditFolderActivity::class.java)
                        val bundle1 = Bundle()
                        bundle1.putInt("type", 0)
                        val bean = bookmarkFragment.getCurFolder()
                        var folderId: String
                        folderId = bean?.userWebID ?: ""
                        bundle1.putString("id", folderId)
                        intent1.putExtras(bundle1)
                        startActivityForResult(intent1, NEW_FOLDER)
                        dialog.dismiss()
                    }

                    override fun onOpenPrivacyModeClick(dialog: Dialog) {
                        // Without a secure keyguard neither the fingerprint nor the credential
                        // check can run, so the user is sent to set a lock screen and the toggle
                        // stops here.
                        if (!keyguardManager?.isKeyguardSecure!!) {
                            tipTosetPwd()
                            dialog.dismiss()
                            return
                        }
                        // isFinger decides the method: fingerprint when permission, hardware and
                        // enrollment allow it, otherwise the system credential screen.
                        if (isFinger()) {
                            if (fingerDialog == null) {
                                fingerDialog = FingerVerifyDialog(this@BookmarkAndWebHistoryActivity)
                            }
                            fingerDialog?.setBtnClickCallback(object : FingerVerifyDialog.BtnClickCallback {
                                override fun onCancelBtnClick(dialog: Dialog) {
                                    signal.cancel()
                                    dialog.dismiss()
                                    fingerDialog = null
                                }
                            })
                            fingerDialog?.show()
                            // Swaps in a fresh signal when the previous one was cancelled, so
                            // authenticate does not start already cancelled.
                            if (signal.isCanceled) {
                                signal = CancellationSignal()

                            }
                            // Authenticates with no crypto object, flags 0 and no handler; every
                            // outcome arrives at callback.
                            fingerManager?.authenticate(null, 0, signal, callback, null)

                        } else {
                            // Create the Confirm Credentials screen.
                            val intent = keyguardManager!!.createConfirmDeviceCredentialIntent(null, null)
                            // createConfirmDeviceCredentialIntent can return null, and then no
                            // screen is launched and privacy mode stays as it is.
                            if (intent != null) {
                                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS)
                            }
                        }
                        dialog.dismiss()
                    }

                    override fun onImportBookmarkClick(dialog: Dialog) {
                        bookmarkFragment.showImportBookmarkTutorial()
                    }

                    override fun onExportBookmarkClick() {
                        bookmarkFragment.showExportBookmarkTutorial()
                    }

                    // Does nothing beyond dismissing when the bookmark list has nothing editable.
                    // Otherwise the editBtn tag picks the direction: "edit" enters edit mode and
                    // "cancel" leaves it.
                    override fun onEditClick(dialog: Dialog) {
                        if (!bookmarkFragment.canEditable()) {
                            dialog.dismiss()
                            return
                        }
                        if (findViewById<TextView>(R.id.editBtn).tag == "edit") {
                            enterEditMode()
                        } else if (findViewById<TextView>(R.id.editBtn).tag == "cancel") {
                            exitEditMode()
                        }
                        dialog.dismiss()
                    }
                })
                opretaBookMarkDialog?.show()
                // Runs after show(). When the bookmark list cannot create a folder at its current
                // level, the new-folder and privacy-mode entries are hidden.
                if (bookmarkFragment.canCreateNewFolder()) {
                    opretaBookMarkDialog?.isHiddenCreatAndPriModeFolder(false)
                } else {
                    opretaBookMarkDialog?.isHiddenCreatAndPriModeFolder(true)
                }
            }

            R.id.button_auto_clear -> {
                // With an interval stored the panel offers stop and change; without, switch on.
                if (SettingsManager.getInt("key_history_auto_clear_time") != 0) webHistoryFragment.showMorePanel()
                else webHistoryFragment.setAutoClear()
            }
            // The search fragment is stacked over the whole content view, and the back key pops it
            // through popFragment in onKeyDown.
            R.id.bmSearch -> {
                addFragment(android.R.id.content, WebHistorySearchFragment())
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark_history)
        toolbar?.title = ""
        setSupportActionBar(toolbar)
        // Sets the bmMore icon from the stored privacy flag at start; later changes are made by
        // the fingerprint and credential result handlers.
        if (SettingsManager.isPrivacyMode()) {
            findViewById<ImageView>(R.id.bmMore).setImageResource(R.drawable.icon_lock_bm)
        } else {
            findViewById<ImageView>(R.id.bmMore).setImageResource(R.drawable.icon_bm_more)
        }
        findViewById<TextView>(R.id.editBtn).setOnClickListener(this)
        findViewById<Button>(R.id.loginBtn).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.syncBox).setOnClickListener(this)
        findViewById<ImageView>(R.id.bmMore).setOnClickListener(this)
        findViewById<ImageView>(R.id.bmSearch).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.button_auto_clear).setOnClickListener(this)

        // Night mode dims the login button to 80% alpha.
        if (BrowserHelper.isNightMode()) {
            findViewById<Button>(R.id.loginBtn).setAlpha(0.8f)
        } else {
            findViewById<Button>(R.id.loginBtn).setAlpha(1f)
        }

        // Both managers are set here, before any click can reach isFinger or the keyguard checks
        // that dereference them.
        fingerManager = FingerprintManagerCompat.from(this)
        keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Each page change updates the toolbar and bottom controls through checkUiChange.
            override fun onPageSelected(position: Int) {
                checkUiChange()
            }
        })
        // A limit of 2 keeps both pages attached, so the bookmarkFragment and webHistoryFragment
        // fields stay live while the other page shows.
        viewPager.offscreenPageLimit = 2
        fragmentList.add(bookmarkFragment )
        fragmentList.add(webHistoryFragment )
        var resStr = resources.getString(R.string.bookmark)
        titleList.add(resStr)
        resStr = resources.getString(R.string.history)
        titleList.add(resStr)
        val pagerAdapter = CommonFragmentPagerAdapter(supportFragmentManager, fragmentList, titleList)
        viewPager.adapter = pagerAdapter
        // Starts on the page named by KEY_SELECT_PAGE, or on the bookmarks when the extra or the
        // intent is missing.
        viewPager.currentItem = intent?.getIntExtra(KEY_SELECT_PAGE, BOOKMARK_PAGE) ?: BOOKMARK_PAGE
        tabLayout.setupWithViewPager(viewPager)


        // Posted so tabMargin runs after the tab layout has been laid out.
        tabLayout.post {
            tabLayout.tabMargin()
        }
        val jguid = SettingsManager.getJGuid()
        // Logs into JMessageClient with the stored guid. The notification flag is set whatever the
        // result. A first sync starts only when the login code is 0 and SettingsManager reports no
        // earlier sync.
        JMessageClient.login(jguid, "YOUR_JMESSAGE_PASSWORD", object : BasicCallback() {
            override fun gotResult(code: Int, status: String?) {
                JMessageClient.setNotificationFlag(Int.MIN_VALUE)
                val data = SettingsManager.userData

                logTagged("JMessageClient", "第二次登录 " + "状态" + code + "," + "状态码" + status + ",手机：" + Build.BRAND + '-' + Build.MODEL
                        + ",昵称：" + data?.nickName + "JGUID=" + SettingsManager.getJGuid())
                if (code == 0 && !SettingsManager.hasSynced()) {
                    cloudSyncPresenter.syncData()
                }
            }
        })
        // Any SyncEvent posted on RxBus starts a sync. observeOn moves the call to the main thread
        // so the presenter's UI callbacks can touch views.
        syncEventDisposable = RxBus.observe(SyncEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    cloudSyncPresenter.syncData()
                })
    }

    // Releases the SyncEvent subscription so events posted after the activity is gone no longer
    // reach its presenter.
    override fun onDestroy() {
        super.onDestroy()
        syncEventDisposable?.let {
            if (!it.isDisposed){
                it.dispose()
            }
        }
    }

    // Handles only the back key's ACTION_DOWN. When popFragment() returns false, the key is
    // consumed and nothing else happens. When it returns true, the bookmark page gets
    // onBackPressed and the history page finishes the activity.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event?.action == KeyEvent.ACTION_DOWN ) {
                if (!popFragment()){
                    return true
                }
                if (viewPager.currentItem == BOOKMARK_PAGE) {
                    bookmarkFragment.onBackPressed()
                } else {
                    finish()
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // The toolbar home button behaves like back on each page. Other items fall through, and super
    // still receives every item.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId != android.R.id.home) {
        } else {
            if (viewPager.currentItem == BOOKMARK_PAGE) {
                bookmarkFragment.onBackPressed()
            } else {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    // The bottom bar shows in both states. Logged out, the login button shows. Logged in, it is
    // hidden, a sync starts when the sync state is 1, and the status row is failure when no last
    // sync time is stored, or success with that time.
    override fun onResume() {
        super.onResume()
        if (SettingsManager.userData == null) {
            findViewById<RelativeLayout>(R.id.bottomBox).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.syncBox).visibility = View.VISIBLE
            findViewById<Button>(R.id.loginBtn).visibility = View.VISIBLE
        } else {
            // This event is submitted on every resume while a user is logged in.
            GAManager.Builder().setCategory("书签历史页底部点击").setAction("登录成功").submit()
            findViewById<RelativeLayout>(R.id.bottomBox).visibility = View.VISIBLE
            findViewById<Button>(R.id.loginBtn).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.syncBox).visibility = View.VISIBLE
            val syncState = SettingsManager.getSyncState()
            if (syncState == 1) {
                cloudSyncPresenter.syncData()
            }
            if (SettingsManager.getLastSyncTime().isEmpty()){
                showSyncResult(findViewById(R.id.rl_syncFaild))
            } else {
                findViewById<TextView>(R.id.syncTime).text = SettingsManager.getLastSyncTime()
                showSyncResult(findViewById(R.id.rl_syncSuccess))
            }
        }
    }

    /**
     * 切换到编辑模式
     */
    fun changeToEditMode() {
        // Stops swiping, hides the bottom bar and disables the tabs, so the current page stays
        // fixed while it is in edit mode.
        viewPager.setScrollAble(false)
        findViewById<RelativeLayout>(R.id.bottomBox).visibility = View.GONE
        tabLayout.clickable(false)

    }

    /**
     * Long press on a bookmark: the bookmark list and the page enter edit mode together.
     */
    fun enterEditMode() {
        bookmarkFragment.setEditMode(true)
        changeToEditMode()
    }

    // Also calls quitEditMode, which clears history edit mode and re-enables paging and the tabs.
    fun exitEditMode() {
        bookmarkFragment.setEditMode(false)
        quitEditMode()
    }

    /**
     * Asks before the checked history entries are deleted.
     */
    fun showDeleteDialog() {
        // The checked entries are removed only on confirm; cancel just closes the dialog.
        val dialog = CommonDialog(this, true, "确定删除所选的历史记录吗？")
        dialog.setBtnClickCallback(object : CommonDialog.BtnClickCallback {
            override fun onConfirmBtnClick(dialog: Dialog) {
                webHistoryFragment.deleteSelected()
                dialog.dismiss()
            }

            override fun onCancelBtnClick(dialog: Dialog) {
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /**
     * 检查历史页的ui
     */
    fun checkEditable() {
        // On the bookmark page both edit and auto-clear are hidden. On the history page both
        // follow webHistoryFragment.canEditable(), so they show and hide together.
        if (viewPager.currentItem == BOOKMARK_PAGE) {
            findViewById<TextView>(R.id.editBtn).visibility = View.GONE
            findViewById<LinearLayout>(R.id.button_auto_clear).visibility = View.GONE
        } else if (viewPager.currentItem == HISTORY_PAGE) {
            findViewById<TextView>(R.id.editBtn).visibility = if (webHistoryFragment.canEditable()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // The auto-clear button shows whenever there is history, so that it can be switched on.
            run {
                findViewById<LinearLayout>(R.id.button_auto_clear).visibility = if (!webHistoryFragment.canEditable()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        }
    }

    /**
     * 当切换页面的时候更改页面的视图
     */
    fun checkUiChange() {
        // Called on every page selection. The bookmark page fades in the sync bar and the more
        // button and fades out search; the history page does the reverse.
        checkEditable()
        if (viewPager.currentItem == BOOKMARK_PAGE) {
            changeShowByAnim(findViewById<RelativeLayout>(R.id.syncBox), View.VISIBLE)
            changeShowByAnim(findViewById<ImageView>(R.id.bmMore), View.VISIBLE)
            changeShowByAnim(findViewById<ImageView>(R.id.bmSearch), View.GONE)
        }else if(viewPager.currentItem ==HISTORY_PAGE) {
            changeShowByAnim(findViewById<RelativeLayout>(R.id.syncBox), View.GONE)
            changeShowByAnim(findViewById<ImageView>(R.id.bmMore), View.GONE)
            changeShowByAnim(findViewById<ImageView>(R.id.bmSearch), View.VISIBLE)
        }
    }

    // Requires the USE_FINGERPRINT permission. On API 23 and later it also requires detected
    // hardware and at least one enrolled fingerprint; below 23 only the permission is checked.
    fun isFinger(): Boolean {
        //检查权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            //未开启指纹权限
            return false
        }
        //检查硬件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!fingerManager?.isHardwareDetected!!) {
                //不支持指纹识别
                return false
            }
        }
        //检查是否录入了指纹
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!fingerManager?.hasEnrolledFingerprints()!!) {
                //没有录入指纹
                return false
            }
        }
        //检查状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!fingerManager?.hasEnrolledFingerprints()!!) {
                //没有录入指纹
                return false
            }
        }
        return true
    }

    /**
     * 退出编辑模式
     */
    fun quitEditMode() {
        // Paging and the tabs come back at once, while the bottom bar reappears only after a 220
        // ms delay.
        webHistoryFragment.setEditMode(false)
        viewPager.setScrollAble(true)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                findViewById<RelativeLayout>(R.id.bottomBox).visibility = View.VISIBLE
            }

        }, 220)
        tabLayout.clickable(true)
    }

    /**
     * 触发书签或者历史记录发生了变化
     */
    fun syncSingeEdit2CloudData() {
        // Called when a bookmark or history entry changes, and hands the change to the presenter's
        // syncEdit.
        cloudSyncPresenter.syncEdit()
    }


    /**
     * 显示隐藏历史记录自动清除的提示
     * @param show Boolean
     */
    fun showAutoClearTip(show: Boolean) {
        // The synthetic view can be null when the layout lacks it, in which case the call does
        // nothing.
        if (button_auto_clear != null) {
            button_auto_clear.visibility = if (show) {
                View.VISIBLE

            } else {
                View.GONE
            }
        }

    }

    // Shows the syncing row and spins the sync image. The success and fail callbacks later read
    // that image's tag as an ObjectAnimator to stop the spin.
    override fun syncCloudDataStart() {
        showSyncResult(findViewById(R.id.rl_syncing))
        val imageView = findViewById<ImageView>(R.id.syncImage)
        imageView.rotate()

    }

    override fun syncCloudDataSuccess() {
        // Presenter results can arrive after the activity starts finishing, and this return keeps
        // them from touching its views.
        if (isFinishing || isDestroyed) {
            return
        }
        findViewById<TextView>(R.id.syncTime).text = if (SettingsManager.getLastSyncTime().isEmpty()) "" else SettingsManager.getLastSyncTime()
        val tag = findViewById<ImageView>(R.id.syncImage).tag
        // as? yields null when the tag is not an ObjectAnimator, and then nothing is ended.
        val objectAnimator = tag as? ObjectAnimator
        objectAnimator?.end()
        showToast(R.string.dataSyncSuccess)
        showSyncResult(findViewById(R.id.rl_syncSuccess))
    }

    override fun syncCloudDataFail(status: String, msg: String) {
        if (isFinishing || isDestroyed) {
            return
        }
        // Stops the spin the same way as success, then shows the failure row.
        val tag = findViewById<ImageView>(R.id.syncImage).tag
        val objectAnimator = tag as? ObjectAnimator
        objectAnimator?.end()
        showToast(R.string.dataSyncFail)
        showSyncResult(findViewById(R.id.rl_syncFaild))
    }
    // VISIBLE fades from 0 to 1, and any other value fades from 1 to 0, over 150 ms.
    // AlphaAnimListener applies the target visibility.
    private fun changeShowByAnim(view: View, visbility: Int) {
        val fromAlpha:Float
        val toAlpha:Float
        if (visbility ==  View.VISIBLE) {
            fromAlpha = 0f
            toAlpha = 1f
        }else {
            fromAlpha = 1f
            toAlpha = 0f
        }
        view.changeViewAlphaWithAnim(fromAlpha, toAlpha, 150L, AlphaAnimListener(visbility, view))
    }


    // Hides all three status rows and then shows the given one, so at most one status row is
    // visible after each call.
    private fun showSyncResult(view: View) {
        findViewById<RelativeLayout>(R.id.rl_syncing).visibility = View.GONE
        findViewById<LinearLayout>(R.id.rl_syncSuccess).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_syncFaild).visibility = View.GONE
        view.visibility = View.VISIBLE
    }

    /**
     * 淡入前先显示视图，动画结束后设置目标可见性
     */
    private class AlphaAnimListener(private val visbility: Int, private val view: View) : AnimatorListenerAdapter() {
        /**
         * A fade-in makes the view visible at its start, so the rising alpha can be seen. A
         * fade-out keeps the view shown until onAnimationEnd sets GONE, so the falling alpha can
         * also be seen.
         */
        override fun onAnimationStart(animation: Animator) {
            if (visbility == View.VISIBLE) {
                view.visibility = View.VISIBLE
            }
        }

        override fun onAnimationEnd(animation: Animator) {
            view.visibility = visbility
        }
    }
}
