/*
 * Dialog button callback: on confirm it copies the save date from bean onto the first entry of
 * bookmarkList and saves that entry through DaoHelper, while cancel does nothing.
 */
package com.zendarel.sharkbrowser.module.browser

import android.app.Dialog
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.widget.CommonNoTitleDialog
import com.zendarel.sharkbrowser.db.DaoHelper

class BookmarkSaveCallback(
        private val bean: BookmarkBean,
        private val bookmarkList: List<BookmarkBean>,
        private val dao: BookmarkBeanDao
) : CommonNoTitleDialog.BtnClickCallback {
    override fun onConfirmBtnClick(dialog: Dialog) {
        // bookmarkList must be non-empty, or this index throws before anything is saved.
        bookmarkList[0].saveDate = bean.saveDate
        // Throws before saving if no DAO session exists.
        DBManager.daoSession!!
        DaoHelper.save(dao, bookmarkList[0])
    }

    override fun onCancelBtnClick(dialog: Dialog) {
    }
}
