/*
 * Shows a dialog anchored at the bottom of the screen that lets the user pick where a bookmark
 * goes: the home list, the bookmark list, or a bookmark folder. Each option click is passed to the
 * registered BtnClickCallback as one of the companion codes. The folder option is made visible
 * only when the database holds at least one entry that has an empty Url and is not marked "del".
 */
package com.zendarel.sharkbrowser.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.calsavik.ext.screenHeight
import com.calsavik.ext.screenWidth
import kotlin.math.min

class ChooseBookmarkType(context: Context) : Dialog(context,R.style.commonDialog) {
    companion object{
         const val HOMELIST = 0//主页列表
         const val BOOKMARKLIST = 1//书签列表
         const val BOOKMARKFOLDER = 2 // 书签文件夹
    }

    /**
     * Stays null until setBtnClickCallback is called, and option clicks before then do nothing.
     */
    private var callback: BtnClickCallback?= null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_bookmark)
        window?.setWindowAnimations(R.style.dialogAnim)
        window?.setGravity(Gravity.BOTTOM)
        setCanceledOnTouchOutside(true)
        val params = window?.attributes
        // Taking the smaller side keeps the dialog at portrait width in landscape; on a 1080x2340
        // screen it is 1080px wide either way.
        params?.width = min(context.screenWidth(), context.screenHeight())
        window?.attributes = params
        findViewById<TextView>(R.id.homeList).setOnClickListener {
            callback?.onChooseClick(this,HOMELIST)
        }
        findViewById<TextView>(R.id.bookMarkList).setOnClickListener {
            callback?.onChooseClick(this,BOOKMARKLIST)
        }
        val daoManager = DBManager.daoSession
        // If the dao session or its dao is null, this block is skipped, and neither the folder
        // listener nor the close listener is attached.
        daoManager?.bookmarkBeanDao?.let { it1 ->
            //判断有没有文件夹
            val bookMarkList = it1.queryBuilder()
                    .where(BookmarkBeanDao.Properties.Url.eq("")).build().list().filterNot {
                        it.action == "del"
                    }
            if (bookMarkList.isNotEmpty()){
                findViewById<TextView>(R.id.bookMarkFolder).visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.bookMarkFolder).setOnClickListener {
                callback?.onChooseClick(this,BOOKMARKFOLDER)
            }

            findViewById<TextView>(R.id.close).setOnClickListener {
                dismiss()
            }
        }
    }
    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }
    interface BtnClickCallback{
        /**
         * The dialog does not dismiss itself on an option click; the receiver gets the dialog so
         * it can dismiss it.
         */
        fun onChooseClick(dialog: Dialog,position: Int)
    }
}
