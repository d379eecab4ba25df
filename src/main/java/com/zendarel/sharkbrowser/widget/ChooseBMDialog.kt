/*
 * Shows a bottom-anchored picker that reports each tapped choice to a callback as one of the
 * companion's position codes. The folder choice is made visible only when the bookmark table holds
 * at least one row with an empty Url that is not marked "del". The close row only dismisses the
 * dialog. Like the folder row, it gets its listener only when the database session is available.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.TextView

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.ext.screenHeight
import com.zendarel.sharkbrowser.ext.screenWidth

class ChooseBMDialog(context: Context) : Dialog(context, R.style.commonDialog) {
    private var callback: ChooseBMDialog.BtnClickCallback?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_bookmark)

        val dialogWindow: Window? = window
        dialogWindow?.setWindowAnimations(R.style.dialogAnim)
        dialogWindow?.setGravity(Gravity.BOTTOM)

        setCanceledOnTouchOutside(true)
        val lp = window?.attributes
        // Width is the smaller screen side, so for 1080x2340 it is 1080 in portrait, and it is
        // still 1080 in landscape at 2340x1080.
        lp?.width =  context.screenWidth.coerceAtMost(context.screenHeight)
        window?.attributes = lp

        findViewById<TextView>(R.id.homeList).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                callback?.onChooseClick(this@ChooseBMDialog, HOMELIST)
            }

        })
        findViewById<TextView>(R.id.bookMarkList).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                callback?.onChooseClick(this@ChooseBMDialog, BOOKMARKLIST)
            }

        })
        // If daoSession or its DAO is null, the whole block is skipped, leaving the folder and
        // close rows without listeners.
        val bookmarkBeanDao = DBManager.daoSession?.bookmarkBeanDao
        if (bookmarkBeanDao != null) {
            // Loads every row whose Url equals the empty string, then filters in memory rather
            // than in the query.
            val folders = bookmarkBeanDao.queryBuilder().where(BookmarkBeanDao.Properties.Url.eq("")).build().list()
            // 只统计未标记删除的项
            val liveFolders = folders.filter { s-> s.action!="del"}
            // With no live rows, the folder row keeps the layout's visibility, but its listener
            // below is still attached.
            if (liveFolders.isNotEmpty()){
                findViewById<TextView>(R.id.bookMarkFolder).visibility =View.VISIBLE
            }
            findViewById<TextView>(R.id.bookMarkFolder).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    callback?.onChooseClick(this@ChooseBMDialog, BOOKMARKFOLDER)
                }

            })
            // Dismisses directly, and the callback is not told.
            findViewById<TextView>(R.id.close).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    this@ChooseBMDialog.dismiss()
                }

            })
        }
    }
    /**
     * Listeners read the field at click time, so setting it after show still works.
     */
    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    interface BtnClickCallback {
        fun onChooseClick(dialog: Dialog, position: Int)
    }
    /**
     * Values passed as the position argument of onChooseClick, one for each tappable choice.
     */
    companion object {
        const val HOMELIST : Int = 0
        const val BOOKMARKLIST : Int = 1
        const val BOOKMARKFOLDER : Int = 2
    }
}
