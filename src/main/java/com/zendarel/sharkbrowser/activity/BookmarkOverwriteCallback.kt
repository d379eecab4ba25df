/*
 * Handles the confirm dialog for overwriting a saved bookmark that FaviconSaveCallback found.
 * Confirming gives the first matching record the parent's save time and updates it. Either button
 * closes the activity's shared no-title dialog rather than the dialog passed in.
 */
package com.zendarel.sharkbrowser.activity

import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import android.annotation.SuppressLint
import android.app.Dialog
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.widget.CommonNoTitleDialog
import com.zendarel.sharkbrowser.db.DaoHelper

class BookmarkOverwriteCallback(private val list: List<BookmarkBean>, private val parent: FaviconSaveCallback) : CommonNoTitleDialog.BtnClickCallback {

    @SuppressLint("SimpleDateFormat")
    override fun onConfirmBtnClick(dialog: Dialog) {
        // Only the first match is touched. The list is never empty, because FaviconSaveCallback
        // creates this handler only when its query returns one or more rows.
        list[0].saveDate = parent.saveTime
        val daoSession = DBManager.daoSession!!
        DaoHelper.update(daoSession.bookmarkBeanDao, list[0])
        BrowserActivity.getCommonNoTitleDialog(parent.menu!!.activity!!)?.dismiss()
    }

    override fun onCancelBtnClick(dialog: Dialog) {
        BrowserActivity.getCommonNoTitleDialog(parent.menu!!.activity!!)?.dismiss()
    }

}
