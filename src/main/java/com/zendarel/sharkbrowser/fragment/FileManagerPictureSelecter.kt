/*
 * Lists the images found under the download directory in a three-column selectable grid, lets the
 * user import more from the system gallery, and hands the selection to a subclass action:
 * compressing the pictures or stitching them into one image. initFragment builds the adapter and
 * listeners and starts loadPictures. loadPictures scans on a background thread and then refills
 * the adapter and updates the empty view on the UI thread. The selection count drives the action
 * button's label and enabled state, with limits that each subclass supplies. The button calls
 * excute, and each subclass resets the selection and the button once its work is done.
 */
package com.zendarel.sharkbrowser.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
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
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.litesuits.common.io.FileUtils
import com.shizhefei.view.largeimage.LargeImageView
import com.zhijianss.widget.customview.GridItemDecoration
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.FileForma
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.dialog.FileTransportDialog
import com.zendarel.sharkbrowser.ext.addFragment
import com.zendarel.sharkbrowser.ext.getStrSuffix
import com.zendarel.sharkbrowser.ext.popBackStackImmediate
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.showToast
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.module.picturemode.MultPictureAdapter
import com.zendarel.sharkbrowser.widget.Add2FileDialog
import com.zendarel.sharkbrowser.widget.CommonConfirmDialog
import com.zendarel.sharkbrowser.widget.ShareBean
import com.zendarel.sharkbrowser.widget.ShareDialog
import com.zendarel.sharkbrowser.widget.browser.LoadingPopupWindow
import com.calsavik.base.util.ImageCompressor
import com.calsavik.base.util.ImageUtils
import com.calsavik.ext.ContextUtils
import com.calsavik.ext.logTagged
import net.telsario.novelreader.util.DisplayUtils

import java.io.File
import java.io.FileOutputStream

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Subclasses supply the button label, the title, the selection limits and excute; everything else
 * (layout, grid, import, empty state) is shared here.
 */
abstract class FileManagerPictureSelecter : BaseFragment() {

    companion object {
        /**
         * Request code passed with the gallery chooser and matched in onActivityResult to
         * recognise its result.
         */
        const val PICK_IMAGE_REQUEST = 1000
    }

    /**
     * Built only when the list is empty and the view is not attached to the grid's parent;
     * detached again once data exists.
     */
    private var mEmptyView: LinearLayout? = null
    /**
     * Protected so subclasses can read the selected paths and reset selection after their action.
     */
    protected var mPicturesAdapter: MultPictureAdapter? = null

    override fun setLayoutId() = R.layout.fragment_picture_compress

    /**
     * Requires the fragment's view to exist, since every lookup uses view!!. The adapter is
     * created before loadPictures, whose UI-thread step writes into it.
     */
    override fun initFragment() {
        view!!.findViewById<TextView>(R.id.picture_compress_title)?.text = title
        view!!.findViewById<Button>(R.id.button_picture_compress)?.text = button
        view!!.findViewById<ImageView>(R.id.picture_compress_back)?.setOnClickListener {
            removeFragmentFromActivity()
        }
        view!!.findViewById<Button>(R.id.button_picture_compress).setOnClickListener {
            excute()
        }
        //载入图片
        view!!.findViewById<Button>(R.id.button_picture_import).setOnClickListener {
            openPhotoChooser()
        }
        mPicturesAdapter = MultPictureAdapter(requireContext(), arrayListOf())
        val selectPictures = view!!.findViewById<RecyclerView>(R.id.selectPictreView)
        val layoutManager = GridLayoutManager(requireContext(), 3)
        selectPictures.layoutManager = layoutManager
        selectPictures.addItemDecoration(
            GridItemDecoration(
                3,
                DisplayUtils.dp2px(requireContext(), 1.5f),
                DisplayUtils.dp2px(requireContext(), 1.5f),
                false,
                false
            )
        )
        selectPictures.adapter = mPicturesAdapter
        mPicturesAdapter?.setSelectMode(true)
        loadPictures()
        mPicturesAdapter?.setOnCheckListener(object : MultPictureAdapter.OnCheckListener {
            override fun onChecked(position: Int) {
                // Example: with 3 pictures checked in the compress screen the button reads 压缩(3)
                // and is enabled because 3 >= 1. In the stitch screen a single checked picture
                // leaves it disabled because the minimum is 2.
                val size = mPicturesAdapter?.getSelectedPictures()?.size ?: 0
                view!!.findViewById<Button>(R.id.button_picture_compress).apply {
                    text = "${this@FileManagerPictureSelecter.button}" + "($size)"
                    isEnabled = size >= minSelectNum
                }
            }
        })
        // Returning true blocks the selection. A maxSelectNum of -1 disables the cap. Otherwise
        // the value passed in is compared with the cap: in the stitch screen a value of 10 against
        // a cap of 10 returns true and shows the toast.
        mPicturesAdapter?.setMaxSelectSize {
            val result = if (maxSelectNum == -1) {
                false
            } else it >= maxSelectNum
            if (result) activity?.showToast("图片拼接已达最大数量")
            result
        }
    }

    /**
     * Invoked by the main action button; it works on whatever mPicturesAdapter currently reports
     * as selected.
     */
    abstract fun excute()

    abstract val button: String
    abstract val minSelectNum: Int
    /**
     * -1 means no upper limit on selection, as checked in the setMaxSelectSize callback.
     */
    abstract val maxSelectNum: Int
    abstract val title: String

    /**
     * Asks for a pick from external image media, wrapped in a chooser. The picked URI comes back
     * through onActivityResult under PICK_IMAGE_REQUEST.
     */
    private fun openPhotoChooser() {
        val intent = Intent().apply {
            type = "image/jpg"
            action = Intent.ACTION_PICK
            data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        startActivityForResult(Intent.createChooser(intent, "选择图片"), PICK_IMAGE_REQUEST)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Nothing happens unless a URI came back and the request code matches; a null path from
        // getPath ends the method early.
        val uri = data?.data
        if (uri != null && requestCode == PICK_IMAGE_REQUEST) {
            logTagged("FileManagerPictureSelecter", "onActivityResult uri:$uri")
            val f = File(getPath(uri) ?: return)
            // Any path containing .mp4 is refused with a toast and not copied.
            f.path.toLowerCase().apply {
                if (contains(".mp4")) {
                    activity?.showToast("格式异常，请重新选择")
                    return
                }
            }
            // The copy runs off the main thread into the picture group directory under the same
            // file name. The list is reloaded on the UI thread only after the copy succeeds.
            doAsync {
                // The outcome is captured as a flag so the UI step decides between reloading and
                // showing the failure toast.
                val copied = try {
                    FileUtils.copyFile(
                        f,
                        File(FileManager.getGroupPath(FileGroup.PICTURE) + f.name)
                    )
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
                uiThread {
                    if (copied) loadPictures() else activity?.showToast("导入失败")
                }
            }
        }
    }

    /**
     * Reads the DATA column of the first row for the given content URI. Returns null when the
     * query yields no cursor or no rows.
     */
    fun getPath(uri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = requireActivity().contentResolver.query(uri, proj, null, null, null)
        // use closes the cursor whether or not a row is found.
        return cursor?.use {
            val column_index = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            if (it.moveToFirst()) it.getString(column_index) else null
        }
    }


    /**
     * 打开WIFI传输功能
     */
    private fun openWifiTransmission() {
        // Pops this tool screen before showing the dialog, so the dialog sits above the file
        // manager rather than this one.
        val activity = requireActivity()
        popBackStackImmediate(this.javaClass.simpleName)
        // The dialog is told whether wifi is currently available for the activity.
        FileTransportDialog(activity, ContextUtils.wifiAvailable(activity)).show()
    }

    /**
     * Called after every reload. It treats a null adapter, null data or empty data alike as the
     * empty case.
     */
    private fun dealEmptyView() {
        if (mPicturesAdapter == null ||
            mPicturesAdapter!!.mDatas == null ||
            mPicturesAdapter!!.mDatas.isEmpty()
        ) {
            // The empty view is built and added to the RecyclerView's parent, so it overlays
            // the grid area, whenever it is not attached to the current layout. When data exists
            // it is detached.
            if (mEmptyView?.parent != view!!.findViewById<RecyclerView>(R.id.selectPictreView).parent) {
                // 加空布局
                mEmptyView = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                }
                val icon = ImageView(requireContext()).apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.icon_file
                        )
                    )
                }
                // Icon is a fixed 120 dp square above the text.
                mEmptyView?.addView(icon, LinearLayout.LayoutParams(dpToPx(120f), dpToPx(120f)))
                val textView = TextView(requireContext()).apply {
                    // Each access of importVideoTextSpan builds a new span set.
                    text = importVideoTextSpan
                    textSize = 17f
                    gravity = Gravity.CENTER
                    setTextColor(
                        ContextCompat.getColorStateList(
                            requireContext(),
                            R.color.text_bookmark_empty
                        )
                    )
                    setPadding(20, 0, 20, 10)
                    // Without LinkMovementMethod the ClickableSpans in the text would not receive
                    // taps.
                    movementMethod = LinkMovementMethod.getInstance()
                }
                mEmptyView?.addView(textView)
                val emptyViewLayoutParams =
                    ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ).apply {
                        // These margins and the padding above are raw pixel values, not dp.
                        setMargins(25, 0, 25, 0)
                    }
                mEmptyView?.apply {
                    gravity = Gravity.CENTER
                }
                (view!!.findViewById<RecyclerView>(R.id.selectPictreView).parent as ViewGroup).apply {
                    addView(mEmptyView, emptyViewLayoutParams)
                }
            }
        } else {
            // Non-empty case: the empty view is removed from whatever parent holds it, if any.
            if (mEmptyView?.parent != null) {
                (mEmptyView?.parent as? ViewGroup)?.removeView(mEmptyView)
            }
        }
    }

    /**
     * 处理操作中的文字样式
     */
    private val importVideoTextSpan: SpannableStringBuilder
        get() {
            val span = SpannableStringBuilder()
            span.append("暂无文件，试试wifi传输和系统相册导入")
            // Characters 7 up to 13 (exclusive) cover the wifi transfer phrase "wifi传输"; tapping
            // it opens the wifi transmission dialog.
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openWifiTransmission()
                }

                // Uses the main text colour without underline, so the link looks like highlighted
                // text.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(requireContext(), R.color.mainColorText)
                    ds.isUnderlineText = false
                }
            }, 7, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            // Characters 14 up to 20 (exclusive) cover "系统相册导入"; tapping it opens the gallery
            // chooser like the import button.
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openPhotoChooser()
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(requireContext(), R.color.mainColorText)
                    ds.isUnderlineText = false
                }
            }, 14, 20, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            return span
        }

    /**
     * When the download directory path is null nothing is posted, so the adapter keeps its old
     * data and the empty view is not updated.
     */
    private fun loadPictures() {
        doAsync {
            val path = FileManager.getDownloadFileDir()
            if (path != null) {
                val list = FileManager.getAllChildFiles(File(path))
                    .filter {
                        // Keeps only files whose suffix is listed in FileForma.IMG.suffix.
                        FileForma.IMG.suffix.contains(it.localPath.getStrSuffix())
                    }
                    .map { it.localPath }
                uiThread {
                    // Clearing before adding makes each reload replace the list instead of
                    // appending to it.
                    mPicturesAdapter?.clear()
                    mPicturesAdapter?.addNewDatas(list)
                    dealEmptyView()
                }
            }
        }
    }

    /**
     * Compresses every selected picture into the picture group directory, then offers to delete
     * the originals that were actually compressed.
     */
    class PictureCompress : FileManagerPictureSelecter() {

        /**
         * Kept as a field so the compress listener can switch it to the success or failure state
         * and dismiss it later.
         */
        private var mLoadingPopupWindow: LoadingPopupWindow? = null

        override fun excute() {
            compressPictures()
        }

        private fun compressPictures() {
            val builder = LoadingPopupWindow.Builder()
                .setLoadingText("图片压缩中...")
                .setSuccessText("图片压缩成功")
                .setFailText("图片压缩失败")
            // Without a context the method returns before any popup or compression starts.
            val context = context ?: return
            mLoadingPopupWindow = builder.show(context, activity!!.findViewById(android.R.id.content) as ViewGroup)
            // A copied snapshot, so the indices used by the listener stay fixed even if the
            // selection changes during compression.
            val pictures = mPicturesAdapter?.getSelectedPictures()?.toList()
            // The originals that got a compressed copy; results come back in the selection's order.
            val compressed = mutableListOf<String>()
            // Index into pictures for the next callback. It advances on both success and error so
            // later results stay matched to their source.
            var done = 0
            val listener = object : ImageCompressor.CompressListener() {
                override fun onSuccess(file: File) {
                    // Example: selecting [a, b, c] where b is returned at its own path gives
                    // compressed = [a, c], so only a and c are offered for deletion.
                    val source = pictures!![done++]
                    if (file.path != source) compressed += source
                }

                override fun onError2(e: Throwable) {
                    done++
                }

                // A nonzero result shows the success state, zero the failure state. Either way the
                // popup is dismissed 2000 ms later, and only success goes on to the delete prompt.
                override fun onProgress(result: Int) {
                    logTagged("compressPictures", "onSuccess")
                    if (result != 0){
                        mLoadingPopupWindow?.showSavePopupWindow(R.id.save_success)
                    }else{
                        mLoadingPopupWindow?.showSavePopupWindow(R.id.save_fail)
                    }
                    // Handler() binds to the looper of the thread running this callback.
                    Handler().postDelayed({
                        mLoadingPopupWindow?.dismissSavePopupWindow()
                        if (result != 0){
                            isNeedDeleteOldPicture(compressed)
                        }
                    },2000)
                }
            }
            // Output goes to the picture group directory; pictures under 100 KB are left as they are.
            ImageCompressor.with(activity!!)
                .setOutputDir(File(FileManager.getGroupPath(FileGroup.PICTURE)))
                .setTargetSize(100)
                .setFiles(pictures)
                .launch(listener)
        }

        /**
         * 处理压缩成功后的的操作
         */
        private fun isNeedDeleteOldPicture(compressed: List<String>) {
            context?.let {
                CommonConfirmDialog.create(it)
                    .setTitle("是否删除原图片")
                    .setMessage("图片已经解压完成，可以将原图片进行删除减少存储体积。")
                    .setCancelBtnText("不删除")
                    .setConfirmBtnText("删除图片")
                    .setCancelAble(true)
                    .show { delete ->
                        if (delete)
                            // Only originals that received a separate compressed file are deleted;
                            // pictures left unchanged are kept.
                            compressed.forEach { path ->
                                FileManager.deleteFile("", path, false)
                                mPicturesAdapter?.removeItem(path)
                            }
                        else {
                            mPicturesAdapter?.setIsSelectAll(false)
                            mPicturesAdapter?.notifyDataSetChanged()
                        }
                        view!!.findViewById<Button>(R.id.button_picture_compress).apply {
                            text = "压缩(${0})"
                            isEnabled = false
                        }
                    }
            }
        }

        override val button: String
            get() = "压缩"
        /**
         * At least one picture must be selected, and maxSelectNum of -1 leaves the count uncapped.
         */
        override val minSelectNum: Int
            get() = 1
        override val maxSelectNum: Int
            get() = -1
        override val title: String
            get() = "图片压缩"
    }


    /**
     * Merges 2 to 10 selected pictures into one bitmap and opens a preview screen to save or share
     * it.
     */
    class PicturePuzzle : FileManagerPictureSelecter() {
        override fun excute() {
            val list = mPicturesAdapter?.getSelectedPictures()?.map { File(it) }
            list?.let {
                // On success the merged bitmap opens in PuzzlePictureFragment over the content
                // view; its callback clears the selection and resets the button to 拼接(0),
                // disabled.
                ImageUtils.mergeFileBitmaps(list, object : ImageUtils.BitmapCallback() {
                    override fun onSuccess(bitmap: Bitmap) {
                        activity?.addFragment(
                            android.R.id.content,
                            PuzzlePictureFragment(bitmap) {
                                // 保存后清除选中状态
                                mPicturesAdapter?.setIsSelectAll(false)
                                mPicturesAdapter?.notifyDataSetChanged()
                                view!!.findViewById<Button>(R.id.button_picture_compress).apply {
                                    text = "拼接(0)"
                                    isEnabled = false
                                }
                            }
                        )
                    }
                })
            }
        }

        override val button: String
            get() = "拼接"
        override val minSelectNum: Int
            get() = 2
        override val maxSelectNum: Int
            get() = 10
        override val title: String
            get() = "图片拼接"

        /**
         * Shows the merged bitmap in a LargeImageView with save, share and close buttons. callBack
         * runs only after a save that neither threw nor found the context null.
         */
        class PuzzlePictureFragment(private val bitmap: Bitmap, private val callBack: () -> Unit) :
            BaseFragment() {
            override fun setLayoutId(): Int = R.layout.fragment_picture_puzzle

            override fun initFragment() {
                view!!.findViewById<LargeImageView>(R.id.puzzle_picture_scrollview).setImage(bitmap)
                view!!.findViewById<ImageButton>(R.id.button_picture_puzzle_save)
                    .setOnClickListener {
                        try {
                            val filePath = FileManager.getGroupPath(FileGroup.PICTURE)
                            val saveFileName =
                                "sharkbrowser_stitch${System.nanoTime()}.png"
                            val savePictureFile = File(filePath, saveFileName)
                            val fos = FileOutputStream(savePictureFile)
                            // use closes the stream even if compress or flush throws. PNG is
                            // lossless, so the quality value of 100 has no effect.
                            fos.use {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                                fos.flush()
                            }
                            // If the fragment has lost its context the file is already written,
                            // but neither the dialog nor callBack runs.
                            val context = context ?: return@setOnClickListener
                            Add2FileDialog(
                                context,
                                "图片已保存,",
                                "点击查看"
                            ) {
                                // The dialog's action opens the file manager view for the picture
                                // group, where the saved image appears.
                                activity?.addFragment(
                                    android.R.id.content,
                                    FileManagerSubFragment(FileGroup.PICTURE)
                                )
                            }.show()
                            callBack.invoke()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Any exception from creating or writing the file, or from showing the
                            // dialog, ends in this toast; callBack is then skipped.
                            activity?.showToast("保存失败")
                        }
                    }

                view!!.findViewById<ImageButton>(R.id.button_picture_puzzle_share)
                    .setOnClickListener {
                        // The share payload carries the merged bitmap; the three string fields are
                        // passed empty.
                        val shareBean = ShareBean("", "", "", bitmap)
                        activity?.let { activity ->
                            ShareDialog(activity, shareBean).show()
                        }
                    }

                view!!.findViewById<ImageButton>(R.id.button_picture_puzzle_close)
                    .setOnClickListener {
                        // Closing only removes this preview; the selection screen underneath keeps
                        // its state.
                        removeFragmentFromActivity()
                    }
            }
        }
    }

}
