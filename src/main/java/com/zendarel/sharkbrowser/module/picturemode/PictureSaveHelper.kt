package com.zendarel.sharkbrowser.module.picturemode

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.DaoHelper
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.manager.SettingsManager
import java.io.File

/**
 * The tip shown while a picture is saved (saving, saved, failed), and the file manager record of
 * a picture saved there.
 */
object PictureSaveHelper {

    private val states = intArrayOf(R.id.save_isSvae, R.id.save_success, R.id.save_fail)

    private var tip: PopupWindow? = null

    /** Shows the tip over [parent]; its success text names the album or the file manager. */
    fun showSaveTip(context: Context, parent: View, saveToAlbum: Boolean) {
        dismissSaveTip()
        val content = LayoutInflater.from(context).inflate(R.layout.view_picture_save, null)
        content.findViewById<TextView>(R.id.saveSuceessText).setText(
            if (saveToAlbum) R.string.picture_saved_to_album else R.string.picture_saved_to_file_manager)
        tip = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { showAtLocation(parent, Gravity.CENTER, 0, 0) }
        // Saving takes no measurable time, so the bar shows full.
        content.findViewById<ProgressBar>(R.id.saveProgress).progress = 100
    }

    /** Shows the state with the view id [stateId] (R.id.save_isSvae, save_success or save_fail). */
    fun setSaveState(stateId: Int) {
        val content = tip?.contentView ?: return
        states.forEach { content.findViewById<View>(it).visibility = if (it == stateId) View.VISIBLE else View.GONE }
    }

    fun dismissSaveTip() {
        tip?.dismiss()
        tip = null
    }

    /** Lists a picture saved to [path] among the downloaded files of the file manager. */
    fun recordSavedFile(path: String, url: String, size: Long) {
        SettingsManager.isDownloadRefresh = true
        DaoHelper.insert(DBManager.daoSession!!.downloadFileBeanDao, DownloadFileBean().also {
            it.url = url.ifEmpty { "file://$path" }
            it.downloadName = File(path).name
            it.localPath = path
            it.state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
            it.fileGroup = FileGroup.PICTURE.name
            it.totalSize = size
            it.createDateTimeStamp = System.nanoTime()
            it.createTime = System.currentTimeMillis().toString()
            it.isSee = 1
        })
    }
}
