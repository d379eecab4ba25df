/*
 * Handles the confirm dialog for overwriting an existing home bookmark. Confirming gives the first
 * match the parent's save time, updates it, closes the dialog and shows a success toast, while
 * cancelling only closes it. Unlike the bookmark-list handler, it dismisses the dialog instance
 * passed to it.
 */
package com.zendarel.sharkbrowser.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.widget.Toast
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.widget.CommonNoTitleDialog
import com.zendarel.sharkbrowser.db.DaoHelper

class HomeBookmarkOverwriteCallback(private val list: List<HomeBookmarkBean>, private val parent: FaviconSaveCallback) : CommonNoTitleDialog.BtnClickCallback {
    @SuppressLint("SimpleDateFormat")
    override fun onConfirmBtnClick(dialog: Dialog) {
        // The list is never empty, because FaviconSaveCallback creates this handler only for one
        // or more matches.
        list[0].updateTime = parent.saveTime
        val daoSession = DBManager.daoSession!!
        DaoHelper.update(daoSession.homeBookmarkBeanDao, list[0])
        dialog.dismiss()
        // runOnUiThread runs the toast at once on the UI thread, or posts it there from any other
        // thread.
        parent.menu!!.activity!!.runOnUiThread {
            val toast = Toast.makeText(parent.menu!!.activity!!, R.string.saveSuccess, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    override fun onCancelBtnClick(dialog: Dialog) {
        dialog.dismiss()
    }

}
