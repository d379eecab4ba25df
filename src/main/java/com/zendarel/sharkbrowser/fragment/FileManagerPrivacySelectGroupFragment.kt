/*
 * Shows the file groups as tiles and opens a file selection screen for the tapped group, either
 * for making files private or for compressing them, depending on the constructor value.
 * initFragment sets the title, wires the back button and builds the tiles. Each tile stores its
 * FileGroup as a view tag, which countGroupFileSize reads in the background to fill in per-group
 * file counts. Counts are computed once after the tiles are built and again whenever an opened
 * selection screen exits.
 */
package com.zendarel.sharkbrowser.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.forEachChild
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.widget.customview.WeightFlowLayout
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

/**
 * feature must be TYPE_PRIVACY or TYPE_COMPRESS; any other value makes initFragment return before
 * the back button or tiles are set up.
 */
class FileManagerPrivacySelectGroupFragment(private val feature: Int) : BaseFragment() {

    companion object {
        const val TYPE_PRIVACY = 0
        const val TYPE_COMPRESS = 1
    }

    override fun initFragment() {
        val tvTitle = requireView().findViewById<TextView>(R.id.select_file_group_describe)
        when (feature) {
            TYPE_PRIVACY -> tvTitle.text = "选择文件设为私密"
            TYPE_COMPRESS -> tvTitle.text = "选择文件进行压缩"
            else -> return
        }
        requireView().findViewById<ImageView>(R.id.fileManagerPrivacySelectBack).setOnClickListener {
            removeFragmentFromActivity(this)
        }
        initFileGroupState()
    }

    private fun countGroupFileSize() {
        // Counting runs off the main thread; each count is posted back to its tile through
        // uiThread.
        doAsync {
            val flowLayout =
                requireView().findViewById<WeightFlowLayout>(R.id.privacyFileGroupLayout)
            flowLayout.forEachChild { groupView ->
                val fileGroup = (groupView.getTag(R.id.file_group_tag)) as? FileGroup ?: return@forEachChild
                if (fileGroup == FileGroup.DOWNLOAD) {
                    // Downloads are counted from database rows, not from disk, and limit(20) caps
                    // the shown number at 20.
                    val list = DBManager.daoSession!!.downloadFileBeanDao.queryBuilder()
                        .where(DownloadFileBeanDao.Properties.FileGroup.eq(FileGroup.DOWNLOAD.name))
                        .limit(20)
                        .build().list()
                    val size = list?.size ?: 0
                    uiThread {
                        groupView.findViewById<TextView>(R.id.file_group_num).text = "$size"
                    }
                    return@forEachChild
                }
                // Other groups are counted from the files found under the group's folder, keeping
                // only entries whose url is non-empty.
                val fileList =
                    FileManager.getAllChildFiles(File(FileManager.getGroupPath(fileGroup)))
                val size = fileList.filter { post -> post.url?.isNotEmpty() ?: false }.size

                uiThread {
                    groupView.findViewById<TextView>(R.id.file_group_num).text = "$size"
                }
            }
        }
    }

    //初始化分类状态
    private fun initFileGroupState() {
        val flowLayout =
            requireView().findViewById<WeightFlowLayout>(R.id.privacyFileGroupLayout)

        // Clearing first keeps repeated calls from adding a second set of tiles.
        flowLayout.removeAllViews()
        FileGroup.values().forEach { fileGroup ->
            if (fileGroup.icon == 0) return@forEach
            val inflate = View.inflate(context, R.layout.item_file_type, null)
            // This tag is how countGroupFileSize matches a tile to its group.
            inflate.setTag(R.id.file_group_tag, fileGroup)
            inflate.findViewById<ImageView>(R.id.file_group_icon).setImageResource(fileGroup.icon)
            inflate.findViewById<TextView>(R.id.file_group_name).text = fileGroup.groupName
            inflate.setOnClickListener {
                val fragment = when (feature) {
                    TYPE_PRIVACY -> FileManagerPrivacySelectFileFragment(fileGroup)
                    TYPE_COMPRESS -> FileManagerCompressSelectFileFragment(fileGroup)
                    else -> return@setOnClickListener
                }
                // Refreshes every tile's count when the selection screen closes.
                fragment.setExitCallback {
                    countGroupFileSize()
                }
                activity?.addFragment(android.R.id.content, fragment)
            }
            val layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            flowLayout.addView(inflate, layoutParams)
        }
        countGroupFileSize()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_file_manager_privacy_select_group
    }
}
