/*
 * Lists the video files found under the download directory as a checkable list, and lets the user
 * import more videos, share one, or send one to a video clip plugin. getLocalFiles filters files
 * on the IO dispatcher, and initData reloads the list on resume and after an import.
 * dealEmptyView, setTopBar and setBottomOperateBar add views to the shared layout. Checking items
 * calls onSubPageCheck, which toggles the edit bar and enables the clip and share buttons only
 * when exactly one file is checked. Imports come either from a system picker, whose result is
 * copied into the MEDIA group folder in onActivityResult, or from the Wi-Fi transfer dialog.
 */
package com.zendarel.sharkbrowser.fragment

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.litesuits.common.io.FileUtils
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.FileForma
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.dialog.BottomDialog
import com.zendarel.sharkbrowser.dialog.FileTransportDialog
import com.zendarel.sharkbrowser.ext.AnimatorListenerAbsTract
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.ext.getStrSuffix
import com.zendarel.sharkbrowser.ext.hideViewOnXWithAnim
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.showViewOnYWithAnim
import com.calsavik.ext.toastOnBottom
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.module.PluginInstaller
import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp
import com.zendarel.sharkbrowser.widget.CommonConfirmDialog
import com.calsavik.ext.logError

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import com.calsavik.ext.ContextUtils

/**
 * Passes FileGroup.VIDEO_CLIP to the base fragment. The views held below are created on first use
 * and then reused.
 */
class FileManagerVideoClipFragment : FileManagerBaseFragment(FileGroup.VIDEO_CLIP) {

    /**
     * Built once by dealEmptyView, then detached or reattached as the list fills and empties.
     */
    private var mEmptyView: LinearLayout? = null
    /**
     * Created on the first call to showClosePanel; later calls only show it again.
     */
    private var mImportDialog: BottomDialog? = null
    private var mClipButton: Button? = null
    /**
     * The span offsets count characters in the literal. 7 until 13 covers the Wi-Fi transfer
     * words, and 14 until 20 covers the album import words up to the end of the 20-character text.
     * Any edit to the text must move the offsets with it.
     */
    private fun getImportVideoTextSpan(): SpannableStringBuilder {
        val ssb = SpannableStringBuilder()
        ssb.append("暂无文件，试试wifi传输和系统相册导入")
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openWifiTransmission()
            }

            override fun updateDrawState(ds: TextPaint) {
                // The link uses the main text colour with no underline. context!! throws if the
                // fragment is detached when the span is drawn.
                ds.color = ContextCompat.getColor(context!!, R.color.mainColorText)
                ds.isUnderlineText = false
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openPhotoChooser()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context!!, R.color.mainColorText)
                ds.isUnderlineText = false
            }

        }, 14, 20, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        return ssb
    }

    private fun openPhotoChooser() {
        Intent().run {
            // Asks for a video from external storage through a chooser. The picked item comes back
            // to onActivityResult under REQUEST_PICK.
            action = "android.intent.action.PICK"
            data = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            startActivityForResult(Intent.createChooser(this, "选择视频"), REQUEST_PICK)
        }
    }

    private fun openWifiTransmission() {
        // The fragment is removed from the activity before the transfer dialog opens. The dialog
        // is built on the activity, so this must run while the fragment is still attached.
        removeFragmentFromActivity()
        FileTransportDialog(activity!!, ContextUtils.wifiAvailable(activity!!)).show()
    }

    private var mShareButton: TextView? = null
    override fun setTopBar() {
        super.setTopBar()
        // The colour state list greys the label when it is disabled. onSubPageCheck enables it
        // only when exactly one file is checked.
        mShareButton = TextView(context).apply {
            text = "分享"
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColorStateList(context, R.color.textcolor_black_enable_gray))
            setPadding(10, 10, 10, 10)
        }
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginEnd = dpToPx(20f)
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        }
        requireView().findViewById<FrameLayout>(R.id.topbar).addView(mShareButton, layoutParams)
        mShareButton?.setOnClickListener {
            // Only the first checked file is handed on; with nothing checked the tap does nothing.
            mFileMangerAdapter?.checkedList?.firstOrNull()?.let {
                openByTreadApp(it)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no URI, such as a cancelled pick, is ignored.
        val uri = data?.data ?: return

        if (requestCode == REQUEST_PICK) {
            val videoUri = uri.toString()
            // A URI ending in jpg, in any letter case, is refused with a toast.
            if (videoUri.endsWith("jpg", true)) {
                context?.toastOnBottom("视频不存在")
                return
            }
            // The file work runs off the main thread. The list is reloaded on the UI thread only
            // after the copy has succeeded.
            doAsync {
                // If the URI cannot be resolved to a path, the task ends without any message.
                val file = File(getPath(uri) ?: return@doAsync)
                val copied = try {
                    // The file keeps its name in the MEDIA group folder. The group path is joined
                    // directly to the name, so it must end with a separator for the copy to land
                    // inside the folder.
                    FileUtils.copyFile(file, File(FileManager.getGroupPath(FileGroup.MEDIA) + file.name))
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
                uiThread {
                    // The list reloads only after a successful copy; a failed copy shows a toast
                    // instead.
                    if (copied) initData() else context?.toastOnBottom("导入失败")
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears any selection before reloading, so returning from the picker or the plugin starts
        // with nothing checked.
        mFileMangerAdapter?.cancelCheckAll()
        initData()
    }

    /**
     * Reuses the timing-refresh close dialog layout and relabels its views as the import choices
     * and a cancel action.
     */
    private fun showClosePanel() {
        if (mImportDialog == null) {
            mImportDialog = BottomDialog(context!!)
            mImportDialog?.apply {
                setContentView(R.layout.dialog_timing_refresh_close)
                val tips = findViewById<TextView>(R.id.timingRefreshCloseRefreshTime)
                val cancel = findViewById<TextView>(R.id.timingRefreshCloseCancel)
                val photoChooserImport = findViewById<TextView>(R.id.timingRefreshCloseStopRefresh)
                val wifiTransmissionImport = findViewById<TextView>(R.id.timingRefreshCloseModifyTime)
                tips.text = "请选择导入视频的方式"
                photoChooserImport.text = "从系统相册导入"
                wifiTransmissionImport.text = "使用wifi传输导入"
                cancel.setOnClickListener {
                    // Each action in the dialog dismisses it, after the chosen import has started.
                    mImportDialog!!.dismiss()
                }
                photoChooserImport.setOnClickListener {
                    openPhotoChooser()
                    mImportDialog!!.dismiss()
                }
                wifiTransmissionImport.setOnClickListener {
                    openWifiTransmission()
                    mImportDialog!!.dismiss()
                }
            }
        }
        mImportDialog?.show()
    }

    override fun dealEmptyView() {
        // When the adapter has data, the empty view is only detached if it is attached, and the
        // method returns.
        if (mFileMangerAdapter?.mDatas?.isNotEmpty() == true) {
            if (mEmptyView?.parent != null) {
                (mEmptyView?.parent as? ViewGroup)?.removeView(mEmptyView)
            }
            return
        }
        // The first empty state builds an icon above the clickable message and adds it to the root
        // layout with centring params.
        if (mEmptyView == null) {
            mEmptyView = LinearLayout(context)
            mEmptyView?.apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }

            val emptyImage = ImageView(context)
            emptyImage.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.icon_file))
            var lp: ViewGroup.LayoutParams = LinearLayout.LayoutParams(dpToPx(120f), dpToPx(120f))
            mEmptyView?.addView(emptyImage, lp)

            val emptyText = TextView(context)
            emptyText.text = getImportVideoTextSpan()
            emptyText.textSize = 17f
            emptyText.gravity = Gravity.CENTER
            emptyText.setTextColor(ContextCompat.getColorStateList(context!!, R.color.text_bookmark_empty))
            emptyText.setPadding(20, 0, 20, 10)
            // LinkMovementMethod is required for the ClickableSpans to receive taps.
            emptyText.movementMethod = LinkMovementMethod.getInstance()
            mEmptyView?.addView(emptyText)

            // Centred in the root layout, with 25 pixel side margins.
            lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(25, 0, 25, 0)
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            requireView().findViewById<RelativeLayout>(R.id.mRootLayout).addView(mEmptyView, lp)
        } else if (mEmptyView?.parent == null) {
            // A reattach reuses the existing view as it stands and adds it without these params.
            requireView().findViewById<RelativeLayout>(R.id.mRootLayout).addView(mEmptyView)
        }
    }

    override fun setBottomOperateBar() {
        // Inflates the bottom bar and pins it to the bottom of the root layout.
        val operateBox = View.inflate(context!!, R.layout.view_file_manager_bottom_video_clip, null)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        requireView().findViewById<RelativeLayout>(R.id.mRootLayout).addView(operateBox, layoutParams)
        // Keep the list above the bottom bar once its height is known
        operateBox.post {
            // The bar height is zero until layout, so it is read inside post. Setting the params
            // back makes the list relayout with the new bottom margin.
            val listLayoutParams = requireView().findViewById<RecyclerView>(R.id.commonList).layoutParams as RelativeLayout.LayoutParams
            listLayoutParams.bottomMargin = operateBox.height
            requireView().findViewById<RecyclerView>(R.id.commonList).layoutParams = listLayoutParams
        }
        mClipButton = operateBox.findViewById(R.id.file_manager_video_clip)
        mClipButton?.setOnClickListener {
            val checkedFiles = mFileMangerAdapter?.checkedList
            // Clipping needs exactly one checked file; any other count ignores the tap.
            if ((checkedFiles?.size ?: 0) != 1) {
                return@setOnClickListener
            }
            // An enabled plugin launches the clip at once. Otherwise a confirm dialog offers to
            // install it, and the clip starts from the install callback only when the install
            // reports true.
            if (PluginHelp.pluginIsEnable(PluginEnum.VIDEOCLIP.model)) {
                startVideoClip(checkedFiles!![0].localPath, FileManager.getGroupPath(FileGroup.MEDIA))
            } else {
                CommonConfirmDialog.create(context!!).setTitle("插件安装").setCancelBtnText("暂不").setConfirmBtnText("安装").setMessage("安装视频剪辑插件开始创作吧").show { install ->
                    if (install) {
                        PluginInstaller().pilotInstall(context!!, PluginEnum.VIDEOCLIP) {
                            if (it) {
                                startVideoClip(checkedFiles!![0].localPath, FileManager.getGroupPath(FileGroup.MEDIA))
                            }
                        }
                    }
                }
            }
        }
        // This button opens the import choice panel.
        operateBox.findViewById<Button>(R.id.file_manager_video_share)?.setOnClickListener {
            showClosePanel()
        }
    }

    override fun setEditMode(editMode: Boolean) {
        // Entering edit mode while the bar is already visible does nothing, so the show animation
        // does not replay.
        if (editMode && view?.findViewById<LinearLayout>(R.id.trash_operateBox)?.visibility == View.VISIBLE) return
        if (editMode) {
            // The bar is made invisible first so it is laid out but hidden. The show animation is
            // posted so that it runs after the bar has been measured.
            view?.findViewById<LinearLayout>(R.id.trash_operateBox)?.visibility = View.INVISIBLE
            view?.findViewById<LinearLayout>(R.id.trash_operateBox)?.run {
                post {
                    view?.findViewById<LinearLayout>(R.id.trash_operateBox)?.showViewOnYWithAnim(200L)
                }
            }
        } else {
            // On leaving edit mode the bar animates out, and it becomes GONE only when that
            // animation ends.
            view?.findViewById<LinearLayout>(R.id.trash_operateBox)?.hideViewOnXWithAnim(200L,object :AnimatorListenerAbsTract(){
                override fun onAnimationEnd(animation: Animator?) {
                    view?.findViewById<LinearLayout>(R.id.trash_operateBox)?.visibility = View.GONE
                }
            })
        }
    }

    override suspend fun getLocalFiles(): MutableList<DownloadFileBean> {
        return withContext(Dispatchers.IO) {
            // Walks every file under the download directory and keeps those whose suffix is in the
            // VIDEO suffix list. The !! throws if the download directory is null.
            FileManager.getAllChildFiles(File(FileManager.getDownloadFileDir()!!)).filter {
                FileForma.VIDEO.getSuffix().contains(it.localPath.getStrSuffix())
            }.toMutableList()
        }
    }

    override fun onSubPageCheck(checkedCount: Int, isAll: Boolean) {
        // Any checked item shows the edit bar, but clip and share are enabled only for a count of
        // exactly one; for example, 2 checked leaves both disabled.
        setEditMode(checkedCount != 0)
        mClipButton?.isEnabled = checkedCount == 1
        mShareButton?.isEnabled = checkedCount == 1
    }

    // The video clip plugin is started by reflection through the host class loader
    private fun startVideoClip(videoFilePath: String, cropFileDir: String) {
        try {
            val hostLoader = context?.classLoader ?: return
            val launcherClazz = hostLoader.loadClass(VIDEO_CLIP_LAUNCHER_CLASS)
            // Looks up a launchVideoClip(Context, String, String, Int) method and invokes it with
            // a null receiver, so it must be static. REQUEST_CLIP is passed as the request code.
            // Any failure while loading or invoking is caught and logged with its message, and the
            // success log is written only after invoke returns.
            val launchMethod = launcherClazz?.getMethod("launchVideoClip", Context::class.java, String::class.java, String::class.java, Int::class.java)
            launchMethod?.invoke(null, context, videoFilePath, cropFileDir, REQUEST_CLIP)
            PluginEnum.VIDEOCLIP.name.logError("invoke")
        } catch (e:Exception){
            e.printStackTrace()
            PluginEnum.VIDEOCLIP.name.logError("error${e.message}")
        }
    }

    override fun onFileClik(data: DownloadFileBean, isFolder: Boolean) {
        // A tap does not open the file. It passes the item and its index in mDatas to the
        // adapter's checkItem.
        mFileMangerAdapter?.mDatas?.indexOf(data)?.let {
            mFileMangerAdapter?.checkItem(it, data, true)
        }
    }

    /**
     * Resolves a content URI to a file path from the DATA column of the first row. Returns null
     * when the query gives no cursor or no rows. getColumnIndexOrThrow throws if the column is
     * absent.
     */
    fun getPath(uri: Uri): String? {
        val projection = arrayOf(MediaStore.Audio.Media.DATA)
        val cursor = context!!.contentResolver.query(uri, projection, null, null, null)
        if (cursor != null) {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            val path: String? = if (cursor.moveToFirst()) cursor.getString(column_index) else null
            cursor.close()
            return path
        }
        return null
    }

    companion object {
        const val VIDEO_CLIP_LAUNCHER_CLASS = "com.calsavik.videoclip.VideoClipLauncher"
        /**
         * The two request codes tell the clip plugin's result apart from a picker result; only
         * REQUEST_PICK is handled in onActivityResult.
         */
        const val REQUEST_CLIP = 1001
        const val REQUEST_PICK = 1002
    }

}
