/*
 * Lets the user choose whether the web address bar shows the page title or the page URL. On start
 * it reads the stored boolean (default true, meaning title) and shows the check mark for the
 * current choice. Each option's click swaps the two marks, saves the choice under the same key and
 * sets KingWebHelper.showTitleAddressBar. The back button removes this fragment.
 */
package com.zendarel.sharkbrowser.fragment

import android.view.View
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.webwidget.KingWebHelper
import kotlinx.android.synthetic.main.fragment_address_bar_setting.*

/**
 * 功能：设置地址栏显示的是网页标题还是网页地址
 */
class WebAddressBarSetting: BaseFragment() {
    override fun setLayoutId(): Int = R.layout.fragment_address_bar_setting

    override fun initFragment() {
        // With no saved value the default of true makes the title option the marked one.
        if(SettingsManager.getBoolean("key_web_address_bar_show_title", true)){
            select_title_mark.visibility = View.VISIBLE
        }else{
            select_url_mark.visibility = View.VISIBLE
        }

        select_title.setOnClickListener {
            select_title_mark.visibility = View.VISIBLE
            select_url_mark.visibility = View.GONE
            SettingsManager.put("key_web_address_bar_show_title", true)
            // The in-memory flag is set together with the stored value, so the change applies
            // without reading the setting again.
            KingWebHelper.showTitleAddressBar = true
        }

        select_url.setOnClickListener {
            select_title_mark.visibility = View.GONE
            select_url_mark.visibility = View.VISIBLE
            SettingsManager.put("key_web_address_bar_show_title", false)
            KingWebHelper.showTitleAddressBar = false
        }

        backBtn.setOnClickListener {
            removeFragmentFromActivity(this)
        }
    }
}
