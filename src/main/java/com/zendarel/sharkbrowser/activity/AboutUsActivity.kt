/*
 * Shows an about screen with three rows: a WeChat contact, a Weibo contact and a privacy policy
 * link. onCreate loads both contact values from SettingsManager, with local defaults, before it
 * fills the rows, and onClick sends each row tap to its own handler. The WeChat row copies the
 * contact ID to the clipboard, then asks in an AboutUsDialog before launching the com.tencent.mm
 * package. The Weibo row asks first, then opens a profile screen in com.sina.weibo with the ID as
 * the "uid" extra, or falls back to NewsWebActivity with a web URL.
 */
package com.zendarel.sharkbrowser.activity

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.dialog.UserAgreementTextDialog
import com.zendarel.sharkbrowser.ext.openApp
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.widget.AboutUsDialog

class AboutUsActivity : BaseActivity(), View.OnClickListener {
    private fun initData() {
        // 获取微信号，未配置时使用默认值
        enterpriseWechat = SettingsManager.getString("key_contactweixin")
        // An empty string from SettingsManager counts as unconfigured, so an empty stored value is
        // also replaced by R.string.wxCode.
        if (enterpriseWechat.isEmpty()) {
            enterpriseWechat = resources.getString(R.string.wxCode)
        }
        // 获取微博id
        enterpriseWeobo = SettingsManager.getString("key_contactweibo")
        if (enterpriseWeobo.isEmpty()) {
            enterpriseWeobo = "1234567890"
        }
    }

    private fun initView() {
        // The labels are used by index 0 to 2, in the same order as the three rows below, and each
        // row layout has its own TextView with id key.
        val list = arrayOf("微信", "微博", "隐私政策")
        findViewById<View>(R.id.wxJump).findViewById<TextView>(R.id.key).text = list[0]
        findViewById<View>(R.id.weiboJump).findViewById<TextView>(R.id.key).text = list[1]
        findViewById<View>(R.id.privacyPolic).findViewById<TextView>(R.id.key).text = list[2]
        // Only the WeChat row shows a value, so initData must already have run or this text stays
        // empty.
        findViewById<View>(R.id.wxJump).findViewById<TextView>(R.id.grayNameCode).text =
            enterpriseWechat
        findViewById<View>(R.id.wxJump).setOnClickListener(this)
        findViewById<View>(R.id.weiboJump).setOnClickListener(this)
        findViewById<View>(R.id.privacyPolic).setOnClickListener(this)
    }

    // 跳转微博个人主页，未安装微博时打开网页版
    private fun toWweibo(){
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            // An explicit component throws ActivityNotFoundException when that package or activity
            // is missing, which switches to the web fallback in the catch block.
            val cmp = ComponentName("com.sina.weibo", "com.sina.weibo.page.ProfileInfoActivity")
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = cmp
            intent.putExtra("uid", enterpriseWeobo)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val bundle = Bundle()
            bundle.putString("url", "http://weibo.com/sampleapp")
            val intent = Intent(this, NewsWebActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }

    }
    //跳转微信
    private fun toWx(){
        try {
            val mAction = Intent.ACTION_MAIN
            val mComponentName = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
            val intent = Intent(mAction)
            // Inside apply, this is the Intent, while startActivity resolves to the enclosing
            // activity, so the configured intent is what gets launched.
            intent.apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                component = mComponentName
                startActivity(this)
            }
        } catch (e: ActivityNotFoundException) {
            // If the launcher activity cannot be found, openApp is tried with the same package
            // name.
            openApp(this, "com.tencent.mm")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        findViewById<Toolbar>(R.id.toolbarAboutUs).title = ""
        setSupportActionBar(findViewById(R.id.toolbarAboutUs))
        // initData must come before initView, because initView reads enterpriseWechat.
        initData()
        initView()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> this@AboutUsActivity.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // This runs every time the screen returns to the foreground, so the WeChat ID is shown
        // again even if it was hidden elsewhere.
        findViewById<View>(R.id.wxJump).findViewById<TextView>(R.id.grayNameCode).visibility =
            View.VISIBLE
    }

    fun weiboView() {
        // 点击微博
        val dialog = AboutUsDialog(this, 2)
        dialog.setBtnClickCallback(object : AboutUsDialog.BtnClickCallback {
            override fun onCancelBtnClick(dialog: Dialog) {
                dialog.dismiss()
            }

            // The dialog is dismissed after toWweibo returns, whether the app or the web fallback
            // was opened.
            override fun onConfirmBtnClick(dialog: Dialog) {
                toWweibo()

                dialog.dismiss()
            }
        })
        dialog.show()
    }

    fun wxView() {
        //点击微信
        val myClipboard =
            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val myText: String = enterpriseWechat
        // The clipboard receives the same value that initData chose for the WeChat row.
        myClipboard.text = myText
        // The copy happens before the dialog appears, so the ID stays on the clipboard even if the
        // user cancels.
        showToast("微信号已复制到粘贴板")
        val dialog = AboutUsDialog(this, 1)
        dialog.setBtnClickCallback(object : AboutUsDialog.BtnClickCallback {
            override fun onCancelBtnClick(dialog: Dialog) {
                dialog.dismiss()
            }

            override fun onConfirmBtnClick(dialog: Dialog) {
                toWx()

                dialog.dismiss()
            }

        })
        dialog.show()
    }

    /**
     * Both fields stay empty until initData runs in onCreate.
     */
    private var enterpriseWechat = ""  //微信号
    private var enterpriseWeobo = ""  //微博id

    override fun onClick(v: View?) {
        // Taps on views whose id is not listed here are ignored.
        when (v!!.id) {
            R.id.wxJump -> wxView()
            R.id.weiboJump -> weiboView()
            R.id.privacyPolic -> UserAgreementTextDialog.openPrivacyPolicy(this)
        }
    }
}
