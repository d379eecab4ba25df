/*
 * Runs the browser activity's startup jobs in order on one background thread: an app update check,
 * reset of unfinished downloads to paused, an evening reminder about finished videos and novels,
 * and an optional jump into the local novel reader. Creating the object starts the work, and no
 * other call is needed. Each database step reads DBManager.daoSession with !!, so the session must
 * exist before construction. Only the reader jump is posted back to the UI thread with
 * runOnUiThread.
 */
package com.zendarel.sharkbrowser.module.browser

import android.app.Dialog
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.ext.isToday
import com.zendarel.sharkbrowser.ext.isWithinDailyWindow
import com.zendarel.sharkbrowser.manager.LocalNovelReaderManager
import com.zendarel.sharkbrowser.manager.NotificationHelper
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.presenter.CheckUpdateContract
import com.zendarel.sharkbrowser.presenter.CheckUpdatePresenter
import com.zendarel.sharkbrowser.widget.UpdateDialog
import com.zendarel.sharkbrowser.db.dbQuery
import com.zendarel.sharkbrowser.db.dbUpdate
import org.jetbrains.anko.doAsync
import java.text.SimpleDateFormat
import java.util.Date

class BrowserAsyncTask(private val mAct: BrowserActivity){
    /**
     * The jobs run one after another inside a single lambda, so an exception in one step skips
     * every step after it.
     */
    init {
        //开始异步任务
        doAsync {
            //检测应用更新
            checkAppUpdate()
            //应用启动时将未下载完的将状态设置为暂停
            changeUnDownloadSuccessTaskToPauseState()
            //通知判断
            notifyJudge()
            //自动进入小说阅读器
            autoEnterNovelReader()
        }
    }

    private fun autoEnterNovelReader(){
        // The setting holds a pending local file path, and the text "无" means nothing is pending.
        val intentJump = SettingsManager.getIntoReader()
        if (SettingsManager.isIntoReader() && intentJump != "无"){
            // The bean passed to the reader carries only the file path and an empty name.
            val mDownload = DownloadFileBean()
            mDownload.localPath = intentJump
            mDownload.downloadName = ""
            // The setting is reset to "无" before the jump so the reader opens only once and not
            // again on the next launch.
            SettingsManager.setIntoReader("无")
            // This runs on the background thread, so the activity call is posted to the UI thread.
            mAct.runOnUiThread {
                LocalNovelReaderManager.jumpLocalNovelReader(
                    mAct,
                    mDownload
                )
            }
        }
    }

    private fun changeUnDownloadSuccessTaskToPauseState(){
        val manager = DBManager.daoSession!!
        // Download states are stored as enum ordinals, so reordering DownloadFileBeanState would
        // change which stored rows this query matches.
        val queryList = manager.downloadFileBeanDao.dbQuery().where(
            DownloadFileBeanDao.Properties.State.`in`(
                DownloadFileBeanState.DOWNLOADING.ordinal,
                DownloadFileBeanState.WAITTODOWNLOAD.ordinal
            )
        ).list()
        if (queryList.isNotEmpty()) {
            for (bean in queryList) {
                // Rows that were downloading or waiting when the app last stopped become paused,
                // and each row is updated on its own.
                bean.state = DownloadFileBeanState.PAUSEDOWNLOAD.ordinal
                manager.downloadFileBeanDao.dbUpdate(bean)
            }
        }
    }

    private fun checkAppUpdate(){
        //检测更新
        CheckUpdatePresenter(object : CheckUpdateContract.View() {
            override fun showUpdate(
                forceUpdate: Boolean,
                versionName: String,
                apkUrl: String,
                content: String
            ) {
                val mUpdateDialog = UpdateDialog(mAct)
                // The third argument is the opposite of forceUpdate, so a forced update passes
                // false.
                mUpdateDialog.showUpdateDialog(versionName, content, !forceUpdate)
                mUpdateDialog.setBtnClickCallback(object : UpdateDialog.BtnClickCallback {
                    override fun onCancelBtnClick(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onConfirmBtnClick(dialog: Dialog) {
                        // On confirm, the APK address goes to the browser's own downloader with
                        // type "apk", and then the dialog closes.
                        mAct.mBrowserImpl.toDownload(apkUrl, "apk", true)
                        dialog.dismiss()
                    }
                })
            }
        }).checkUpdate()
    }

    //通知判断是否进行了推送
    private fun notifyJudge() {
        // 在应用启动时创建通道
        NotificationHelper.createChannels()
        // 格式化当前时间
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val formattedTime = formatter.format(Date())
        if (isToday(formattedTime)) {
            // Reminders are checked only inside the daily window passed as 20, 0, 23, 59.
            if (isWithinDailyWindow(System.currentTimeMillis(), 20, 0, 23, 59)) {
                val mDBManager = DBManager.daoSession!!
                // Only rows with IsSee equal to 1 are loaded.
                val queryReadListsData = mDBManager.downloadFileBeanDao.queryBuilder().where(
                    DownloadFileBeanDao.Properties.IsSee.eq(1)
                ).build().list()
                // A row counts as a finished video when its path ends in mp4 or m3u8 and its state
                // is DOWNLOADSUCCESS. For example, a.mp4 that downloaded counts, but a paused
                // b.m3u8 does not.
                val mVideoData = queryReadListsData.filter { it ->
                    (it.localPath.endsWith("mp4") || it.localPath.endsWith("m3u8")) && it.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                }
                val mDBManager1 = DBManager.daoSession!!
                val queryReadListsData1 = mDBManager1.downloadFileBeanDao.queryBuilder().where(
                    DownloadFileBeanDao.Properties.IsSee.eq(1)
                ).build().list()
                // The match is on the bare suffix "txt" with no dot, and the row must also be
                // DOWNLOADSUCCESS.
                val mNovelData = queryReadListsData1.filter { it ->
                    it.localPath.endsWith("txt") && it.state == DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
                }
                // Video and novel reminders are checked separately and pass different last
                // arguments, 1002 and 1001, so one call can show both.
                if (mVideoData.isNotEmpty()) {
                    val title = SharkApp.instance.resources.getString(R.string.app_name)
                    val content =
                        SharkApp.instance.resources.getString(R.string.notification_video_content)
                    NotificationHelper.showNotification(
                        title,
                        content,
                        R.raw.water_drop,
                        System.currentTimeMillis(),
                        1002
                    )
                }
                if (mNovelData.isNotEmpty()) {
                    val title = SharkApp.instance.resources.getString(R.string.app_name)
                    val content =
                        SharkApp.instance.resources.getString(R.string.notification_novel_content)
                    NotificationHelper.showNotification(
                        title,
                        content,
                        R.raw.water_drop,
                        System.currentTimeMillis(),
                        1001
                    )
                }
            }
        }
    }
}
