/*
 * Lets the user pick a destination folder and moves the files named in the launching intent's
 * "srcPaths" extra into it, then returns the outcome to the caller. Browsing starts at the privacy
 * directory when the first source path lies inside it, and at the download directory otherwise.
 * destPath holds the folder on screen, and each loadData call lists that folder's subfolders,
 * hides the sources themselves and recomputes whether a move is allowed. Tapping an item goes one
 * folder deeper, while the toolbar arrow and the back key step up through backUpDirectory until
 * the root, where the activity closes.
 */
package com.zendarel.sharkbrowser.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.litesuits.common.io.FileUtils
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.adapter.MoveFilesAdapter
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.ext.LogUtils
import com.zendarel.sharkbrowser.ext.dealEmptyView
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import kotlinx.android.synthetic.main.activity_move_files.*
import java.io.File

class MoveFilesActivity : BaseActivity(), View.OnClickListener {

    private var mDownloadAdapter: MoveFilesAdapter? = null
    /**
     * Absolute paths of the files to move, read once from the intent; only the first entry decides
     * the storage area and the clickability check.
     */
    private var srcPaths: Array<String>? = null
    private var mIsPrivateSpace = false
    private val mDownloadFileBeanList = mutableListOf<DownloadFileBean>()
    /**
     * Folder shown on screen and target of the move; initData overwrites this start value, and
     * item taps and backUpDirectory change it before each reload.
     */
    private var destPath: String? = FileManager.getDownloadFileDir()
    /**
     * Recomputed by every loadData; when false, lifting a finger off the move button only shows a
     * toast.
     */
    private var moveButtonIsClickable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move_files)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        // initView must run first so the adapter exists, and initData must run before loadData
        // because loadData reads srcPaths and mIsPrivateSpace.
        initView()
        initData()
        loadData()
    }

    private fun initView() {
        moveButton.setOnClickListener(this)
        cancel.setOnClickListener(this)
        toolbar.setNavigationOnClickListener {
            backUpDirectory()
        }
        commonList.layoutManager = LinearLayoutManager(this)
        mDownloadAdapter = MoveFilesAdapter(this, mDownloadFileBeanList)
        commonList.adapter = mDownloadAdapter
        mDownloadAdapter!!.setOnItemClickListener(object : CommonRecyclerAdapter.OnItemClickListener<DownloadFileBean> {
            override fun onItemClick(position: Int, data: DownloadFileBean) {
                // destPath is set before the reload so the clickability check in loadData compares
                // against the newly opened folder.
                destPath = data.localPath
                loadData(data)
            }

            override fun onItemLongClick(position: Int, data: DownloadFileBean) {
            }
        })

        // The move is triggered on touch; the click listener only handles cancel
        moveButton.setOnTouchListener { _: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_UP && moveButtonIsClickable) {
                moveFileToDirectory()
            } else if (event.action == MotionEvent.ACTION_UP) {
                showToast(this, "该文件已在当前目录中")
            }
            // Returning true consumes every touch, so the button's click callback never fires,
            // which is why the moveButton branch in onClick stays empty.
            true
        }
    }

    private fun initData() {
        val bundle = intent.extras
        srcPaths = bundle?.getStringArray("srcPaths")
        // Requires the srcPaths extra. The storage area follows the first source only: if its path
        // contains the privacy directory, that directory becomes the root, otherwise the download
        // directory does.
        mIsPrivateSpace = if (srcPaths!!.isNotEmpty() && srcPaths!![0].contains(FileManager.getPrivacyFileDir()!!)) {
            destPath = FileManager.getPrivacyFileDir()
            true
        } else {
            destPath = FileManager.getDownloadFileDir()
            false
        }
    }

    /**
     * With no bean, the root of the current storage area is listed under default titles; with a
     * bean, its folder is listed, titled by its name and breadcrumb.
     */
    private fun loadData(bean: DownloadFileBean? = null) {
        val local: String?
        if (null == bean) {
            tv_title.text = getString(R.string.fileManager)
            movePath.text = getString(R.string.selected_filemanager)
            local = if (mIsPrivateSpace)
                FileManager.getPrivacyFileDir()
            else
                FileManager.getDownloadFileDir()
        } else {
            tv_title.text = bean.downloadName
            movePath.text = getLocationByPath(bean.localPath)
            local = bean.localPath
        }
        File(local).mkdirs()
        val downloadFileBeanList = FileManager.getchildDirs(local!!)
        // Mark the entries that are the source files themselves so they are hidden
        for (downloadFileBean in downloadFileBeanList) {
            srcPaths!!.filter {
                // An entry counts as a source when a source path contains it and their lengths
                // differ by at most one, e.g. source /r/DOWNLOAD/a/ against entry /r/DOWNLOAD/a,
                // so a folder being moved cannot be opened as its own target.
                it.contains(downloadFileBean.localPath) && Math.abs(it.length - downloadFileBean.localPath.length) < 2
            }.forEach {
                downloadFileBean.state = DownloadFileBeanState.DOWNLOADFAIL.ordinal
            }
        }
        mDownloadAdapter?.clear()
        // Only DOWNLOADSUCCESS entries are kept, which drops the sources just marked DOWNLOADFAIL.
        mDownloadAdapter!!.data = downloadFileBeanList.filter {
            it.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
        }
        commonList.dealEmptyView(R.drawable.file_empty_folder, this.getString(R.string.this_empty_folder), dpToPx(this, 45))
        val base = if (mIsPrivateSpace)
            FileManager.getPrivacyFileDir()
        else
            FileManager.getDownloadFileDir()
        // At the root (base contains destPath), the move is refused when the first source's parent
        // is contained in the root path or equals destPath; elsewhere it is refused only when that
        // parent equals destPath. E.g. source /r/DOWNLOAD/a.mp4 with destPath /r/DOWNLOAD has
        // parent /r/DOWNLOAD, so moving is disabled.
        moveButtonIsClickable = when {
            srcPaths == null -> {
                File(srcPaths!![0]).parent != destPath
            }
            base!!.contains(destPath!!) -> {
                !(base.contains(File(srcPaths!![0]).parent) || File(srcPaths!![0]).parent == destPath)
            }
            else -> {
                File(srcPaths!![0]).parent != destPath
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancel -> finish()
            R.id.moveButton -> {
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            backUpDirectory()
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Cuts the path at the storage folder name, splits it on slashes, drops the first segment and
     * joins the rest with '>' after the fixed prefix, closing with ')'; e.g. /r/DOWNLOAD/a/b
     * yields the prefix followed by a>b).
     */
    private fun getLocationByPath(path: String): String {
        val temp = if (mIsPrivateSpace)
            path.substring(path.indexOf(".Privacy/"))
        else
            path.substring(path.indexOf("DOWNLOAD/"))

        val pathSplit = temp.split("/")
        var str = "(已选:文件管理>"
        for (index in 1 until pathSplit.size) {
            str += if (index == pathSplit.size - 1) {
                pathSplit[index] + ")"
            } else {
                pathSplit[index] + ">"
            }
        }
        return str
    }

    private fun moveFileToDirectory() {
        // With no sources or an empty destination nothing happens and the activity stays open.
        if (srcPaths!!.isNotEmpty() && !destPath.isNullOrEmpty()) {
            val data = Intent()
            val bundle = Bundle()
            try {
                srcPaths?.forEach {
                    // Sources already inside destPath are skipped; the parent is compared both
                    // with and without a trailing slash.
                    if ((File(it).parent + "/") == destPath || File(it).parent == destPath) {

                    } else {
                        val start = System.currentTimeMillis()
                        FileUtils.moveToDirectory(File(it), File(destPath), false)
                        LogUtils.log(this, "ttt", "time" + (System.currentTimeMillis() - start))
                    }
                }
                bundle.putInt("success", 1)
                bundle.putString("destPath", destPath)
            } catch (e: Exception) {
                bundle.putInt("success", 0)
                bundle.putString("destPath", "")
                e.printStackTrace()
            }
            data.putExtras(bundle)
            // RESULT_OK is returned in both outcomes; callers tell them apart by the success flag.
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * Steps one level up. When the root path contains destPath, the activity finishes; otherwise
     * destPath becomes its parent, which is shown as the root when the root path contains it and
     * as a plain folder otherwise. Any exception also closes the activity.
     */
    private fun backUpDirectory() {
        try {
            val base = if (mIsPrivateSpace) {
                FileManager.getPrivacyFileDir()
            } else {
                FileManager.getDownloadFileDir()
            }
            if (!base!!.contains(destPath!!)) {
                val parent = File(destPath).parent
                if (base.contains(parent)) {
                    destPath = parent
                    loadData()
                } else {
                    val downloadFileBean = DownloadFileBean()
                    downloadFileBean.localPath = parent
                    downloadFileBean.downloadName = File(parent).name
                    destPath = parent
                    loadData(downloadFileBean)
                }
            } else {
                finish()
            }
        } catch (e: Exception) {
            finish()
            e.printStackTrace()
        }
    }
}
