/*
 * Each toggle of the bookmark-and-history relevance switch is forwarded to
 * SettingsManager.setBookmarkRelevanceEnabled.
 */
package com.zendarel.sharkbrowser.activity

import android.widget.CompoundButton

import com.zendarel.sharkbrowser.manager.SettingsManager

/**
 * 搜索关联该书签和历史记录
 */
internal class BookmarkRelevanceListener : CompoundButton.OnCheckedChangeListener {
    companion object {
        /**
         * The listener keeps no state, so this single shared instance can serve every binding.
         */
        val instance = BookmarkRelevanceListener()
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        SettingsManager.setBookmarkRelevanceEnabled(isChecked)
    }
}
