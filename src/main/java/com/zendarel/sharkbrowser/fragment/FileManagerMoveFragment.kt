/*
 * Shows a picker of destination folders and passes the chosen path to the callback given at
 * construction. initFragment builds one flat list. It holds each FileGroup that has an icon,
 * except DOWNLOAD, followed depth-first by its subfolders, each tagged with its nesting level. A
 * second list holds the current folders and all their descendants. FileFolderAdapter renders the
 * first list, dims the rows whose path is in the second list and ignores taps on them, and records
 * any other tapped row in selectedFolder. The move button stays disabled until a row is selected,
 * then hands selectedFolder to the callback and removes the fragment.
 */
package com.zendarel.sharkbrowser.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.FileManager
import java.io.File

/**
 * 选择目标文件夹，并把所选路径交给回调
 */
class FileManagerMoveFragment(
    curFolderPaths: List<String> = emptyList(),
    private val call: (String) -> Unit = {}
) :
    BaseFragment() {
    override fun setLayoutId() = R.layout.fragment_file_manager_move

    init {
        // The paths are kept in the arguments, so a fragment the system recreates keeps them.
        if (curFolderPaths.isNotEmpty()) arguments = Bundle().apply { putStringArrayList(KEY_CUR_FOLDER_PATHS, ArrayList(curFolderPaths)) }
    }

    // Read back from the arguments rather than from the constructor parameter; it is empty when no
    // paths were passed, which leaves no row disabled.
    private val curFolderPaths: List<String>
        get() = arguments?.getStringArrayList(KEY_CUR_FOLDER_PATHS) ?: emptyList()

    // Set only by a row tap. The move button is enabled in that same tap, so the button's click
    // listener never runs before this has a value.
    private lateinit var selectedFolder: String

    override fun initFragment() {
        initFolderList()
        // Starts disabled so the move click below cannot read selectedFolder before any row has
        // been tapped.
        requireView().findViewById<TextView>(R.id.moveFile).isEnabled = false;
        requireView().findViewById<TextView>(R.id.moveFile).setOnClickListener {
            call.invoke(selectedFolder)
            removeFragmentFromActivity(this)
        }
        requireView().findViewById<ImageView>(R.id.fileManagerSubBack).setOnClickListener {
            removeFragmentFromActivity(this)
        }
    }


    // Group rows get level 0 and their own icon, while subfolders get icon 0 and a level of 1 or
    // more from getChildFolders, so the icon alone tells the adapter which layout to use.
    private fun initFolderList() {
        val list = mutableListOf<MoveFileData>()
        for (value in FileGroup.values()) {
            if (value.icon != 0 && value != FileGroup.DOWNLOAD) {
                val filePath = FileManager.getGroupPath(value)
                list.add(MoveFileData(value.groupName, value.icon, 0, filePath));
                getChildFolders(filePath, 0, list)
            }
        }

        // 当前所在的文件夹及其子文件夹不能作为目标
        val unEnableFolders = mutableListOf<MoveFileData>()
        // Each current path is added together with its whole subtree, so neither a current folder
        // nor any folder below it can be picked as the target.
        curFolderPaths.forEach() {
            unEnableFolders.add(MoveFileData(File(it).name, 0, 0, it))
            getChildFolders(it, 0, unEnableFolders)
        }


        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.foldList).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.foldList).isNestedScrollingEnabled = true;
        val downLoadAdapter = FileFolderAdapter(list)
        requireView().findViewById<RecyclerView>(R.id.foldList).adapter = downLoadAdapter
        downLoadAdapter.setUnEnableFolders(unEnableFolders);
    }

    data class MoveFileData(
        val name: String,
        val icon: Int,
        val folderLevel: Int,
        val filePath: String
    )

    // Appends rows in depth-first pre-order, so each folder sits directly above its own children.
    // For example, a group A holding b, which holds c, yields A at level 0, b at level 1 and c at
    // level 2. A path that does not exist adds nothing.
    private fun getChildFolders(
        path: String,
        folderLevel: Int,
        folderList: MutableList<MoveFileData>
    ) {
        val folder = File(path)
        if (!folder.exists()) {
            return
        }
        // 只保留没有下载地址的条目，即文件夹
        val childFiles = FileManager.getChildFiles(folder)
            .filter { return@filter it.url.isNullOrEmpty() }
        for (childFolder in childFiles) {
            val f = folderLevel + 1
            folderList.add(
                MoveFileData(
                    childFolder.downloadName,
                    0,
                    f,
                    childFolder.localPath
                )
            )
            getChildFolders(childFolder.localPath, f, folderList)
        }
    }

    inner class FileFolderAdapter(mDatas: MutableList<MoveFileData>) :
        CommonRecyclerAdapter<MoveFileData>(this@FileManagerMoveFragment.context!!, mDatas) {
        private var lastSelectFolderView: ImageView? = null
        /**
         * These are the two view-type ids returned by getItemViewType; onCreate inflates the group
         * layout for TYPE_GROUP and the folder layout for any other value.
         */
        private val TYPE_GROUP = 88
        private val TYPE_FOLDER = 99
        /**
         * Replaced as a whole by setUnEnableFolders; until that call, no row is disabled.
         */
        private var mUnEnableFolders: MutableList<MoveFileData> = mutableListOf()

        fun setUnEnableFolders(folders: MutableList<MoveFileData>) {
            mUnEnableFolders = folders
        }

        override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_GROUP -> {
                    val view = mInflater!!.inflate(R.layout.item_file_folder_group, parent, false)
                    ViewHolderGroup(view)

                }
                else -> {
                    val view = mInflater!!.inflate(R.layout.item_file_folder, parent, false)
                    ViewHolderFolder(view)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (mDatas[position].icon == 0) {
                TYPE_FOLDER
            } else {
                TYPE_GROUP
            }
        }

        override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: MoveFileData) {
            // A level-0 row also counts as a group. Rows built with icon 0 always have level 1 or
            // more, so this choice agrees with getItemViewType.
            val isGroup = data.icon != 0 || data.folderLevel == 0
            val itemViewHolder = if (isGroup) {
                (viewHolder as? ViewHolderGroup)?.itemView
            } else {
                (viewHolder as? ViewHolderFolder)?.itemView
            }

            itemViewHolder?.let {
                if (isGroup) {
                    val groupIcon = it.findViewById<ImageView>(R.id.group_icon)
                    groupIcon.setImageResource(data.icon)
                }
                val selectIcon = it.findViewById<ImageView>(R.id.file_select)
                // The isInitialized check avoids reading the lateinit field before the first tap.
                // Rows rebound after scrolling restore their check mark from selectedFolder, and
                // lastSelectFolderView is pointed at it so the next tap can hide it.
                val isSelected = this@FileManagerMoveFragment::selectedFolder.isInitialized &&
                        selectedFolder == data.filePath
                selectIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
                if (isSelected) lastSelectFolderView = selectIcon
                val groupName = it.findViewById<TextView>(R.id.folderName)
                groupName.text = data.name
                it.setOnClickListener {
                    // Disabled rows are matched by path, so an entry counts as disabled when its
                    // path equals the path of an entry in mUnEnableFolders.
                    if (mUnEnableFolders.any { f -> f.filePath == data.filePath }) {
                        return@setOnClickListener
                    }
                    // Hides the check mark on the previously selected row, so that only one row
                    // shows a check mark at a time.
                    lastSelectFolderView?.visibility = View.GONE
                    if (!requireView().findViewById<TextView>(R.id.moveFile).isEnabled)
                        requireView().findViewById<TextView>(R.id.moveFile).isEnabled = true;
                    selectIcon.visibility = View.VISIBLE
                    lastSelectFolderView = selectIcon
                    selectedFolder = data.filePath
                }
                if (!isGroup) {
                    // 按层级缩进
                    val folderPadding = it.findViewById<ImageView>(R.id.folder_level)
                    val layoutParams =
                        folderPadding.layoutParams as ViewGroup.MarginLayoutParams
                    // Indent grows with depth: a level-2 folder is shifted by twice the pixel
                    // value of 30dp.
                    layoutParams.leftMargin = data.folderLevel * dpToPx(30f)
                    folderPadding.layoutParams = layoutParams
                }
                // Alpha is set in both branches because a recycled row view would otherwise keep
                // the dimming of a disabled row it showed before.
                if (mUnEnableFolders.any { f -> f.filePath == data.filePath }) {
                    it.alpha = 0.5f
                } else {
                    it.alpha = 1f
                }
            }
        }

        inner class ViewHolderGroup(view: View) : Holder(view)
        inner class ViewHolderFolder(view: View) : Holder(view)
    }

    companion object {
        /**
         * Bundle key shared by the init block, which writes the paths, and the curFolderPaths
         * getter, which reads them.
         */
        private const val KEY_CUR_FOLDER_PATHS = "key_cur_folder_paths"
    }
}
