/*
 * Shows a swipeable full-screen gallery of picture URLs and lets the user share the current
 * picture or save it to the album or the file manager. The launcher's start packs a PictureInfo
 * and a single-picture flag into the intent; onCreate then runs initData, initView and initEvent
 * in that order, because the view setup needs the list and the listeners need the views.
 * mPictureList and mPictureViews stay index-aligned, and mCurPhotoIndex, updated on page
 * selection, picks the entry that share and save act on. Saves go through a storage-permission
 * check, report progress through PictureSaveHelper, and always post a reset task that dismisses
 * the tip.
 */
package com.zendarel.sharkbrowser.module.picturemode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.transition.Fade
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.app.ActivityOptionsCompat
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.load.resource.gif.GifDrawable
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.PictureInfo
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.ext.getFileName
import com.zendarel.sharkbrowser.ext.sava2local
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.module.download.DownloadManager
import com.zendarel.sharkbrowser.widget.ShareBean
import com.zendarel.sharkbrowser.widget.ShareDialog
import com.zendarel.sharkbrowser.widget.customview.BounceBackViewPager
import kotlinx.android.synthetic.main.activity_view_picture.*

import java.io.File

class ViewPictureActivity : BaseActivity() {

    /**
     * Index into both mPictureList and mPictureViews, kept in step with the ViewPager's selected
     * page.
     */
    private var mCurPhotoIndex : Int = 0
    /**
     * True only after a drag that has not yet gone through a settling phase; the page listener
     * reads it to detect a drag on the first page.
     */
    private var mIsScrolled : Boolean = false

    private var mPictureViews = mutableListOf<PictureView>()

    private var mPictureList = mutableListOf<String>()
    private var mCurPhotoUrl = ""

    override fun onBackPressed() {
        exitActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enter fades in over 250 ms and exit fades out over 350 ms, pairing with the scene
        // transition requested in start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.enterTransition = Fade().setDuration(250)
            window.exitTransition = Fade().setDuration(350)
        }
        setContentView(R.layout.activity_view_picture)
        initData()
        initView()
        initEvent()
    }

    /**
     * With no PictureInfo extra, both fields keep their empty defaults and the pager shows
     * nothing.
     */
    private fun initData() {
        (intent?.extras?.getSerializable("key_picture_info") as? PictureInfo)?.also {
            mPictureList = it.imgs.toMutableList()
            mCurPhotoUrl = it.curImg
        }
    }

    private fun initView() {
        // Keeps two pages on each side of the current one alive, so neighbours are ready when
        // swiped to.
        pictureViewPager?.offscreenPageLimit = 2
        mPictureList = pastLeep(mPictureList)
        mCurPhotoIndex = mPictureList.indexOf(mCurPhotoUrl).coerceAtLeast(0)
        curPhoto.text = "${mCurPhotoIndex + 1}/${mPictureList.size}"
        // Builds one PictureView per URL in list order; share and save rely on this index
        // alignment.
        for (i in mPictureList.indices) {
            mPictureViews.add(PictureView(this, mPictureList[i]))
        }
        val pictureAdapter = SinglePictureAdapter(mPictureViews)
        pictureViewPager.adapter = pictureAdapter
        pictureViewPager.currentItem = mCurPhotoIndex
        intent.extras?.let {
            // Single-picture mode hides the counter and both save buttons.
            if(it.getBoolean(KEY_IS_SINGLE, false)) {
                curPhoto?.visibility = View.GONE
                downloadBtn?.visibility = View.GONE
                downloadToFileManager?.visibility = View.GONE
            }
        }
    }

    private fun initEvent() {
        finishBtn.setOnClickListener {
            exitActivity()
        }

        pictureViewPager?.let {
            it.setSlideListener(object : BounceBackViewPager.SlideListener {
                override fun onSlideDown() {
                    exitActivity()
                }
            })
        }

        pictureShare?.let {
            // Reaches the ImageView through the PictureView's second child. Nothing is shared
            // unless the drawable is a BitmapDrawable, so GIFs and images that are not yet loaded
            // are ignored.
            it.setOnClickListener {
                (mPictureViews[mCurPhotoIndex].getChildAt(1) as? ViewGroup)?.let {
                    (it.getChildAt(0) as? ImageView)?.let {
                        (it.drawable as? BitmapDrawable)?.let {
                            it.bitmap?.also { bitmap ->
                                ShareBean("", "", mPictureList[mCurPhotoIndex], bitmap).also {
                                    ShareDialog(this, it).show()
                                }
                            }
                        }
                    }
                }
            }
        }

        downloadBtn.setOnClickListener {
            // Throttles taps to one every 2000 ms. lastDownloadTime starts at 0, so the first tap
            // always passes; a tap 1500 ms after an accepted one is dropped.
            if(System.currentTimeMillis() - lastDownloadTime > 2000) {
                lastDownloadTime = System.currentTimeMillis()
                try {
                    downloadPicture(true)
                } catch (e: Exception) {
                    PictureSaveHelper.setSaveState(R.id.save_fail)
                } finally {
                    // Runs in finally, so the tip is dismissed 1500 ms later whether the save
                    // succeeded, failed or was skipped.
                    downloadBtn?.postDelayed(DownloadButtonResetTask, 1500)
                }
            }

        }
        // Unlike the album button, this has no tap throttle, and its reset task is posted through
        // downloadBtn's handler.
        downloadToFileManager.setOnClickListener {
            try {
                downloadPicture(false)
            } catch (e: Exception) {
                PictureSaveHelper.setSaveState(R.id.save_fail)
            } finally {
                downloadBtn?.postDelayed(FileManagerResetTask, 1500)
            }
        }
        pictureViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    ViewPager.SCROLL_STATE_IDLE -> {
                        // mIsScrolled is still true here only if the drag reached idle without
                        // settling, meaning the pager could not move. On item 0 this treats the
                        // drag as a gesture to close the viewer.
                        if (mIsScrolled && pictureViewPager.currentItem == 0) {
                            exitActivity()
                        }
                    }
                    ViewPager.SCROLL_STATE_DRAGGING -> mIsScrolled = true
                    ViewPager.SCROLL_STATE_SETTLING -> mIsScrolled = false
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Keeps the shared index current so share and save act on the visible picture.
                mCurPhotoIndex = position
                curPhoto.text = "${position + 1}/${mPictureList.size}"
            }
        })
    }

    private fun exitActivity() {
        finish()
        // Called after finish so the fade animations replace the default exit transition.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out)
    }

    /**
     * Time of the last accepted album-save tap, in epoch milliseconds.
     */
    private var lastDownloadTime = 0L

    // Keeps the first occurrence of each http(s) url and drops the rest.
    private fun pastLeep(list: List<String>): MutableList<String> = mutableListOf<String>().also {
        // contains scans the growing result for each item, so cost grows with the square of the
        // list length.
        for (item in list) {
            if (!it.contains(item) && item.startsWith("http")) {
                it.add(item)
            }
        }
    }

    /**
     * Needs STORAGE_PERMISSIONS to have been granted already; only downloadPicture calls it.
     */
    private fun toDownloadPicture(saveToAlbum: Boolean) {
        var downloadFile = mPictureViews[mCurPhotoIndex]
        // Album saves go to the app's external Pictures directory, and file-manager saves go to
        // the PICTURE group path. The method returns without saving when the chosen path is null.
        var pictureDir =  if(saveToAlbum) {
            SharkApp.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath + "/"
        } else {
            FileManager.getGroupPath(FileGroup.PICTURE)
        } ?: return
        (downloadFile.getChildAt(1) as? ViewGroup)?.let {
            (it.getChildAt(0) as? ImageView)?.let {
                val imageUrl = downloadFile.pictureUrl
                // The extension follows the loaded drawable type, not the URL, so an animated
                // image is always named .gif.
                val fileName = if (it.drawable is GifDrawable) {
                    "sharkbrowser-${getFileName(imageUrl, true)}.gif"
                } else {
                    "sharkbrowser-${getFileName(imageUrl, true)}.png"
                }
                val picData = (it.drawable as? BitmapDrawable)
                val saveFileName = pictureDir + fileName
                // An existing file only shows a toast; no save state is set, but the caller still
                // posts the reset task.
                if (File(saveFileName).exists()) {
                    showToast("图片已保存")
                } else {
                    PictureSaveHelper.showSaveTip(this, pictureMode, saveToAlbum)
                    PictureSaveHelper.setSaveState(R.id.save_isSvae)
                    // GIFs are fetched again by URL through DownloadManager, while static images
                    // are written from the in-memory bitmap.
                    if (it.drawable is GifDrawable) {
                        DownloadManager.Builder().setDownLoadUrl(imageUrl).setFileName(fileName)
                            .execute(this)
                    } else {
                        picData?.bitmap?.let {
                            sava2local(it, pictureDir, fileName)
                        }
                    }
                    // Success means the file exists right after the write. GIFs count as
                    // successful regardless, because the DownloadManager result is not checked
                    // here. Only file-manager saves of non-GIF files are recorded with their byte
                    // length.
                    val downloadSucc = File(saveFileName).run {
                        exists().also {
                            if (it && !saveToAlbum && !saveFileName.endsWith("gif")) {
                                PictureSaveHelper.recordSavedFile(saveFileName, imageUrl, length())
                            }
                        }
                    } || (it.drawable is GifDrawable)
                    // Registers static album saves with MediaStore so that gallery apps list them.
                    if (saveToAlbum && it.drawable !is GifDrawable) {
                        MediaStore.Images.Media.insertImage(
                                contentResolver,
                                saveFileName,
                                fileName, "download by shark browser")
                    }
                    if (downloadSucc) {
                        PictureSaveHelper.setSaveState(R.id.save_success)
                    } else {
                        PictureSaveHelper.setSaveState(R.id.save_fail)
                    }
                }
            }
        }
    }

    private fun downloadPicture(saveToAlbum: Boolean) {
        // When permission is denied, nothing is saved and no state is set.
        requestPermission(STORAGE_PERMISSIONS) {
            if (it) {
                toDownloadPicture(saveToAlbum)
            }
        }
    }

    companion object {
        const val TAG = "viewpictureactivity"
        const val KEY_IS_SINGLE = "key_is_single"
        /**
         * On Lollipop and later, context is cast to Activity for the scene transition, so a
         * non-Activity context throws ClassCastException. Older versions build a second intent and
         * add FLAG_ACTIVITY_NEW_TASK for non-Activity contexts.
         */
        fun start(context: Context, picInfo: PictureInfo, isSingle: Boolean = false) {
            val intent = Intent(context, ViewPictureActivity::class.java)
            val bnd = Bundle().apply {
                putSerializable("key_picture_info", picInfo)
                putBoolean(KEY_IS_SINGLE, isSingle)
            }
            intent.putExtras(bnd)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptionsCompat.makeSceneTransitionAnimation(context as Activity).also {
                    context.startActivity(intent, it.toBundle())
                }
            } else {
                val startViewPicture = Intent(context, ViewPictureActivity::class.java)
                startViewPicture.putExtras(bnd)
                if(context !is Activity) {
                    startViewPicture.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(startViewPicture)
            }
        }
    }
}
