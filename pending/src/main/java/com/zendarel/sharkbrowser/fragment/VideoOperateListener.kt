/*
 * Handles the callbacks that the download list adapter raises for a DownloadFragment. It turns
 * taps, long presses, checkbox changes and edit-mode switches into work on the fragment, its host
 * activity, PlayerManager and DownloadService. Every handler reads or writes the fragment's shared
 * state: current path, item list, edit-mode flag and the flag for whether this page shows the
 * player. The fragment must therefore be attached and have its view before any callback arrives.
 * Item taps branch on download state, and finished items go on to onImageClick, which picks how to
 * open a file by its suffix.
 */
package com.zendarel.sharkbrowser.fragment

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.adapter.DownloadAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.db.bean.WebVideoBean
import com.zendarel.sharkbrowser.db.dao.DownloadFileBeanDao
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.ext.getMimeType
import com.zendarel.sharkbrowser.ext.getStrSuffix
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.ext.subString
import com.zendarel.sharkbrowser.manager.BookImporter
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.manager.StorageManager
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.module.download.DownloadService
import com.zendarel.sharkbrowser.widget.OpretaDownloadFileDialog
import com.zendarel.sharkbrowser.module.player.PlayerManager
import com.zendarel.sharkbrowser.widget.pullextend.PullExtendLayout
import com.zendarel.sharkbrowser.db.DaoHelper
import java.io.File

/**
 * Keeps no state of its own; every handler works through the fragment reference.
 */
class VideoOperateListener(private val fragment: DownloadFragment) : DownloadAdapter.VideoOperateCallback {
    /**
     * state is true when entering edit mode; notifyNetSpeed gets the negation, so it receives
     * false while editing and true after.
     */
    override fun editModeState(state: Boolean) {
        (fragment.activity as FileManagerActivity).changeViewShowState(state)
        fragment.notifyNetSpeed(!state)
    }

    /**
     * Only hides the top operation bar when the list is empty; nothing here sets it visible again.
     */
    override fun isShowTopOpreta() {
        if (fragment.mDownloadFileBeanList.size == 0){
            fragment.requireView().findViewById<LinearLayout>(R.id.topOperate).visibility=View.GONE
        }
    }

    /**
     * A player that is showing but was not opened by this page is hidden first, so this page takes
     * over the player.
     */
    override fun onDownloadingPlayVideo(data: DownloadFileBean) {
        if (!fragment.isMCurrentPageShowPlayer()){
            if(PlayerManager.isShowing()){
                PlayerManager.hide()
            }
        }
        PlayerManager.play(fragment.activity!!,data.url,data.localPath,data.downloadName,true,false,playerClickListener = object : PlayerManager.PlayerClickCallback {
            override fun onAddFavorite(playerItem: WebVideoBean) {}
            override fun onFullScreen() {}
            override fun onCollect() {}
            override fun onRefresh() {}
            override fun onGoEndDown() {}
            override fun onReleaseMask() {
                fragment.setMCurrentPageShowPlayer(false)
            }

            // When the player is released, the first entry from getDownloadStr is opened through
            // onImageClick; with an empty result nothing happens.
            override fun onRelease() {
                if (fragment.getDownloadStr().size >0){
                    onImageClick(fragment.getDownloadStr()[0])
                }
            }
        })
        // Set after play so later calls, and onReleaseMask, know this page owns the player.
        fragment.setMCurrentPageShowPlayer(true)
    }

    /**
     * If isCheckedOnClick returns true, the tap is consumed as a selection and the folder is not
     * entered.
     */
    override fun onDirItemClick(position: Int, data: DownloadFileBean) {
        if (fragment.isCheckedOnClick(position,data)){return}
        fragment.updateData(data)
        // The folder's children are read before the adapter is cleared, then swapped in as the new
        // list.
        val datas=fragment.downloadAdapter?.getChildFiles(File(data.localPath))
        fragment.downloadAdapter?.clearItems()
        fragment.downloadAdapter?.addItems(datas)
        fragment.downloadAdapter?.notifyDataSetChanged()
        fragment.downloadAdapter?.refreshState()
        // Inside a folder, notifyNetSpeed gets false and pull-to-refresh is turned off.
        fragment.notifyNetSpeed(false)
        fragment.requireView().findViewById<PullExtendLayout>(R.id.pullExtendView).setPullRefreshEnabled(false)
        val name=File(data.localPath).name
        (fragment.activity as NotifyActiviy).notifyName(name)
        // Errors here are only printed, so the list has already switched even if the size or path
        // label is not updated.
        try {
            fragment.delBookNotifyFromBookSelf(data.localPath)
            fragment.getCurrentPath()
            // The !! throws when the adapter is null; the catch above absorbs it.
            fragment.notifyDir(fragment.downloadAdapter?.getFileSize(File(data.localPath))!!)
            fragment.requireView().findViewById<TextView>(R.id.filePath).text=fragment.mCurPath
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Only the first entry fills the dialog; more entries only switch it to select-all mode.
     */
    override fun onOpreteClick(datas: MutableList<DownloadFileBean>) {
        val data=datas[0]
        // True when the current path contains the download directory; either !! throws if its path
        // is null.
        val isInRootDir=fragment.mCurPath!!.contains(FileManager.getDownloadFileDir()!!)
        fragment.updateData(data)
        var isTxt=false
        // Upper-casing makes the check case-insensitive, so a.txt and B.Txt both count.
        if (data.downloadName.toUpperCase().endsWith(".TXT")){
            isTxt=true
        }
        // True only for a non-empty url that does not start with zjzy; an empty url gives false.
        val isAllGift=if (data.url.isNotEmpty()){
            !data.url.startsWith("zjzy")
        }else{
            false
        }
        // For example, two entries give true and one gives false.
        val isSelectAll=datas.size!=1
        val dialog=OpretaDownloadFileDialog(fragment.activity!!,isAllGift,isSelectAll,isInRootDir,isTxt)
        dialog.setBtnClickCallback(object : OpretaDownloadFileDialog.BtnClickCallback{
            override fun onShortCut() {
                fragment.activity?.let { GotoFiction.createDesktopLink(it,data) }
            }

            override fun onOpenFolder() {
                fragment.activity?.let { OpenFolder.openFolder(it, File(data.localPath).parentFile) }
            }

            override fun onCopyDownloadUrl() {
                fragment.activity?.let { it.showToast(CopyUrl.copyUrl(it, data.url)) }
            }

            override fun onShowFile() {
                // Passes the fragment's isFinishing flag along with the file path.
                fragment.jumpToImageFragment(data.localPath,fragment.isFinishing)
            }

            override fun onAddBookSelf() {
                fragment.activity?.let { BookImporter.importBook(it,data) }
            }

            // Deletion goes through the host activity, which receives the single item.
            override fun onDelete() {
                (fragment.activity as FileManagerActivity).deleteEdit(data)
            }
        })
        dialog.show()
    }

    /**
     * Suffix checks run in order: apk, txt, player suffixes, rar or zip, then the system viewer.
     * Each branch returns or excludes the rest, so a file is handled by only one of them.
     */
    override fun onImageClick(data: DownloadFileBean) {
        // The analytics event is sent only when a tracker exists; its action joins the file name
        // and url with a newline.
        SharkApp.instance.getTracker()?.run {
            send(
                com.google.android.gms.analytics.HitBuilders.EventBuilder()
                        .setCategory("点击文件管理下载中页面")
                        .setAction("${data.downloadName}\n${data.url}")
                        .build()
            )
        }
        // This comparison is case-sensitive, so x.APK goes on to the later checks.
        if (getStrSuffix(data.localPath)=="apk"){
            (fragment.activity as? BaseActivity)?.installApk(File(data.localPath))
            return
        }
        // Only txt and TXT match; a mixed case such as Txt does not.
        if (getStrSuffix(data.localPath) == "txt"||getStrSuffix(data.localPath)=="TXT") {
            fragment.isOpenTxt = true
            BookImporter.importBook(fragment.activity!!,data)
            // Marks the item as seen by setting isSee to 0 and saving it; errors are swallowed, so
            // the import still counts as done.
            try {
                val session=DBManager.daoSession
                data.isSee=0
                session!!.downloadFileBeanDao?.let { DaoHelper.update(it, data) }
            }catch (e:Exception){
            }
            return
        }
        // The suffix must equal an entry of mCurDownloadFile exactly; no case folding is applied
        // here.
        if(fragment.mCurDownloadFile.any { it==getStrSuffix(data.localPath)}){
            if (!fragment.isMCurrentPageShowPlayer()){
                if(PlayerManager.isShowing()){
                    PlayerManager.hide()
                }
            }
            PlayerManager.play(fragment.activity!!,data.url,data.localPath,data.downloadName,true,false,playerClickListener = object :
                PlayerManager.PlayerClickCallback {
                override fun onAddFavorite(playerItem: WebVideoBean) {}

                override fun onFullScreen() {}

                override fun onCollect() {}

                override fun onRefresh() {}

                override fun onGoEndDown() {}

                override fun onReleaseMask() {
                    fragment.setMCurrentPageShowPlayer(false)
                }

                // Unlike onDownloadingPlayVideo, releasing this player does not open another item.
                override fun onRelease() {}
            })
            try {
                val session=DBManager.daoSession
                data.isSee=0
                session!!.downloadFileBeanDao?.let { DaoHelper.update(it, data) }
            }catch (e:Exception){
            }
            fragment.setMCurrentPageShowPlayer(true)
        }else if(getStrSuffix(data.localPath)!!.toLowerCase()=="rar"||
                getStrSuffix(data.localPath)!!.toLowerCase()=="zip"){
            // The end index is the name length minus the suffix and its dot; for movie.zip it is 9
            // - 3 - 1 = 5, and that name is appended to the unzip directory.
            val destDirPath = StorageManager.getUnzipDir() + subString(data.downloadName, 0, data.downloadName.length - getStrSuffix(data.downloadName)!!.length - 1)
            try {
                val session = DBManager.daoSession
                val name=subString(data.downloadName, 0, data.downloadName.length - getStrSuffix(data.downloadName)!!.length - 1).toString()
                // An entry with the archive's base name means it was already extracted
                if (session!!.downloadFileBeanDao.queryBuilder()
                                .where(DownloadFileBeanDao.Properties.DownloadName.eq(name))
                                .build().list().size>0){
                    fragment.activity!!.showToast("当前文件已解压")
                    return
                }
                // Extraction runs on a plain background thread; UnzipRunnable receives the
                // session, base name, this listener, the item and the target directory.
                val thread = Thread(UnzipRunnable(session,name,this,data,destDirPath))
                thread.start()
            }catch (e:Exception){
                fragment.activity!!.showToast("解压失败")
            }
        }else{
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                if (Build.VERSION.SDK_INT >= 24) {
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    intent.setDataAndType(FileProvider.getUriForFile(fragment.activity!!, "com.zendarel.sharkbrowser.fileProvider", File(data.localPath)), getMimeType(File(data.localPath)))
                } else {
                    // Older versions get a plain file URI instead.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.setDataAndType(Uri.fromFile(File(data.localPath)), getMimeType(File(data.localPath)))
                }
                fragment.activity!!.startActivity(intent)
                Intent.createChooser(intent, "请选择打开方式")
            } catch (e: Exception) {
                fragment.activity!!.showToast("暂不支持该类型")
            }
        }
    }

    /**
     * The list reloads 500 ms later through ReloadRunnable, on the looper of the thread calling
     * this.
     */
    override fun onDeleteVideo() {
        fragment.getCurrentPath()
        Handler().postDelayed(ReloadRunnable(this),500)
    }

    /**
     * With at least one item checked, delete is enabled, red and labelled with the count, e.g.
     * Delete(3). Otherwise it is grey and disabled. isEditMode is set true here but cleared only
     * in onQuiteEditMode.
     */
    override fun onCheck(checkedCount: Int, isAll: Boolean) {
        if (checkedCount>0){
            fragment.requireView().findViewById<TextView>(R.id.delete).isEnabled=true
            fragment.requireView().findViewById<TextView>(R.id.delete).text=fragment.getString(R.string.delete)+"($checkedCount)"
            fragment.requireView().findViewById<TextView>(R.id.delete).setTextColor(Color.parseColor("#ff4747"))
            fragment.isEditMode = true
        }else{
            fragment.requireView().findViewById<TextView>(R.id.delete).isEnabled=false
            fragment.requireView().findViewById<TextView>(R.id.delete).text=fragment.getString(R.string.delete)
            fragment.requireView().findViewById<TextView>(R.id.delete).setTextColor(Color.parseColor("#d8d8d8"))
        }
        // The tag records which label checkAll currently shows, cancelCheckAll or checkAll.
        if (isAll){
            fragment.requireView().findViewById<TextView>(R.id.checkAll).text=fragment.getString(R.string.cancelCheckAll)
            fragment.requireView().findViewById<TextView>(R.id.checkAll).tag="cancelCheckAll"
        }else{
            fragment.requireView().findViewById<TextView>(R.id.checkAll).text=fragment.getString(R.string.checkAll)
            fragment.requireView().findViewById<TextView>(R.id.checkAll).tag="checkAll"
        }
    }

    override fun onQuiteEditMode() {
        (fragment.activity as? FileManagerActivity)?.exitEditMode()
        fragment.isEditMode = false
    }

    override fun onItemClick(position: Int, data: DownloadFileBean) {
        if (fragment.isCheckedOnClick(position,data)){return}
        // data.state is compared with enum ordinals, so the stored int must follow the order of
        // DownloadFileBeanState.
        when (data.state) {
            // Failed and paused items both send ACTION_DOWNLOAD for the url to DownloadService.
            DownloadFileBeanState.DOWNLOADFAIL.ordinal -> {
                val bundle = Bundle()
                bundle.putString("url", data.url)
                bundle.putInt("action", DownloadService.ACTION_DOWNLOAD)
                fragment.context!!.startService(Intent(fragment.context, DownloadService::class.java).putExtras(bundle))
            }
            DownloadFileBeanState.PAUSEDOWNLOAD.ordinal -> {
                val bundle = Bundle()
                bundle.putString("url", data.url)
                bundle.putInt("action", DownloadService.ACTION_DOWNLOAD)
                fragment.context!!.startService(Intent(fragment.context, DownloadService::class.java).putExtras(bundle))
            }
            // A running download sends ACTION_INVALID instead.
            DownloadFileBeanState.DOWNLOADING.ordinal -> {
                val bundle = Bundle()
                bundle.putString("url", data.url)
                bundle.putInt("action", DownloadService.ACTION_INVALID)
                fragment.context!!.startService(Intent(fragment.context, DownloadService::class.java).putExtras(bundle))
            }
            // States not listed do nothing, but clearViewCache below still runs.
            DownloadFileBeanState.DOWNLOADSUCCESS.ordinal -> {
                onImageClick(data)
            }
        }
        fragment.clearViewCache()
    }

    override fun onItemLongClick(position: Int, data: DownloadFileBean) {
        // In edit mode a long press goes to setChecked with false instead of opening the menu.
        if (fragment.isEditMode) {
            fragment.downloadAdapter?.setChecked(position,data,false)
        } else {
            val t=fragment.requireView().findViewById<RecyclerView>(R.id.commonList)
            // Returns silently when no view holder is laid out at that position, for example an
            // item scrolled off screen.
            val view=t.findViewHolderForLayoutPosition(position)?.itemView ?: return
            fragment.showLongClickMenu(view, object : MenuClickListener {
                override fun onSelect() {
                    fragment.setEditStatus(true)
                }

                override fun onDelete() {
                    (fragment.activity as FileManagerActivity).deleteEdit(data)
                }

                override fun onOpenDir() {
                    fragment.activity?.let { OpenFolder.openFolder(it, File(data.localPath).parentFile) }
                }
            })
        }
    }
}
