/*
 * Reacts when a dragged home bookmark is released by opening the web menu dialog at the release
 * coordinates, using a menu callback whose mode depends on the current edit bean's channel flag.
 */
package com.zendarel.sharkbrowser.widget.browser

import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.SimpleItemTouchHelperCallback

class BrowserHomeInitDataItemListener(val home: BrowserHome) : SimpleItemTouchHelperCallback.ItemEventListener {
    override fun onItemOnTouchUp(location: IntArray) {

        if (home.mCurrentEditBookmarkBean?.channelFlag2 == "1" && !home.mCurrentEditBookmarkBean?.isServerFeature!!) return
        // Mode 0 when the flag is "1" (only server features get here then), otherwise 2.
        var addOrEdit = if (home.mCurrentEditBookmarkBean?.channelFlag2 ?: null == "1") 0 else 2
        home.showWebMenuDialog(location[0], location[1], addOrEdit, BrowserHomeInitDataMenuCallback(this, addOrEdit))
    }

    override fun onMoveViewMiss() {
    }

}
