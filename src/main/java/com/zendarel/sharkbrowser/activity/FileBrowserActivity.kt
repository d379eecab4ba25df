/*
 * Shows a file in fileBrowserView, from either a path passed in the KEY_PATH extra or a uri
 * delivered by an intent. A path is displayed directly, and the bottom panel with save and share
 * is hidden. A uri goes through onReceiveUri: after storage permission it is copied on a
 * background thread into a temp directory. When the copy reports 1f, mTempCopyFile is set and the
 * copy is displayed on the UI thread. Save and share both act on mTempCopyFile, so they do nothing
 * until a uri copy has finished, and onNewIntent reruns the uri flow for each new intent.
 */
package com.zendarel.sharkbrowser.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View

import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile

import com.litesuits.common.io.FileUtils
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.ext.getFileName
import com.zendarel.sharkbrowser.ext.getMimeType
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.FileManager
import com.calsavik.base.utils.FileStreamUtils

import java.io.File
import java.io.FileInputStream

import kotlinx.android.synthetic.main.activity_file_browser.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FileBrowserActivity:BaseActivity() {

    companion object {
        const val KEY_PATH = "key_path"
    }

    /**
     * Built on first access, which comes from onReceiveUri, and creates the directory if it is
     * missing; "temp" is appended to the download dir string with no separator added here.
     */
    private val tempCopyDirPath: String by lazy {
        val path = FileManager.getDownloadFileDir() + "temp"
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        path
    }
    /**
     * Set only after a uri copy completes, so it stays null when a path extra was opened and save
     * and share do nothing.
     */
    private var mTempCopyFile: File? = null
    private fun copyFileToLocal() {
        mTempCopyFile?.let {
            // The saved copy keeps the temp file's name, which toLocalFileName already reduced to
            // a bare file name.
            val  savePath = FileManager.getGroupPath(FileGroup.DOCUMENT)+it.name
            // Runs on the click handler's thread, so the copy blocks the UI until it finishes.
            FileUtils.copyFile(it, File(savePath))
            runOnUiThread{
                showToast("保存成功")
            }
        }
    }

    private fun shareFile() {
        mTempCopyFile?.let {
            try {
                val share = Intent()
                share.action = Intent.ACTION_SEND
                // From API 24 the file is exposed as a content uri through FileProvider with a
                // read grant; older versions get a file uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    share.setDataAndType(FileProvider.getUriForFile(
                        this@FileBrowserActivity,
                        "com.zendarel.sharkbrowser.fileProvider",
                        File(it.path)),
                        File(it.path).getMimeType()
                    )
                } else {
                    share.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    share.setDataAndType(Uri.fromFile(File(it.path)), File(it.path).getMimeType())
                }
                // The same uri set as data is also passed as EXTRA_STREAM.
                share.putExtra(Intent.EXTRA_STREAM, share.data)
                startActivity(Intent.createChooser(share, "请选择打开方式"))
            } catch (e : Exception) {
                showToast("分享失败")
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_browser)
        fileBrowserToolbar.setNavigationOnClickListener {
            finish()
        }
        fileBrowserDownload.setOnClickListener {
            copyFileToLocal()
        }
        fileBrowserShare.setOnClickListener {
            shareFile()
        }
        val viewName :String? = intent.extras?.getString(KEY_PATH)
        // A null or empty path falls through to uri handling.
        if (viewName != null && viewName.isNotEmpty()) {
            fileBorwserBottomPanel.visibility = View.GONE
            openFileName.text = getFileName(viewName)
            openFile(viewName)
            return
        }
        onReceiveUri(intent)
    }


    override fun onDestroy() {
        super.onDestroy()
        fileBrowserView.release()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            onReceiveUri(it)
        }
    }

    // Copies the content behind the received uri into the temp directory, then opens the copy
    private fun onReceiveUri(intent: Intent) {
        requestPermission(BaseActivity.STORAGE_PERMISSIONS, "文件需要您授予存储读写权限~"){
            try {
                 val uri = intent.data
                if (uri != null) {
                    // A null descriptor throws here, and the catch below shows the failure toast.
                    val  parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")!!
                    val  stream = ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor)
                    // Name fallback order: the DocumentFile name, then getFileName of the uri
                    // path, then a nanoTime string.
                    val viewName = DocumentFile.fromSingleUri(this, uri)?.name
                        ?: uri.path?.let { getFileName(it) ?: System.nanoTime().toString() }
                        ?: System.nanoTime().toString()
                    openFileName.text = viewName
                    val copyFilePath = tempCopyDirPath
                    val destFile = File(copyFilePath, toLocalFileName(viewName))
                    // The first lambda handles exceptions thrown in the background block; use
                    // closes the stream once the copy returns.
                    doAsync({ runOnUiThread { showToast("文件打开失败") } }) { stream.use {
                        FileStreamUtils.copyStream(stream, destFile) {
                            // Only the value 1f leads to display, and any other callback value is
                            // ignored.
                            if (it == 1f) {
                                if (destFile.exists()) {
                                    mTempCopyFile = destFile
                                    uiThread {
                                        openFile(destFile.path)
                                    }
                                }
                            }
                        }
                    } }
                }
            } catch (e: Exception) {
                showToast("文件打开失败")
            }
        }

    }

    private fun openFile(filePath: String) {
        fileBrowserView.displayFile(filePath)
    }

    /**
     * For example, "../docs/a.pdf" becomes "a.pdf", while "" or ".." become a nanoTime string, so
     * destFile stays directly inside the temp directory.
     */
    private fun toLocalFileName(name: String): String {
        val baseName = File(name).name
        return if (baseName.isEmpty() || baseName == "." || baseName == "..") {
            System.nanoTime().toString()
        } else {
            baseName
        }
    }
}
