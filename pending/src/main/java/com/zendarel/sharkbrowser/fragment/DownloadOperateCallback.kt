/*
 * Handles the button actions of a dialog for one downloaded file: adding it to a reader bookshelf,
 * moving files into private space, renaming, sharing through a chooser and copying its URL. The
 * file is read through a Ref.ObjectRef holder at each click, so each handler sees whatever element
 * holds at that moment. The list is used only by the private-space move. Each handler dismisses
 * the dialog as its last step, and the send handler also does so on its failure path.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.core.content.FileProvider
import com.google.android.gms.analytics.HitBuilders
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.LocalNovelBeanDao
import com.zendarel.sharkbrowser.ext.getMimeType
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.manager.PrivacyManager
import com.zendarel.sharkbrowser.widget.OpretaDownloadFileDialog
import com.calsavik.library.novelreader.CollBookHelper
import com.calsavik.library.novelreader.ReaderDatabaseManger
import com.calsavik.library.novelreader.model.local.BookShelfManager
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The fragment supplies context, the activity and the list refresh; isPrivate picks which way the
 * private-space button moves files.
 */
class DownloadOperateCallback(private val fragment: DownloadFragment,
                              private val bean: Ref.ObjectRef<DownloadFileBean>,
                              private val isPrivate: Boolean,
                              private val list: List<DownloadFileBean>) : OpretaDownloadFileDialog.BtnClickCallback {



    override fun onAddBookSelfClick(dialog: Dialog) {
        val session = DBManager.daoSession!!
        // Counts stored novels whose local path equals this file's path, so the same path is never
        // added to the shelf twice; zero means it is not there yet.
        val currentNumb = session.localNovelBeanDao.queryBuilder().where(LocalNovelBeanDao.Properties.LocalPath.eq(bean.element!!.localPath)).build().list().size
        if (currentNumb == 0) {
            // Builds a book from the file and its download name, saves it through the helper by
            // object and by id, then puts it on the shelf.
            val book = ReaderDatabaseManger.convertCollBook(File(bean.element!!.localPath), bean.element!!.downloadName!!)
            CollBookHelper.instance().saveBook(book, true)
            CollBookHelper.instance().saveBookById(book.id, true)
            BookShelfManager.instance().addBook(book)
        } else {
            fragment.activity.showToast("书架中已存在")
        }
        dialog.dismiss()
    }



    override fun onMove2privateSpace(dialog: Dialog) {
        try {
            // When isPrivate is true, the listed files go to the privacy directory, and then the
            // fragment's shown list and speed display are updated.
            if (isPrivate) {
                FileManager.moveFilesOrDirs(FileManager.getPrivacyFileDir()!!, list)
                fragment.setDownloadList(list)
                fragment.notifyNetSpeed(false)
            } else {
                fragment.enterPrivateSpace()
                PrivacyManager(fragment.context!!).moveFileToPrivateSpace()
            }
        } catch (e: Exception) {
            // Any exception from either branch posts PrivateSpaceFailure to a Handler instead of
            // handling it inline; the dialog is still dismissed below.
            Handler().post(PrivateSpaceFailure(this))
        }
        dialog.dismiss()
    }


    override fun onReNameBtnClick(dialog: Dialog) {
        fragment.reNameFile(bean.element!!)
        dialog.dismiss()
    }


    override fun onSendFileBtnClick(dialog: Dialog) {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            // The authority is the package name plus ".fileProvider", which has to match the
            // FileProvider declared for the app, or getUriForFile throws and the failure toast is
            // shown.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(fragment.context,
                    fragment.context.packageName + ".fileProvider", File(bean.element!!.localPath)))
            intent.type = File(bean.element!!.localPath).getMimeType()
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Grants read access so the receiving app can open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            fragment.startActivity(Intent.createChooser(intent, "发送文件"))
        } catch (e: Exception) {
            e.toString()
            fragment.activity.showToast("发送失败")
            dialog.dismiss()
            return
        }

        // Reached only when the chooser was started without an exception.
        SharkApp.instance.getTracker()?.send(HitBuilders.EventBuilder().setCategory("点击发送文件按钮").setAction(bean.element!!.downloadName + "\n" + bean.element!!.url).build())
        dialog.dismiss()
    }

    override fun onCopyUrlBtnClick(dialog: Dialog) {
        // An empty URL copies nothing and shows no toast, but the dialog still closes.
        if (bean.element!!.url.isNotEmpty()) {
            val clip = fragment.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clip.text = bean.element!!.url
            fragment.activity.showToast("已复制到粘贴板")
        }
        dialog.dismiss()
    }
}
