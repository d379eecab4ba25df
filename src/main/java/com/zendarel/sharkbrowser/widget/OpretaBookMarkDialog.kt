/*
 * A bottom-anchored menu of bookmark actions. onCreate sizes the window, labels the privacy row
 * from the current SettingsManager state and wires each row to the registered callback. Import,
 * export and close dismiss the dialog themselves, while edit, new bookmark, new folder and privacy
 * leave that to the callback.
 */
package com.zendarel.sharkbrowser.widget

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.screenHeight
import com.zendarel.sharkbrowser.ext.screenWidth
import com.zendarel.sharkbrowser.manager.SettingsManager

class OpretaBookMarkDialog(context: Activity) : Dialog(context, R.style.commonDialog) {
    private var callback: BtnClickCallback? = null
    interface BtnClickCallback {
        //点击编辑
        fun onEditClick(dialog: Dialog)
        //新建书签
        fun onToNewBMClick(dialog: Dialog)
        //新建文件夹
        fun onToNewFolderClick(dialog: Dialog)
        //开启隐私模式
        fun onOpenPrivacyModeClick(dialog: Dialog)
        //导入书签
        fun onImportBookmarkClick(dialog: Dialog)
        //导出书签
        fun onExportBookmarkClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_opreta_bookmark)
        window?.setWindowAnimations(R.style.dialogAnim)
        window?.setGravity(Gravity.BOTTOM)
        setCanceledOnTouchOutside(true)
        val attributes = window?.attributes
        attributes?.apply {
            // The width is the shorter screen side. On a 1080x2340 screen it is 1080 in portrait
            // and also 1080 in landscape, so the sheet keeps phone width when rotated.
            width = context.screenWidth.coerceAtMost(context.screenHeight)
        }
        window?.attributes = attributes

        findViewById<TextView>(R.id.openPrivacyMode).apply {
            // The label is read once, when this instance is first created, so it stays as it was
            // if privacy mode is toggled while the same dialog object is reused.
            text = if (SettingsManager.isPrivacyMode()) {
                "关闭隐私模式"
            } else {
                "打开隐私模式"
            }
        }
        findViewById<TextView>(R.id.editBM).setOnClickListener {
            callback?.onEditClick(this)
        }
        findViewById<TextView>(R.id.toNewBM).setOnClickListener {
            callback?.onToNewBMClick(this)
        }
        findViewById<TextView>(R.id.toNewFolder).setOnClickListener {
            callback?.onToNewFolderClick(this)
        }
        findViewById<TextView>(R.id.openPrivacyMode).setOnClickListener {
            callback?.onOpenPrivacyModeClick(this)
        }
        findViewById<TextView>(R.id.importBookmark).setOnClickListener {
            callback?.onImportBookmarkClick(this)
            dismiss()
        }
        findViewById<TextView>(R.id.exportBookmark).setOnClickListener {
            // This callback gets no dialog, so the dismissal is done here.
            callback?.onExportBookmarkClick()
            dismiss()
        }
        findViewById<TextView>(R.id.close).setOnClickListener {
            dismiss()
        }
    }

    fun setBtnClickCallback(callback: BtnClickCallback) {
        this.callback = callback
    }

    /**
     * Passing true hides the new-folder and privacy rows, and false leaves them as they are. The
     * rows exist only after onCreate, so call this after show().
     */
    fun isHiddenCreatAndPriModeFolder(boolean: Boolean){
        if (boolean){
            findViewById<TextView>(R.id.toNewFolder).visibility = View.GONE
            findViewById<TextView>(R.id.openPrivacyMode).visibility = View.GONE
        }
    }
}
