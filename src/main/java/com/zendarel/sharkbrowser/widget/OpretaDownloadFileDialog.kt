/*
 * Bottom action sheet for selected files, configured through a Builder whose flags decide which
 * rows are shown; Builder.show creates and shows the dialog, and onCreate reads the flags then.
 * Each row click goes to the builder's callback; only compress, save-to-album and cancel dismiss
 * the sheet themselves, so the other handlers receive the dialog to close it.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendarel.sharkbrowser.R

/**
 * Bottom menu of actions on one or more files of the file manager. Single-file actions (rename,
 * bookshelf, compress, send) are hidden when several files are chosen.
 */
class OpretaDownloadFileDialog private constructor(activity: Activity, private val b: Builder) : Dialog(activity) {

    interface BtnClickCallback {
        fun onReNameBtnClick(dialog: Dialog)
        fun onAddBookSelfClick(dialog: Dialog)
        fun onCompressFileClick(dialog: Dialog) {}
        fun onSendFileBtnClick(dialog: Dialog)
        fun onCopyUrlBtnClick(dialog: Dialog)
        fun onImportPhotoAlbum(oneSelf: Boolean) {}
        fun onMove2privateSpace(dialog: Dialog)
    }

    /**
     * Holds the options read in onCreate; each setter returns the builder for chaining. Defaults:
     * single file, rename allowed, every other optional row off.
     */
    class Builder {
        internal var showCopyUrl = false
        internal var moreFile = false
        internal var privacy = false
        internal var novel = false
        internal var photo = false
        internal var video = false
        internal var canReName = true
        internal var callback: BtnClickCallback? = null

        fun setIshowCopyUrl(show: Boolean) = apply { showCopyUrl = show }
        fun setIsMoreFile(more: Boolean) = apply { moreFile = more }
        fun setIsPrivacy(isPrivacy: Boolean) = apply { privacy = isPrivacy }
        fun setIsNovel(isNovel: Boolean) = apply { novel = isNovel }
        fun setIsPhoto(isPhoto: Boolean) = apply { photo = isPhoto }
        fun setIsVideo(isVideo: Boolean) = apply { video = isVideo }
        fun setCanReName(can: Boolean) = apply { canReName = can }
        fun setBtnClickCallback(callback: BtnClickCallback) = apply { this.callback = callback }

        /**
         * The dialog constructor is private, so this is the only way to create one.
         */
        fun show(activity: Activity) = OpretaDownloadFileDialog(activity, this).also { it.show() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_opreta_download_file)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)
        // Rename, bookshelf, compress, send and copy URL need a single file; save-to-album and
        // privacy do not.
        val single = !b.moreFile
        item(R.id.opretaRename, single && b.canReName) { b.callback?.onReNameBtnClick(this) }
        item(R.id.opretaAddBookSelf, single && b.novel) { b.callback?.onAddBookSelfClick(this) }
        // Compress calls back before dismissing, while save-to-album dismisses before calling
        // back.
        item(R.id.opretaCompress, single) { b.callback?.onCompressFileClick(this); dismiss() }
        item(R.id.opretaSend, single) { b.callback?.onSendFileBtnClick(this) }
        item(R.id.opretaCopyUrl, single && b.showCopyUrl) { b.callback?.onCopyUrlBtnClick(this) }
        item(R.id.opretaSaveAlbum, b.photo || b.video) { dismiss(); b.callback?.onImportPhotoAlbum(true) }
        item(R.id.opretaPrivacy, true) { b.callback?.onMove2privateSpace(this) }
        // The privacy row reads as moving out of the private space when privacy is set, and into
        // it otherwise.
        findViewById<TextView>(R.id.opretaPrivacy).setText(
            if (b.privacy) R.string.opreta_move_out_privacy else R.string.opreta_move_in_privacy)
        item(R.id.opretaCancel, true) { dismiss() }
    }

    /**
     * Sets visibility and listener together; a hidden row still gets a listener but cannot be
     * clicked while gone.
     */
    private fun item(id: Int, visible: Boolean, onClick: () -> Unit) {
        findViewById<View>(id).run {
            visibility = if (visible) View.VISIBLE else View.GONE
            setOnClickListener { onClick() }
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
