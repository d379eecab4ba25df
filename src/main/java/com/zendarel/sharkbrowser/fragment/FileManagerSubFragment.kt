/*
 * Adds edit-mode tools, folder creation and zip unpacking to a file-manager page for one file
 * group. The bottom action bar (select all, delete, more, move) acts on the checked items held by
 * the base class's adapter. onSubPageCheck takes a checked count and an all-checked flag and
 * updates the bar. A count of zero, or cancelling select-all, leaves edit mode. Deletes go through
 * a bottom dialog that asks whether to use the recycle bin, then pass that choice to the adapter.
 * Unzipping checks the database for a record at the target folder path, picks a numbered folder
 * name if one exists, unpacks on a background thread, and on success adds a record to the list and
 * offers to delete the archive through the same delete dialog.
 */
package com.zendarel.sharkbrowser.fragment

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.litesuits.common.io.FileUtils
import com.rratchet.android.compress.CompressListener
import com.rratchet.android.compress.ZipDecompressor
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.NewAndEditFolderActivity
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract
import com.zendarel.sharkbrowser.ext.addFragment
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.ext.extensionFromFilePath
import com.zendarel.sharkbrowser.ext.hideViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.showViewOnYWithAnim
import com.zendarel.sharkbrowser.ext.subString
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.module.filemanger.FileUnpackProgress
import org.jetbrains.anko.doAsync
import java.io.File
import com.zendarel.sharkbrowser.db.DaoHelper

/**
 * The group passed in goes to the base class and also decides whether the create-folder button is
 * added and shown.
 */
@SuppressLint("DefaultLocale", "SetTextI18n")
open class FileManagerSubFragment(private val fileGroup: FileGroup) :
    FileManagerBaseFragment(fileGroup) {

    /**
     * setBottomOperateBar creates this for every group but adds it to the layout only outside
     * DOWNLOAD. setEditMode hides it during edit mode and shows it again afterwards.
     */
    private var createNewFolder: ImageView? = null
    /**
     * The first access fixes the value. If the fragment has no context at that moment, the lazy
     * keeps null and later delete requests do nothing.
     */
    private val mDeleteDialog by lazy { context?.let { DeleteFileWithRecycle(it) } }

    /**
     * Any exception dismisses the progress popup with the failure id and nothing is unpacked. This
     * includes a null database session, or a local path with no slash, where substring gets an end
     * index of -1.
     */
    fun unzipFiles(data: DownloadFileBean) {
        try {
            // Drops the extension plus one more character for the dot. For example, if the
            // extension read from "photos.zip" is "zip", the end index is 10 - 3 - 1 = 6, leaving
            // "photos".
            var dirName = data.downloadName.subString(
                0,
                data.downloadName.length -
                      data.downloadName.extensionFromFilePath().length - 1
            )

            val daoSession = DBManager.daoSession!!
            // Matches records whose local path equals the archive's folder (everything before the
            // last slash) plus the new name, which is the path unPackFile writes to.
            val downloadFileBeanList = daoSession.downloadFileBeanDao.queryBuilder().where(
                DownloadFileBeanDao.Properties.LocalPath.eq(
                    "${data.localPath
                          .substring(
                              0,
                              data.localPath
                                  .lastIndexOf("/")
                          )}/$dirName"
                )
            )
                .build()
                .list()
            //目标解压目录已有记录时，提示后生成带序号的目录名
            if (downloadFileBeanList.size > 0) {
                // The numbered name is worked out only inside the prompt's callback, so nothing is
                // unpacked unless that callback runs.
                FileUnpackProgress.continueUnpackPrompt(context) {
                    var newDirName = dirName
                    var maxNum = 0
                    // The highest positive n among sibling entries ending in "(n)" gives "(n+1)".
                    // If there is none, any other entry gives "(1)".
                    File(
                        data.localPath
                    ).parentFile?.listFiles()?.forEach {
                        // The first ")" must be the last character, so "photos(2)" qualifies while
                        // "photos(2).zip" falls to the else branch.
                        if (it.name.startsWith(dirName) &&
                              it.name.contains("(") &&
                              it.name.contains(")") &&
                              it.name.indexOf(")") == it.name.length - 1
                        ) {
                            // Reads the text between the first "(" and the final ")". "photos(12)"
                            // gives 12, while "photos(a)" gives null and is skipped.
                            val num =
                                it.name
                                    .substring(
                                        it.name.indexOf("(") + 1,
                                        it.name.length - 1
                                    )
                                    .toIntOrNull()
                            if (num != null && num > maxNum) {
                                maxNum = num
                                newDirName = "${dirName}(${(num + 1)})"
                            }
                        } else if (maxNum == 0) {
                            // Because maxNum only grows, unmatched entries stop resetting the name
                            // once a numbered sibling has been seen. A "(1)" set earlier is
                            // overwritten when a numbered sibling turns up.
                            newDirName = "${dirName}(1)"
                        }
                    }
                    unPackFile(data, newDirName)
                }
            } else {
                // Without a matching record the archive unpacks into the plain name, even if a
                // folder with that name already exists on disk with no record.
                unPackFile(data, dirName)
            }
        } catch (e: Exception) {
            FileUnpackProgress.dismissPopupWindow(R.id.save_fail)
        }
    }

    /**
     * Entering edit mode slides the operate bar in. Leaving it slides the bar out, and the
     * create-folder button comes back only after the slide ends.
     */
    override fun setEditMode(editMode: Boolean) {
        // Returning here keeps an already shown bar from being animated in again.
        if (editMode && view?.findViewById<LinearLayout>(R.id.operateBox)?.visibility == View.VISIBLE) return
        if (editMode) {
            // The bar is made INVISIBLE rather than VISIBLE so it stays hidden until the posted
            // slide runs after the next layout pass.
            view?.findViewById<LinearLayout>(R.id.operateBox)?.visibility = View.INVISIBLE
            if (fileGroup != FileGroup.DOWNLOAD) createNewFolder?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.operateBox)?.post {
                view?.findViewById<LinearLayout>(R.id.operateBox)
                    ?.showViewOnYWithAnim(200L)
            }
        } else {
            view?.findViewById<LinearLayout>(R.id.operateBox)
                ?.hideViewOnYWithAnim(200L,
                    object : AnimatorListenerAbsTract() {
                        override fun onAnimationEnd(animation: Animator?) {
                            // GONE is set in the end callback so the bar stays on screen for the
                            // whole 200 ms slide.
                            view?.findViewById<LinearLayout>(R.id.operateBox)?.visibility =
                                View.GONE
                            if (fileGroup != FileGroup.DOWNLOAD) createNewFolder?.visibility =
                                View.VISIBLE
                        }
                    })
        }
    }

    /**
     * Adds a 44 dp action bar at the bottom of mRootLayout. Outside DOWNLOAD it also adds a 31 dp
     * create-folder button 9 dp from the bottom and end edges. The non-null context and
     * requireView mean this must run while the fragment has a view.
     */
    override fun setBottomOperateBar() {
        val context = this.context!!
        val bottomOperatBar =
            View.inflate(context, R.layout.view_file_manager_bottom_bar, null)
        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(44f)
        )
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        requireView().findViewById<RelativeLayout>(R.id.mRootLayout)
            .addView(bottomOperatBar, layoutParams)
        createNewFolder = ImageView(this.context)
        createNewFolder?.setImageResource(R.drawable.icon_add_black)
        createNewFolder?.adjustViewBounds = true
        if (fileGroup != FileGroup.DOWNLOAD) {
            val createNewFolderParam = RelativeLayout.LayoutParams(
                dpToPx(31f),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            createNewFolderParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            createNewFolderParam.addRule(RelativeLayout.ALIGN_PARENT_END)
            createNewFolderParam.marginEnd = dpToPx(9f)
            createNewFolderParam.bottomMargin = dpToPx(9f)
            requireView().findViewById<RelativeLayout>(R.id.mRootLayout)
                .addView(
                    createNewFolder,
                    createNewFolderParam
                )
            // Opens the folder editor with type 3 and the folder being viewed. The result comes
            // back under REQUEST_NEW_FOLDER.
            createNewFolder?.setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("type", 3)
                bundle.putString("path", mCurrentFolder)
                val context = this.context!!
                val intent = Intent(context, NewAndEditFolderActivity::class.java)
                intent.putExtras(bundle)
                startActivityForResult(intent, REQUEST_NEW_FOLDER)
            }
        }

        bottomOperatBar.findViewById<TextView>(R.id.checkAll).setOnClickListener {
            // onSubPageCheck writes this tag. A null tag or "checkAll" selects everything, while
            // "cancelCheckAll" clears the selection and leaves edit mode.
            if (requireView().findViewById<TextView>(R.id.checkAll).tag != null && requireView()
                    .findViewById<TextView>(R.id.checkAll).tag != "checkAll"
            ) {
                mFileMangerAdapter?.cancelCheckAll()
                setEditMode(false)
            } else {
                mFileMangerAdapter?.checkAll()
            }
        }
        bottomOperatBar.findViewById<TextView>(R.id.delete).setOnClickListener {
            deleteFile()
        }
        bottomOperatBar.findViewById<TextView>(R.id.More).setOnClickListener {
            this.mFileMangerAdapter?.showMoreDialog()
        }
        bottomOperatBar.findViewById<TextView>(R.id.toMove).setOnClickListener {
            // The move fragment gets the local paths of checked items whose url is null or empty,
            // with the current folder appended last. Its callback receives the chosen destination
            // path.
            activity?.addFragment(
                android.R.id.content,
                FileManagerMoveFragment(
                    mFileMangerAdapter!!.checkedList.let {
                        // unPackFile gives unpacked folders an empty url, so they pass this
                        // filter.
                        it.filter { item -> item.url.isNullOrEmpty() }
                    }.map { item -> item.localPath }.toMutableList()
                        .apply {
                            add(mCurrentFolder)
                        },
                ) { moveToFolderPath ->
                    // A copy: leaving edit mode empties the adapter's checked list.
                    val movedFiles = mFileMangerAdapter?.checkedList?.toList()
                    setEditMode(false)
                    doAsync {
                        // Keeps only items whose move did not throw, and true lets moveToDirectory
                        // create a missing destination folder. Items that fail stay listed.
                        val moved = movedFiles?.filter {
                            try {
                                FileUtils.moveToDirectory(File(it.localPath), File(moveToFolderPath), true)
                                true
                            } catch (e: Exception) {
                                false
                            }
                        }
                        // Adapter changes go back to the UI thread. If the activity is gone by
                        // then, no item is removed from the list.
                        activity?.runOnUiThread {
                            moved?.forEach {
                                mFileMangerAdapter?.removeItem(it)
                            }
                        }
                    }
                })
        }
    }

    /**
     * For example, 3 checked items enable delete, label it with the delete text plus "(3)" and
     * turn it red. Zero checked leaves edit mode instead.
     */
    override fun onSubPageCheck(checkedCount: Int, isAll: Boolean) {

        if (checkedCount > 0) {
            view?.findViewById<TextView>(R.id.delete)?.isEnabled = true
            view?.findViewById<TextView>(R.id.delete)?.text =
                this.getString(R.string.delete) + "($checkedCount)"
            view?.findViewById<TextView>(R.id.delete)
                ?.setTextColor(Color.parseColor("#ff4747"))
        } else {
            setEditMode(false)
        }
        if (isAll) {
            view?.findViewById<TextView>(R.id.checkAll)?.text =
                this.getString(R.string.cancelCheckAll)
            // The checkAll click listener reads this tag to choose between selecting and clearing.
            view?.findViewById<TextView>(R.id.checkAll)?.tag = "cancelCheckAll"
        } else {
            view?.findViewById<TextView>(R.id.checkAll)?.text =
                this.getString(R.string.checkAll)
            view?.findViewById<TextView>(R.id.checkAll)?.tag = "checkAll"
        }
    }

    /**
     * data is null when called from the bar, and is the archive's record when called after
     * unzipping. The dialog's recycle choice is passed on with it to the adapter.
     */
    private fun deleteFile(
        data: DownloadFileBean? = null,
    ) {
        mDeleteDialog?.delete { toRecycle ->
            mFileMangerAdapter?.deleteChecked(data, toRecycle)
        }
    }

    /**
     * A full-screen dialog anchored to the bottom. Its radio button holds the recycle choice, and
     * confirming reports that choice through the stored callback.
     */
    inner class DeleteFileWithRecycle(context: Context) : Dialog(context, R.style.commonDialog) {

        private var mCallBack: ((Boolean) -> Unit)? = null

        /**
         * Runs on the first show, after delete has stored the callback, so the confirm listener
         * reads mCallBack only at click time.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.dialog_delete_file_recycle)
            this.window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
            this.window?.attributes?.height = WindowManager.LayoutParams.MATCH_PARENT
            this.window?.setGravity(Gravity.BOTTOM)
            setCancelable(true)

            findViewById<TextView>(R.id.delete_file_with_recycle_cancel).setOnClickListener {
                dismiss()
            }
            // Tapping anywhere on the row flips the radio button.
            findViewById<LinearLayout>(R.id.delete_file_with_recycle_select_btn).setOnClickListener {
                findViewById<RadioButton>(R.id.delete_file_with_recycle_select).isChecked =
                    !findViewById<RadioButton>(R.id.delete_file_with_recycle_select).isChecked
            }
            findViewById<TextView>(R.id.delete_file_with_recycle).setOnClickListener {
                mCallBack?.invoke(findViewById<RadioButton>(R.id.delete_file_with_recycle_select).isChecked)
                dismiss()
            }
        }

        /**
         * Each call replaces the previous callback, so the reused dialog reports to the latest
         * caller.
         */
        fun delete(callback: (Boolean) -> Unit) {
            mCallBack = callback
            this.show()
        }
    }

    /**
     * The target folder sits next to the archive. If the archive's parent is null, the path begins
     * with the text "null".
     */
    private fun unPackFile(data: DownloadFileBean, dirName: String) {
        FileUnpackProgress.startPopupWindow(context, 300L, 100L)
        doAsync {
            val dirPath = "${File(data.localPath).parent
                ?.toString()}/$dirName"
            ZipDecompressor.unzip(data.localPath,
                "$dirPath/",
                object : CompressListener {
                    // A failure only dismisses the popup with the failure id, and no record is
                    // created.
                    override fun failed() {
                        FileUnpackProgress.dismissPopupWindow(R.id.save_fail)
                    }

                    // The record, list, database and dialogs are handled on the UI thread. If the
                    // activity is gone, none of this runs, and the popup is not dismissed here.
                    override fun success() {
                        activity?.runOnUiThread {
                            // The new record describes the unpacked folder: DOWNLOADSUCCESS state,
                            // its measured size, an empty url and the DOWNLOAD group. It is
                            // inserted first in the list.
                            val downloadBean = DownloadFileBean()
                            downloadBean.downloadName = dirName
                            downloadBean.localPath = dirPath
                            downloadBean.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                            downloadBean.totalSize = FileManager.getDirLenth(File(dirPath))
                            downloadBean.url = ""
                            downloadBean.createTime = System.currentTimeMillis().toString()
                            // createTime holds wall-clock milliseconds as text.
                            // createDateTimeStamp holds System.nanoTime, whose origin is
                            // arbitrary, so it only orders records made within one process run.
                            downloadBean.createDateTimeStamp = System.nanoTime()
                            downloadBean.fileGroup = FileGroup.DOWNLOAD.name
                            mFileMangerAdapter?.addFirstItem(downloadBean)
                            // The record is stored in the database only when the archive was
                            // unpacked at the group's root. Otherwise it lives only in the adapter.
                            if (mIsOnRootPath) {
                                val daoSession =
                                    DBManager.daoSession
                                daoSession?.downloadFileBeanDao?.let {
                                    DaoHelper.save(
                                        it,
                                        downloadBean
                                    )
                                }
                            }
                            // Scrolls to the top, where the new record was inserted.
                            requireView().findViewById<RecyclerView>(R.id.commonList).smoothScrollToPosition(0)
                            FileUnpackProgress.dismissPopupWindow(R.id.save_success)
                            val dialog =
                                Dialog(
                                    activity!!,
                                    R.style.commonDialog
                                )
                            dialog.setContentView(R.layout.dialog_delete_compressed_package)
                            dialog.window?.attributes?.width =
                                WindowManager.LayoutParams.MATCH_PARENT
                            // Not cancelable, so the dialog stays open until delete or cancel is
                            // tapped.
                            dialog.setCancelable(false)
                            dialog.findViewById<TextView>(R.id.dcpDelete)
                                .setOnClickListener {
                                    // Hands the archive's record to the same recycle dialog the
                                    // bar uses, instead of deleting the archive directly.
                                    deleteFile(data)
                                    dialog.dismiss()
                                }
                            dialog.findViewById<TextView>(R.id.dcpCancel)
                                .setOnClickListener {
                                    dialog.dismiss()
                                }
                            dialog.show()
                        }
                    }

                    // Progress updates are ignored, so the popup gives no per-file feedback.
                    override fun progress(p: Float) {

                    }
                })
        }
    }

}
