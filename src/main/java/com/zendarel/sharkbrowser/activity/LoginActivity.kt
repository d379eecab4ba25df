package com.zendarel.sharkbrowser.activity

import android.os.Bundle
import android.widget.Button
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity

/**
 * Stand-in for the QQ/WeChat sign-in screen: no account service is built in, so it only says so
 * and closes.
 */
class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.loginClose).setOnClickListener { finish() }
    }
}
