/*
 * Extends FileAdapter to list downloaded files and folders with a finish time, an image thumbnail
 * and a selection checkbox, and sends taps to mItemListener. The selection lives in the inherited
 * mCheckedList. Tapping a checkbox toggles an item and reports the count and whether all items are
 * selected. deleteChecked is the entry point for removal. It first searches the targets, folders
 * included, for paths containing ".txt" and asks for confirmation if any are found, then calls
 * deleteFile.
 */
package com.zendarel.sharkbrowser.adapter

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileForma
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.ext.getUrlSuffix
import com.zendarel.sharkbrowser.ext.loadImage2
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.widget.CommonDialog
import java.io.File
import java.text.SimpleDateFormat
import org.jetbrains.anko.doAsync

class FileMangerAdapter(private val mContext: Context, mDatas: MutableList<DownloadFileBean>) :
    FileAdapter(mContext, mDatas) {

    /**
     * 列表中是否已经有txt文件
     */
    private fun isCludeTxtFile(mCheckedList: MutableList<DownloadFileBean>): Boolean {
        var res = false

        // Keeps scanning after a hit, so the result is true if any entry contains ".txt" or is a
        // folder whose tree holds one; an empty list gives false.
        for (item in mCheckedList) {
            if (item.localPath.contains(".txt")) {
                res = true
            } else if (File(item.localPath).isDirectory) {
                if (isHaveTxt(item.localPath)) res = true
            }
        }
        return res
    }

    private fun isHaveTxt(localPath: String?): Boolean {
        var res = false
        // listFiles returns null for a path that is not a listable directory, which makes this
        // false; subfolders are searched recursively.
        val list = File(localPath).listFiles() ?: return res

        for (item in list) {
            if (item.absolutePath.contains(".txt")) {
                res = true
            }
            if (item.isDirectory && isHaveTxt(item.absolutePath)) res = true
        }
        return res
    }

    fun showMoreDialog() {
        mItemListener?.onMoreClick(mCheckedList)
    }

    /**
     * Only showSearchList sets this, and nothing in this class clears it, so every later bind
     * hides the checkbox and wires no long-press.
     */
    private var isShowSearchList: Boolean = false

    fun showSearchList() {
        isShowSearchList = true
    }

    //删除下载的文件
    private fun deleteFile(data: DownloadFileBean? = null, move2Trash: Boolean) {
        // A null data means a bulk delete of the selection: each row leaves the list at once,
        // while the file deletion or move to trash runs on a background thread via doAsync.
        if (data == null) {
            for (item in mCheckedList) {
                removeItem(item)
                doAsync {
                    FileManager.deleteFileOrMove2Trash(item, move2Trash)
                }
            }
            // Clearing happens after the loop, not inside it, so the list being iterated is not
            // changed. The all-selected flag is then true only if totalCount is 0.
            mCheckedList.clear()
            mItemListener?.onCheckedChanged(mCheckedList.size, mCheckedList.size == totalCount)
        } else {
            try {
                removeItem(data)
            } catch (e: Exception) {
            }
            doAsync {
                FileManager.deleteFileOrMove2Trash(data, move2Trash)
            }
        }
        mContext.showToast(R.string.sourceFileDeleted)
        // True matches the value the checkbox handler in onBind reports once nothing is selected.
        mItemListener?.onEditStateChanged(true)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder, realPosition: Int, data: DownloadFileBean) {
        super.onBind(viewHolder, realPosition, data)
        viewHolder?.itemView?.let {

            it.findViewById<TextView>(R.id.stateText)?.visibility = View.GONE
            //有一些情况不显示下载时间
            if (!arrayOf(
                    DownloadFileBeanState.WAITTODOWNLOAD.ordinal,
                    DownloadFileBeanState.DOWNLOADING.ordinal,
                    DownloadFileBeanState.PAUSEDOWNLOAD.ordinal,
                    DownloadFileBeanState.DOWNLOADFAIL.ordinal
                ).contains(data.state)) {
                // Reached only for states other than waiting, downloading, paused or failed.
                // createTime is read as milliseconds since the epoch, so "1000" shows one second
                // past it in the device time zone.
                if (!TextUtils.isEmpty(data.createTime)){
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    it.findViewById<TextView>(R.id.downloadTime)
                        ?.setText(formatter.format(data.createTime.toLong()))
                }else{
                    // Clearing the field keeps a recycled row from showing another file's time.
                    it.findViewById<TextView>(R.id.downloadTime)
                        ?.text = ""
                }

            }

            val imagePrint = it.findViewById<ImageView>(R.id.thumbnail)
            // Only suffixes listed in FileForma.IMG.suffix load a thumbnail from the local path.
            if (FileForma.IMG.suffix.contains(data.localPath.getUrlSuffix())) {
                imagePrint.loadImage2(data.localPath)
            }

            //点击图片
            it.findViewById<FrameLayout>(R.id.imageBox)?.run {
                setOnClickListener {
                    mItemListener?.onFileOpen(data)
                }
            }

            it.setOnClickListener {
                // Checked at tap time; a path that no longer exists is not a directory, so it goes
                // to onFileClick.
                if (File(data.localPath).isDirectory) {
                    mItemListener?.onFolderClick(realPosition, data)
                } else {
                    mItemListener?.onFileClick(realPosition, data)
                }
            }

            if (isShowSearchList) {
                it.findViewById<ImageView>(R.id.checkImage)?.visibility = View.GONE
            } else {

                it.setOnLongClickListener {
                    mItemListener?.onItemCheck(realPosition, data)
                    true
                }

                it.findViewById<ImageView>(R.id.checkImage)?.run {
                    setOnClickListener {
                        // Toggles by equality, then redraws only this row so its check image
                        // follows the new state.
                        if (mCheckedList.contains(data)) {
                            mCheckedList.remove(data)
                        } else {
                            mCheckedList.add(data)
                        }
                        mItemListener?.onCheckedChanged(mCheckedList.size, mCheckedList.size == totalCount)
                        notifyItemChanged(realPosition)
                        mItemListener?.onEditStateChanged(mCheckedList.isEmpty())
                    }
                }
            }

        }
    }

    fun deleteChecked(data: DownloadFileBean? = null, move2Trash: Boolean) {
        // The txt check looks at the single data item when one is passed in, otherwise at mCheckedList.
        if (isCludeTxtFile(if (data == null) mCheckedList else mutableListOf(data)))
            // The cast means this branch needs an activity context, and deletion happens only from
            // the confirm button.
            CommonDialog(
                mContext as AppCompatActivity,
                true,
                "删除源文件会导致书架中该书籍丢失"
            ).apply {
                setBtnClickCallback(object : CommonDialog.BtnClickCallback {
                    override fun onCancelBtnClick(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onConfirmBtnClick(dialog: Dialog) {
                        deleteFile(data, move2Trash)
                        dialog.dismiss()
                    }
                })
                show()
                setConfirmBtnText("删除")
            }
        else
            deleteFile(data, move2Trash)
    }

}
