/*
 * A bottom dialog that lists target folders for moving a download and hands the user's choice to a
 * BtnClickCallback. The folders are fixed at construction, and the adapter is built from them in
 * onCreate. Choosing a row or "new folder" passes the dialog itself to the callback, so the caller
 * decides when to dismiss it; only the dismiss button closes it directly. The listeners read
 * callback when they fire, so setBtnClickCallback works before or after show, and a null callback
 * makes those taps do nothing.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.MoveFilesAdapter
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.ext.screenHeight
import com.zendarel.sharkbrowser.ext.screenWidth
import kotlinx.android.synthetic.main.dialog_move_file.*
import net.telsario.novelreader.util.DisplayUtils

class MoveFileDialog (
    context: Activity,
    private val cancelAble: Boolean = true,
    datas: ArrayList<DownloadFileBean>
    ) : Dialog(context, R.style.commonDialog) {

    private var foldersAdapter: MoveFilesAdapter? = null
    private var callback: BtnClickCallback? = null
    private var folders: ArrayList<DownloadFileBean> = ArrayList()
    /**
     * This private property shadows Dialog.context and keeps the Activity passed in.
     */
    private var context: Activity? = context

    init {
        folders = datas
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_move_file)

        val layoutParams = window?.attributes
        // The width is the shorter screen side, so in landscape the dialog stays as wide as it
        // would be in portrait.
        layoutParams?.width = context!!.screenWidth.coerceAtMost(context!!.screenHeight)
        window?.attributes = layoutParams
        window?.setWindowAnimations(R.style.dialogAnim)
        window?.setGravity(Gravity.BOTTOM)

        val folderListLayoutParams = folderList.layoutParams
        // The list height is capped at four 56dp rows: 2 folders give 112dp, while 6 folders give
        // 224dp and the list scrolls; no folders gives a height of 0.
        if (folders.size >= 4) folderListLayoutParams.height = context?.let { DisplayUtils.dp2px(it, 224f) }!!
        else folderListLayoutParams.height = context?.let { DisplayUtils.dp2px(it, 56f * folders.size) }!!
        folderList.layoutParams = folderListLayoutParams
        if (context != null) {
            val linearLayoutManager = LinearLayoutManager(context!!)
            folderList.layoutManager = linearLayoutManager
            foldersAdapter = MoveFilesAdapter(context!!, folders)
            folderList.adapter = foldersAdapter
        }
        foldersAdapter?.setOnItemMoveClickListener(object : MoveFilesAdapter.OnItemMoveClickListener {
            override fun onItemMoveClick(downloadFileBean: DownloadFileBean) {
                // The tapped folder and this dialog go to the caller's callback.
                callback?.onMoveClick(downloadFileBean, this@MoveFileDialog)
            }
        })

        newFolder.setOnClickListener {
            callback?.onNewFolderAndMove(this@MoveFileDialog)
        }
        dismiss.setOnClickListener {
            this.dismiss()
        }
    }

    interface BtnClickCallback {
        fun onMoveClick(downloadFileBean: DownloadFileBean, dialog: Dialog)
        fun onNewFolderAndMove(dialog: Dialog)
    }

    fun setBtnClickCallback(callback: BtnClickCallback){this.callback = callback}
}
