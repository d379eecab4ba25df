/*
 * On each toggle, the third-party cookie setting is applied through BrowserHelper and then saved
 * under "key_is_intercepter_tread_cookies".
 */
package com.zendarel.sharkbrowser.activity

import android.widget.CompoundButton

import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper

/**
 * 拦截第三方Cookies
 */
internal class InterceptTreadCookiesListener : CompoundButton.OnCheckedChangeListener {
    companion object {
        /**
         * One shared, stateless instance serves the settings screen.
         */
        val instance = InterceptTreadCookiesListener()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        BrowserHelper.setInterceptTreadCookies(isChecked)
        SettingsManager.put("key_is_intercepter_tread_cookies", isChecked)
    }
}
