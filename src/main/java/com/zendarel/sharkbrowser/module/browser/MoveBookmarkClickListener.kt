/*
 * Click handler that moves a bookmark into the given folder: it sets the bookmark's folderID to
 * the folder's userWebID as a string, sets its action to edit, saves it through DaoHelper, shows a
 * success toast on the menu's activity, and then dismisses the dialog.
 */
package com.zendarel.sharkbrowser.module.browser

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.db.DaoHelper

internal class MoveBookmarkClickListener(
        private val folder: BookmarkBean,
        private val menu: BrowserMenu,
        private val layout: LinearLayout,
        private val bookmark: BookmarkBean,
        private val dao: BookmarkBeanDao,
        private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        bookmark.folderID = folder.userWebID.toString()
        bookmark.action = "edit"
        DaoHelper.save(dao, bookmark)
        Toast.makeText(menu.activity, R.string.saveSuccess, Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }
}
