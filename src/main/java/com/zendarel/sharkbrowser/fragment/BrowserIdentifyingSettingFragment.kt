package com.zendarel.sharkbrowser.fragment

import android.widget.EditText
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.popFragment
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager

/**
 * Edits the mobile browser identifier (user agent); saving an empty one goes back to the
 * system's own.
 */
open class BrowserIdentifyingSettingFragment(
    private val key: String = UaSettingKeys.uaMbIdentifyKey, private val default: String = ""
) : BaseFragment() {

    override fun setLayoutId() = R.layout.fragment_ua_identify_setting

    override fun initFragment() {
        val edit = requireView().findViewById<EditText>(R.id.uaIdentifyEdit)
        edit.setText(SettingsManager.getString(key, default))
        requireView().findViewById<TextView>(R.id.uaIdentifyBack).setOnClickListener { activity?.popFragment() }
        requireView().findViewById<TextView>(R.id.uaIdentifySave).setOnClickListener {
            SettingsManager.put(key, edit.text.toString())
            // Popped off the back stack, so the identifier screen below refreshes its labels.
            activity?.popFragment()
        }
    }
}
