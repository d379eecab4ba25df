/*
 * Each time the password-saving switch toggles, its new state is written to SettingsManager under
 * "key_autopasswordsave".
 */
package com.zendarel.sharkbrowser.activity

import android.widget.CompoundButton

import com.zendarel.sharkbrowser.manager.SettingsManager

/**
 * 密码保存
 */
internal class AutoPasswordSaveListener : CompoundButton.OnCheckedChangeListener {
    companion object {
        /**
         * One shared, stateless instance is reused wherever the switch is bound.
         */
        val instance = AutoPasswordSaveListener()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        SettingsManager.put("key_autopasswordsave", isChecked)
    }
}
