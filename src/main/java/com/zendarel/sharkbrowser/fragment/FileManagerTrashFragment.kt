/*
 * Shows the trash group of the file manager and lets the user restore or permanently delete the
 * checked entries. A bottom bar added to the root layout holds check-all, restore and delete
 * buttons. The bar is shown with an animation when the adapter reports at least one checked item,
 * and hidden when none are checked. To restore a file, the code looks up a record keyed by a hash
 * of the trashed path to find the folder it came from. It moves the file back there, adding a time
 * suffix if a file of the same name already exists, and then drops the record. Deleting removes
 * the record and the file in a background task.
 */
package com.zendarel.sharkbrowser.fragment

import android.animation.Animator
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.litesuits.common.io.FileUtils
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.FileForma
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DeleteFileBean
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.LocalNovelBeanDao
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract
import com.zendarel.sharkbrowser.ext.getStrSuffix
import com.zendarel.sharkbrowser.ext.hashString
import com.zendarel.sharkbrowser.ext.hideViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.showViewOnYWithAnim
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.db.queryFirst
import org.jetbrains.anko.doAsync
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

class FileManagerTrashFragment : FileManagerBaseFragment(FileGroup.TRASH) {

    // Moves a trashed file back to the folder it was deleted from
    private fun restoreFileToOraginPath(bean: DownloadFileBean) {
        // Holds the trash record for this file. When it is null, no folder is known and nothing is
        // moved.
        val originalPath: DeleteFileBean?
        val fileBean = File(bean.localPath)
        // A trash entry whose file is already gone is skipped, and its record is left in place.
        if (!fileBean.exists()) {
            return
        }
        val recentBeanDao = DBManager.daoSession?.deleteFileBeanDao
        // Records are keyed by hashString(true) of the trashed path, the same key the delete
        // handler loads, so both must hash the same string.
        originalPath =  recentBeanDao?.load(bean.localPath.hashString(true))
        if (originalPath != null) {
            // The target path if the file returns under its own name. It is used for the
            // name-clash check and later to find the novel row.
            val originFile = File(originalPath?.originalPath, "${fileBean.name}")
            // Stays the trashed file unless the rename below succeeds, so a failed rename falls
            // back to moving the file under its original name.
            var moveFile = fileBean
            if (originFile.exists()) {
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.DAY_OF_MONTH, -1)
                val sdf = SimpleDateFormat("HH:mm:ss")
                val timeStamp = sdf.format(calendar.time)
                // The timestamp goes between base name and suffix, and the dot is kept:
                // "a.txt" at 12:30:05 becomes "a12:30:05.txt".
                val nowName = if (fileBean.name.contains(".")) {
                    "${fileBean.name.substringBeforeLast(".")}$timeStamp.${fileBean.name.substringAfterLast(".")}"
                } else {
                    "${fileBean.name}${timeStamp}"
                }
                // The renamed file stays in the trash folder until the move below, which carries
                // the new name into the original folder. The path is built by plain concatenation,
                // so getGroupPath must return a value ending in a separator.
                val renamedFile = File("${FileManager.getGroupPath(FileGroup.TRASH)}$nowName")
                if (fileBean.renameTo(renamedFile)) moveFile = renamedFile
            }
            try {
                // The final true tells FileUtils to create the target folder if it no longer
                // exists.
                FileUtils.moveToDirectory(moveFile, File(originalPath?.originalPath), true)
            } finally {
                // Because this is in finally, the record is removed whether or not the move
                // succeeds, and any exception from the move still propagates afterwards.
                recentBeanDao?.delete(originalPath)
            }
            // Text files are also tracked as local novels. The check compares the name's suffix
            // against the TXT suffix list.
            if (FileForma.TXT.suffix.contains(fileBean.name.getStrSuffix())) {
                //是txt,更新本地小说数据
                DBManager.daoSession?.localNovelBeanDao?.let{ dao ->
                    dao.queryFirst(LocalNovelBeanDao.Properties.LocalPath.columnName, originFile.path).firstOrNull()
                            ?.apply{
                                // Clears the stored action on the row matched by the restored path
                                // under the original name, then saves it.
                                action = ""
                                dao.update(this)
                            }
                }
            }
        }
    }

    override fun setEditMode(editMode: Boolean) {
        // Entering edit mode while the bar is already visible does nothing, so each further check
        // does not restart the show animation.
        if (editMode
                && view?.findViewById<LinearLayout>(R.id.trash_operateBox)
                ?.visibility == View.VISIBLE) return
        if (editMode) {
            // INVISIBLE rather than GONE lets the bar be laid out and measured, and post defers
            // the animation until after that layout pass.
            view?.findViewById<LinearLayout>(R.id.trash_operateBox)
                    ?.visibility = View.INVISIBLE
            view?.findViewById<LinearLayout>(R.id.trash_operateBox)?.post {
                view?.findViewById<LinearLayout>(R.id.trash_operateBox)?.showViewOnYWithAnim(200)
            }
        } else
            view?.findViewById<LinearLayout>(R.id.trash_operateBox)
                    ?.hideViewOnYWithAnim(200, object : AnimatorListenerAbsTract(){
                override fun onAnimationEnd(animation: Animator?) {
                    // GONE is set only after the hide animation ends, so the bar stays drawn while
                    // it moves.
                    view?.findViewById<LinearLayout>(R.id.trash_operateBox)
                            ?.visibility = View.GONE
                }
            })
    }

    override fun setBottomOperateBar() {
        requireContext().apply{
            // Inflated without a parent, then added to mRootLayout at full width and 44dp high,
            // pinned to the bottom.
            val mBottomOperateBar = View.inflate(this, R.layout.view_file_manager_bottom_trash_bar, null)
            val editParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(44f)
            )
            editParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            requireView().findViewById<RelativeLayout>(R.id.mRootLayout)
                    .addView(mBottomOperateBar, editParams)

            // The tag holds the button state. Null or "checkAll" means the next tap checks every
            // row; "unCheckAll" means the next tap unchecks them and leaves edit mode.
            requireView().findViewById<TextView>(R.id.trash_checkAll)
                    .setOnClickListener {
                        if (requireView().findViewById<TextView>(R.id.trash_checkAll).tag != null && requireView().findViewById<TextView>(R.id.trash_checkAll).tag != "checkAll") {
                            mFileMangerAdapter?.cancelCheckAll()
                            requireView().findViewById<TextView>(R.id.trash_checkAll).text =
                                    "全选"
                            requireView().findViewById<TextView>(R.id.trash_checkAll).tag =
                                    "checkAll"
                            setEditMode(false)
                        } else {
                            mFileMangerAdapter?.checkAll()
                            requireView().findViewById<TextView>(R.id.trash_checkAll).text =
                                    "取消全选"
                            requireView().findViewById<TextView>(R.id.trash_checkAll).tag =
                                    "unCheckAll"
                        }
                    }
            requireView().findViewById<TextView>(R.id.restoreFile)
                    .setOnClickListener {
                        setEditMode(false)
                        mFileMangerAdapter?.apply {
                            // Each checked bean leaves the list before its file is moved back, and
                            // the move runs on the calling thread.
                            checkedList?.forEach {
                                removeItem(it)
                                restoreFileToOraginPath(it)
                            }
                        }
                    }
            requireView().findViewById<TextView>(R.id.trash_delete)
                    .setOnClickListener {
                        setEditMode(false)
                        mFileMangerAdapter?.apply{
                            checkedList?.forEach { bean ->
                                removeItem(bean)
                                // File and record removal run off the main thread, one task per
                                // checked bean, after the row is already gone from the list.
                                this@FileManagerTrashFragment.doAsync {
                                    val file = File(bean.localPath)
                                    val deleteBeanDao = DBManager.daoSession?.deleteFileBeanDao
                                    val deleteBean = deleteBeanDao?.load(bean.localPath.hashString(true))
                                    // The record is dropped before the existence check, so a file
                                    // that is already missing still leaves no trash record behind.
                                    if (deleteBean != null) {
                                        deleteBeanDao?.delete(deleteBean)
                                    }
                                    if (!file.exists()) return@doAsync
                                    // Folders need FileUtils.deleteDirectory because File.delete
                                    // removes only empty directories.
                                    if (file.isDirectory) {
                                        FileUtils.deleteDirectory(file)
                                    } else {
                                        file.delete()
                                    }
                                }
                            }
                        }
                    }

        }
    }

    /**
     * A tap in the trash never opens the file. Instead it passes the row and its index in mDatas
     * to checkItem, and indexOf yields -1 if the bean is not in the list.
     */
    override fun onFileClik(data: DownloadFileBean, isFolder: Boolean) {
        mFileMangerAdapter?.apply {
            mDatas?.apply {
                val mPosition = this.indexOf(data)
                mFileMangerAdapter?.checkItem(mPosition, data, true)
            }
        }
    }

    override fun onSubPageCheck(checkedCount: Int, isAll: Boolean) {
        // Any nonzero count shows the bottom bar and zero hides it. isAll is not used here.
        if (checkedCount == 0) {
            setEditMode(false)
        } else {
            setEditMode(true)
        }
    }

}
