/*
 * Adapts the file-manager screen for the private space, where files from other apps are copied
 * into the open folder. setTopBar swaps in a custom bar with a title, a back button and an import
 * label. Tapping the label opens the system document chooser. The result is handled on a
 * background thread, and each picked URI is copied into mCurrentFolder. Back on the UI thread,
 * initData reloads the list and the host's refresh callback runs.
 */
package com.zendarel.sharkbrowser.fragment

import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

/**
 * 文件管理
 * 隐私空间
 */
class FileManagerPrivacyFragment(private val fileGroup: FileGroup) : FileManagerSubFragment(fileGroup) {
    companion object {
        /**
         * Matches the chooser's result in onActivityResult.
         */
        const val REQUEST_FILE_CHOOSER = 9527
    }
    override fun setTopBar() {
        val frameLayoutTopBar = requireView().findViewById<FrameLayout>(R.id.topbar)
        // Clearing the bar first keeps repeated setTopBar calls from stacking views.
        frameLayoutTopBar.removeAllViews()
        View.inflate(requireContext(), R.layout.view_file_manager_top_bar, frameLayoutTopBar)
        //设置标题
        requireView().findViewById<TextView?>(R.id.fileManagerSubTitle)?.text = fileGroup.groupName
        requireView().findViewById<ImageView?>(R.id.fileManagerSubBack)?.setOnClickListener {
            // onBackPressed gets the first chance to consume the tap; the fragment closes only
            // when it returns false.
            if (onBackPressed().not()) {
                removeFragmentFromActivity(this@FileManagerPrivacyFragment)
            }
        }
        val textViewChooseFile = TextView(context)
        textViewChooseFile.text = "相册导入文件"
        textViewChooseFile.setTextSize(14f)
        textViewChooseFile.setTextColor(
            ContextCompat.getColorStateList(
            requireContext(),
            R.color.textBlackBg))
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            // The label sits at the end of the bar, centred vertically, with a 15dp end margin.
            marginEnd = 15f.dpToPx()
        }
        frameLayoutTopBar.addView(textViewChooseFile,layoutParams)
        textViewChooseFile.setOnClickListener({
            launchFileChooser()
        })
    }
    /**
     * Set by the host through setOnRefresh. While it is null, a refresh only reloads this list.
     */
    private var mOnRefresh: (() -> Unit)? = null

    fun setOnRefresh(onRefresh: () -> Unit) {
        mOnRefresh = onRefresh
    }

    /** Reloads the private files and lets the file manager recount its groups. */
    private fun refreshFileList() {
        initData()
        mOnRefresh?.invoke()
    }

    /** Copies the picked document into the private folder shown now. */
    private fun importFile(uri: Uri) {
        // The name falls back to a System.nanoTime string when the provider gives no display name.
        // File(name).name keeps only the last path segment, so the copy always lands directly in
        // mCurrentFolder. A file that has the same name is overwritten. When openInputStream
        // returns null, nothing is copied.
        val name = DocumentFile.fromSingleUri(requireContext(), uri)?.name ?: System.nanoTime().toString()
        requireContext().contentResolver.openInputStream(uri)?.use { input ->
            File(mCurrentFolder, File(name).name).outputStream().use { input.copyTo(it) }
        }
    }

    private fun launchFileChooser(){
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"
        startActivityForResult(
            Intent.createChooser(i, "文件选择"),
            REQUEST_FILE_CHOOSER
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri: Uri? = data?.data
        if(requestCode == REQUEST_FILE_CHOOSER){
            // The copies run off the main thread. resultCode is not checked, so with null data
            // both branches are skipped and only the refresh runs.
            doAsync {
                if(uri != null){
                    importFile(uri)
                }
                //多选时传送过来的是个ClipData
                val clipData = data?.clipData
                if (clipData != null) {
                    val count = clipData.itemCount
                    for (i in 0 until count) {
                        // Each item whose URI is not null is copied in order.
                        val imageUri = clipData.getItemAt(i).uri
                        if (null != imageUri) {
                            importFile(imageUri)
                        }
                    }
                }
                // Runs on the main thread after every copy has finished, so the reloaded list
                // includes all the imported files.
                uiThread {
                    refreshFileList()
                }
            }
        }
    }
}
