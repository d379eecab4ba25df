/*
 * On every toggle, the search-most-visited switch is saved under "key_search_most_visited", which
 * PreviousSettingActivity reads with a default of true.
 */
package com.zendarel.sharkbrowser.activity

import android.widget.CompoundButton

import com.zendarel.sharkbrowser.manager.SettingsManager

/**
 * 搜索最常访问网站
 */
internal class SearchMostVisitedListener : CompoundButton.OnCheckedChangeListener {
    companion object {
        val instance = SearchMostVisitedListener()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        SettingsManager.put("key_search_most_visited", isChecked)
    }
}
