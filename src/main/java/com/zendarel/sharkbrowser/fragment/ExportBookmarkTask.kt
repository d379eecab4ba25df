/*
 * Runs on a background thread to write the fragment's bookmarks as an HTML file in the OTHER group
 * folder and record that file as a finished download. Results return to the UI thread through
 * small callback objects: ExportFailureToast on empty HTML, ExportSuccessDialog after saving,
 * ExportErrorToast on any exception, and DismissLoadingPopup in every case through the finally
 * block.
 */
package com.zendarel.sharkbrowser.fragment

import com.hpplay.common.utils.FileUtil
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow
import com.calsavik.base.util.TimeUtils

import java.text.SimpleDateFormat
import java.util.Locale


import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ExportBookmarkTask(
        private val fragment: BookmarkFragment,
        private val loadingPopupWindow: LoadingPopupWindow
) : (AnkoAsyncContext<BookmarkFragment>) -> Unit {
    /**
     * 导出书签到文件夹的任务
     */
    override fun invoke(context: AnkoAsyncContext<BookmarkFragment>) {
        try {
            // The name carries only the day, so two exports on the same day write the same file
            // and share one database record.
            val downloadName = "bookmarks_${TimeUtils.formatNow(SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()))}.html"
            val localPath = "${FileManager.getGroupPath(FileGroup.OTHER)}$downloadName"
            var html: String = fragment.generateBookmarksHtml().toString()
            // An empty export shows the failure toast and returns early; the finally block still
            // dismisses the popup.
            if (html.isEmpty()) {
                context.uiThread(ExportFailureToast(fragment))
                return
            }
            FileUtil.string2File(fragment.generateBookmarksHtml().toString(), localPath)
            // Looks up an existing record with this name so a repeat export on the same day
            // replaces that row instead of adding one.
            val query = DBManager.daoSession?.downloadFileBeanDao?.queryBuilder()?.run {
                this.where(DownloadFileBeanDao.Properties.DownloadName.eq(downloadName))
            }
            // 记录文件下载信息
            val downloadFile = query?.list()?.firstOrNull() ?: DownloadFileBean()
            downloadFile.downloadName = downloadName
            downloadFile.localPath = localPath
            downloadFile.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
            downloadFile.fileGroup = FileGroup.DOWNLOAD.name
            // nanoTime is a monotonic counter rather than wall-clock time, while createTime stores
            // epoch milliseconds as a string.
            downloadFile.createDateTimeStamp = System.nanoTime()
            downloadFile.createTime = System.currentTimeMillis().toString()
            // If daoSession is null the record is skipped, but the success dialog is still shown.
            DBManager.daoSession?.downloadFileBeanDao?.insertOrReplace(downloadFile)
            context.uiThread(ExportSuccessDialog(fragment))
        } catch (e: Exception) {
            // Any exception, including a failed file write, shows the error toast instead of the
            // success dialog.
            context.uiThread(ExportErrorToast(fragment))
        } finally {
            context.uiThread(DismissLoadingPopup(loadingPopupWindow))
        }
    }
}
