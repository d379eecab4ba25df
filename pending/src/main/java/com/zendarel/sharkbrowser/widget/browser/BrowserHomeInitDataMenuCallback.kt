/*
 * Backs the menu shown when a dragged home bookmark is released, always working on the home's
 * current edit bean. The mode passed in at construction picks the edit action: 0 opens the home
 * page settings, any other value opens the bookmark edit screen with the bean's id and source
 * "home". Delete marks the bean as deleted, saves it, and drops it from the home adapter and the
 * home view.
 */
package com.zendarel.sharkbrowser.widget.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.zendarel.sharkbrowser.activity.BookMarkEditActivity
import com.zendarel.sharkbrowser.activity.HomePageSettingActivity
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.widget.HomeBookMarkEdit
import com.zendarel.sharkbrowser.db.DaoHelper

class BrowserHomeInitDataMenuCallback(private val listener: BrowserHomeInitDataItemListener, private val show: Int) : HomeBookMarkEdit.MenuClickCallback {
    override fun onHomeBkEditClick() {
        if (show == 0) {
            val context = listener.home.context
            val intent = Intent(context, HomePageSettingActivity::class.java)
            // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } else {
            val bundle = Bundle()
            bundle.putLong("id", listener.home.mCurrentEditBookmarkBean!!.id)
            bundle.putString("from", "home")
            val context = listener.home.context
            val requestCode = listener.home.REQ_EDITWEBSITE
            val intent = Intent(context, BookMarkEditActivity::class.java).apply {
                this.putExtras(bundle)
            }
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // a request code of -1 means no result is expected
            if (requestCode == -1) {
                context.startActivity(intent)
            } else if (context is Activity) {
                context.startActivityForResult(intent, requestCode)
            } else {
                context.startActivity(intent)
            }
        }
    }

    override fun onHomeBkDeleteClick(showNum: Int?) {
        DBManager.daoSession!!.apply {
            // The bean is saved with action "del" rather than removed from its table.
            listener.home.mCurrentEditBookmarkBean?.action = "del"
            DaoHelper.save(this.homeBookmarkBeanDao, listener.home.mCurrentEditBookmarkBean)
            listener.home.mHomeBookmarkAdapter?.remove(listener.home.mCurrentEditBookmarkBean!!)
            listener.home.deleteHomeBookmark(listener.home.mCurrentEditBookmarkBean!!)
        }
    }

}
