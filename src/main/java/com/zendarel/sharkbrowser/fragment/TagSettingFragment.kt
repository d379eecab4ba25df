/*
 * Lets the user pick one of two tab options, replace or delete, stored under
 * key_browser_tag_setting as 1 and 2, with 1 as the default. initFragment first shows the
 * checkmark of the stored choice. Each row's click then shows its own mark, hides the other one
 * and saves its value.
 */
package com.zendarel.sharkbrowser.fragment

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.SettingsManager

class TagSettingFragment : BaseFragment() {
    override fun setLayoutId(): Int = R.layout.fragment_tag_setting

    override fun initFragment() {
        // If the stored value is neither 1 nor 2, both marks stay hidden until a row is tapped.
        requireView().findViewById<ImageView>(R.id.tag_setting_replace_mark)
            .visibility = if (SettingsManager.getValue("key_browser_tag_setting", 1) == 1) {
            View.VISIBLE
        } else {
            View.GONE
        }
        requireView().findViewById<FrameLayout>(R.id.tag_setting_replace).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.tag_setting_replace_mark).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.tag_setting_delete_mark).visibility =
                View.GONE
            // Saved on every tap, even when the choice is already 1.
            SettingsManager.put("key_browser_tag_setting", 1)
        }
        requireView().findViewById<ImageView>(R.id.tag_setting_delete_mark)
            .visibility = if (SettingsManager.getValue("key_browser_tag_setting", 1) == 2) {
            View.VISIBLE
        } else {
            View.GONE
        }
        requireView().findViewById<FrameLayout>(R.id.tag_setting_delete).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.tag_setting_delete_mark).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.tag_setting_replace_mark).visibility =
                View.GONE
            SettingsManager.put("key_browser_tag_setting", 2)
        }
    }
}
