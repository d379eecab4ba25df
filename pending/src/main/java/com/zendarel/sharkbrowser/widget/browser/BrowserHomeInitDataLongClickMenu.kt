/*
 * Backs the long-press menu for one home bookmark, holding the clicked bean and the click listener
 * that gives access to the home view. Edit opens the bookmark edit activity for a result, passing
 * the item's id with source "most". Delete removes the bean from the database, resets a matching
 * history entry, removes the item from the adapter, and hides the bookmark box once the list is
 * empty.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.BookMarkEditActivity
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.dao.WebHistoryBeanDao
import com.zendarel.sharkbrowser.widget.HomeBookMarkEdit
import com.zendarel.sharkbrowser.db.DaoHelper

class BrowserHomeInitDataLongClickMenu(private val listener: BrowserHomeInitDataClickListener, private val data: HomeBookmarkBean) :
    HomeBookMarkEdit.MenuClickCallback {
    override fun onHomeBkEditClick() {
        val bundle = Bundle()
        bundle.putLong("id", data.id)
        bundle.putString("from", "most")
        (listener.home.context as Activity).startActivityForResult(
            Intent(listener.home.context, BookMarkEditActivity::class.java).apply {
                this.putExtras(bundle)
            }, listener.home.REQ_EDITWEBSITE)

    }

    override fun onHomeBkDeleteClick(showNum: Int?) {
        // The DAO session must already be initialised, or this throws.
        DBManager.daoSession!!.apply {
            this.homeBookmarkBeanDao.delete(data)
            val list = DaoHelper.queryBuilder(this.webHistoryBeanDao).where(WebHistoryBeanDao.Properties.Url.eq(data.serverUrl)).list()
            // Only the first history row with the same URL is reset, with browse count back to 1
            // and home flag 0; with no match nothing changes.
            if (list.size >= 1) {
                list[0].browseNum = 1
                list[0].toHome = 0
                DaoHelper.save(this.webHistoryBeanDao, list[0])
            }
        }
        listener.home.mBookmarkAdapter?.apply {
            this.remove(data)
        }
        // The hide is posted to the view's queue so it runs later on the UI thread;
        // mBookmarkAdapter must be non-null here.
        if (listener.home.mBookmarkAdapter!!.data.isEmpty()) {
            listener.home.findViewById<LinearLayout>(R.id.commonHomeBookmarkBox).post {
                listener.home.findViewById<LinearLayout>(R.id.commonHomeBookmarkBox).visibility =
                    View.GONE
            }
        }
    }

}
