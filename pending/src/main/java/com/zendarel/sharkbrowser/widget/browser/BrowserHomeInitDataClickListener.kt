/*
 * Handles taps on home-page bookmark items: a tap loads the item's server URL in the browser
 * controller, while a long press vibrates briefly and opens the web menu dialog with a long-click
 * menu bound to the item.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.app.Activity
import android.content.Context
import android.os.Vibrator

import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean

class BrowserHomeInitDataClickListener(val home: BrowserHome) :
    CommonRecyclerAdapter.OnItemClickListener<HomeBookmarkBean> {

    override fun onItemClick(position: Int, data: HomeBookmarkBean) {
        // If mBrowserController is null the tap is silently ignored.
        home.mBrowserController?.loadUrl(data.serverUrl)
    }

    override fun onItemLongClick(position: Int, data: HomeBookmarkBean) {
        val vib = (home.context as Activity).getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vib.vibrate(50)

        // Uses the adapter's stored location as the dialog position; mBookmarkAdapter must be set
        // before a long press.
        val (x, y) = home.mBookmarkAdapter!!.location
        home.showWebMenuDialog(x, y, 1, BrowserHomeInitDataLongClickMenu(this, data))
    }

}
