/*
 * Shows a form for naming a home-page bookmark folder. It either renames an existing folder (edit)
 * or turns one bookmark into a new folder that holds it. initFragment wires up the toolbar and
 * save button, then calls setFolderIcon. setFolderIcon shows a stored image or builds a bitmap off
 * the UI thread and keeps it in folderBitmap. On save, saveFolderData writes records through the
 * DAO and the fragment removes itself. Tearing down the view always runs the callback passed in.
 */
package com.zendarel.sharkbrowser.fragment

import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.data.HomeBookmarkType
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.db.dao.HomeBookmarkBeanDao
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.sava2local
import com.zendarel.sharkbrowser.event.BookmarkEvent
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.ext.statusBarHeight
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.module.bookmark.BookmarkHelper
import com.calsavik.base.util.AppCacheDir
import com.calsavik.base.util.RxBus
import com.zendarel.sharkbrowser.db.dbQuery
import com.zendarel.sharkbrowser.db.dbSave
import java.io.File
import java.util.UUID
import kotlinx.android.synthetic.main.fragment_home_page_folder.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * When edit is true, homeBookmark is the folder itself. Otherwise it is the bookmark that becomes
 * the new folder's only child.
 */
class HomeBookmarkFolderFragment(private val homeBookmark: HomeBookmarkBean, private val edit: Boolean, private val callback: () -> Unit) : BaseFragment() {

    //文件夹图片
    private var folderBitmap: Bitmap? = null

    override fun setLayoutId(): Int = R.layout.fragment_home_page_folder

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view teardown, whether it came from the toolbar, from saving or from the
        // host.
        callback()
    }

    override fun initFragment() {
        // The status-bar margin is applied only inside BrowserActivity. The cast assumes the root
        // view has margin layout params.
        if (activity is BrowserActivity) {
            (view?.layoutParams as ViewGroup.MarginLayoutParams).topMargin = context!!.statusBarHeight
        }
        homeNewFolderToolbar.setNavigationOnClickListener {
            this@HomeBookmarkFolderFragment.removeFragmentFromActivity()
        }
        if (edit) {
            editFolderName.setText(homeBookmark.serverName)
        }
        home_folder_save.setOnClickListener {
            // An empty or blank field is rejected. The name is trimmed when saved.
            if (editFolderName.text.isBlank()) {
                context?.showToast("请输入文件夹名称")
                return@setOnClickListener
            }
            saveFolderData()
            this@HomeBookmarkFolderFragment.removeFragmentFromActivity()
            // In any other host, the whole activity is finished after saving.
            if (activity !is BrowserActivity) {
                activity?.finish()
            }
        }
        setFolderIcon()
    }

    private fun setFolderIcon() {
        // In edit mode a stored image path is reused and no icon is generated.
        if (edit && !homeBookmark.serverImage.isNullOrEmpty()) {
            folderIcon.setImageURI(Uri.fromFile(File(homeBookmark.serverImage)))
            return
        }
        doAsync {
            var homeBookmarkData: MutableList<HomeBookmarkBean>
            if (edit) {
                // bids holds child IDs joined by "|". For example, "a|b|c|d" yields four IDs; the
                // query drops rows whose Action is "del", and at most the first three survivors
                // feed the icon.
                val childId = homeBookmark.bids.split("|")
                homeBookmarkData = mutableListOf()
                // With no session the list stays empty and the icon is built from nothing.
                DBManager.daoSession?.apply {
                    homeBookmarkData = homeBookmarkBeanDao.dbQuery().where(HomeBookmarkBeanDao.Properties.UserWebID.`in`(childId), HomeBookmarkBeanDao.Properties.Action.notEq("del")).list()
                }
                if (homeBookmarkData.size > 3) {
                    homeBookmarkData = homeBookmarkData.subList(0, 3)
                }
            } else {
                // For a new folder, the icon is drawn from the single bookmark being wrapped.
                homeBookmarkData = mutableListOf(homeBookmark)
            }
            val icon = BookmarkHelper.createFolderIcon(requireContext(), homeBookmarkData)
            if (icon != null) folderBitmap = icon
            uiThread {
                folderIcon.setImageBitmap(icon)
            }
        }
    }

    private fun saveFolderData() {
        DBManager.daoSession?.apply session@{
            //编辑文件夹
            if (edit) {
                homeBookmark.action = "edit"
                homeBookmark.updateTime = BookmarkHelper.currentTime()
                homeBookmark.serverName = editFolderName.text.trim().toString()
                homeBookmarkBeanDao.dbSave(homeBookmark)
            }
            //保存
            if (!edit) {
                // The bookmark is saved as-is before the folder record that references it is
                // created.
                homeBookmarkBeanDao.dbSave(homeBookmark)
                //插入新文件夹
                HomeBookmarkBean().apply {
                    userWebID = UUID.randomUUID().toString()
                    serverName = editFolderName.text.trim().toString()
                    // A single ID with no "|" matches the format that setFolderIcon splits.
                    bids = homeBookmark.userWebID
                    action = "add"
                    updateTime = BookmarkHelper.currentTime()
                    type = HomeBookmarkType.Folder.name
                    from = 2
                    // The folder takes over the sorting position of the bookmark it wraps.
                    sortingNum = homeBookmark.sortingNum
                    if (folderBitmap != null){
                        // A random file name keeps each folder image from overwriting another.
                        val file = File(AppCacheDir.get(), UUID.randomUUID().toString() + ".jpeg")
                        serverImage = file.path
                        this@session.doAsync {
                            folderBitmap?.sava2local(file.path)
                            if (folderBitmap != null && !folderBitmap!!.isRecycled) {
                                folderBitmap?.recycle()
                            }
                        }
                    }
                    // The record is saved with serverImage already set while the JPEG is still
                    // being written in the background, so the path can exist before the file does.
                    homeBookmarkBeanDao.dbSave(this)
                    RxBus.post(BookmarkEvent(3))
                }
            }
        }
    }

    override fun onPause() {
        // Hides the soft keyboard left open by the name field before the fragment pauses.
        mInputManager?.let {
            if (it.isActive) {
                it.hideSoftInputFromWindow(editFolderName.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        super.onPause()
    }

}
