package com.zendarel.sharkbrowser.fragment

import android.view.View
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.manager.FileManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Counts the files of one group tile of the file manager on the worker thread of [async] and shows
 * the number on the tile from the main thread. Tiles without a group tag are skipped.
 */
class GroupFileSizeCounter<T>(private val async: AnkoAsyncContext<T>) : (View) -> Unit {
    override fun invoke(tile: View) {
        val group = tile.getTag(R.id.file_group_tag) as? FileGroup ?: return
        val count = if (group == FileGroup.DOWNLOAD) FileManager.getRecentDownloads().size else FileManager.getCount(group).second
        async.uiThread {
            tile.findViewById<TextView>(R.id.file_group_num)?.text = "$count"
        }
    }
}
