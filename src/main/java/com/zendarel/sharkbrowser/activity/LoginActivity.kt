package com.zendarel.sharkbrowser.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.calsavik.base.util.RxBus
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.data.UserData
import com.zendarel.sharkbrowser.event.JMessageLoginEvent
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.UmengManager
import com.zendarel.sharkbrowser.presenter.UserContract
import com.zendarel.sharkbrowser.presenter.UserPresenter

/**
 * Sign-in with QQ or WeChat: the platform's account goes to the browser's server, then the
 * browser logs in to the message service and syncs (JMessageLoginEvent).
 */
class LoginActivity : BaseActivity(), UserContract.View {
    private val presenter = UserPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.loginClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.loginQQ).setOnClickListener { login(SHARE_MEDIA.QQ) }
        findViewById<Button>(R.id.loginWeChat).setOnClickListener { login(SHARE_MEDIA.WEIXIN) }
    }

    private fun login(platform: SHARE_MEDIA) {
        UmengManager.doAuth(this, platform, object : UmengManager.IUMengAuthCallback {
            override fun onCancel() {}

            override fun onComplete(data: MutableMap<String, String>) {
                data["platform"] = platform.name.lowercase()
                presenter.loadUser(data)
            }

            override fun onAuthFail(errCode: Int, errMsg: String) = showError(errCode.toString(), errMsg)
        })
    }

    override fun showLoading() {
        findViewById<View>(R.id.loginLoading).visibility = View.VISIBLE
    }

    override fun hideLoading() {
        findViewById<View>(R.id.loginLoading).visibility = View.GONE
    }

    override fun showUserData(userData: UserData) {
        RxBus.post(JMessageLoginEvent())
        finish()
    }

    override fun showUserMap(userMap: Map<String, String>) {}

    override fun showError(status: String, msg: String) = showToast(msg)

    override fun showWarning(status: String, msg: String) = showToast(msg)
}
