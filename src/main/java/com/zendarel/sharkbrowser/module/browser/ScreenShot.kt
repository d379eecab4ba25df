/*
 * Captures the browser screen in one of three ways: the whole window, a region chosen on the
 * overlay view, or the full scrollable page of the current web view. Each capture path draws into
 * an RGB_565 bitmap and passes it to showScreenShotPhoto, which puts it in a zoomable preview.
 * Save, download and share read the bitmap back from that preview's drawable, so they do nothing
 * until a capture has been shown. The web view is resumed when the views are set up and paused
 * again on dismiss. Save progress is shown through PictureSaveHelper's tip, which is hidden 1.5
 * seconds after each attempt.
 */
package com.zendarel.sharkbrowser.module.browser

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import com.github.chrisbanes.photoview.PhotoView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.browser.BrowserActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.dialog.base.BaseDialogFragment
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.dpToPxFloat
import com.zendarel.sharkbrowser.ext.sava2local
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.ext.statusBarHeight
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.module.picturemode.PictureSaveHelper
import com.zendarel.sharkbrowser.widget.ShareBean
import com.zendarel.sharkbrowser.widget.ShareDialog
import com.calsavik.base.util.TimeUtils
import com.calsavik.ext.logTagged
import kotlinx.android.synthetic.main.fragment_screen_shot.*
import java.io.File
import java.math.BigInteger

class ScreenShot : BaseDialogFragment(R.style.noBgNoAnim) {
    companion object {
        //显示
        fun show2(supportFragmentManager: FragmentManager) {
            ScreenShot().show(supportFragmentManager, "")
        }
    }

    override fun onSetLayout(): Int {
        return R.layout.fragment_screen_shot

    }

    /**
     * Paired with the pause in onDismiss, so the web view is resumed only while this dialog is
     * open.
     */
    override fun onViewCreated() {
        (activity as BrowserActivity).mSharkBrowser?.kingWeb?.resume()

        screenShot.setOnClickListener {
            try {
                val decorView = (activity as BrowserActivity).window.decorView
                // The bitmap takes the overlay view's size, so any part of the decor view beyond
                // that size is clipped when drawn onto the canvas.
                val bitmap = Bitmap.createBitmap(
                    screenShotView.width,
                    screenShotView.height,
                    Bitmap.Config.RGB_565
                )
                //获取canvas
                val canvas = Canvas(bitmap)
                getActivity()?.let {
                    (it as? BrowserActivity)?.mSharkBrowser?.kingWeb?.curWebView
                        ?.invalidate()
                }
                decorView.draw(canvas)
                showScreenShotPhoto(bitmap)
            } catch (e: OutOfMemoryError) {
                getActivity()?.let { it.showToast("截取失败") }
            } catch (e: Exception) {
                getActivity()?.let { it.showToast("截取失败") }
            }

        }
        //截屏选区域
        screenShotSelected.setOnClickListener {
            try {
                val decorView = (activity as BrowserActivity).window.decorView
                val rect = screenShotView.selectedRectF
                val bitmap = Bitmap.createBitmap(
                    screenShotView.width,
                    screenShotView.height,
                    Bitmap.Config.RGB_565
                )
                //获取canvas
                val canvas = Canvas(bitmap)
                getActivity()?.let {
                    (it as? BrowserActivity)?.mSharkBrowser?.kingWeb?.curWebView
                        ?.invalidate()
                }
                decorView.draw(canvas)
                // The selection is offset down by the status bar height before cropping the decor
                // view drawing, e.g. a selection top of 100 with a 24 px status bar crops from row
                // 124.
                rect.top += statusBarHeight(requireContext())
                rect.bottom += statusBarHeight(requireContext())
                // Bitmap.createBitmap throws IllegalArgumentException when the shifted rectangle
                // runs past the captured bitmap's bounds; that lands in the Exception branch and
                // shows the failure toast.
                val map = Bitmap.createBitmap(
                    bitmap,
                    rect.left.toInt(),
                    rect.top.toInt(),
                    rect.width().toInt(),
                    rect.height().toInt()
                )
                showScreenShotPhoto(map)
            } catch (e: OutOfMemoryError) {
                getActivity()?.let { it.showToast("截取失败") }
            } catch (e: Exception) {
                getActivity()?.let { it.showToast("截取失败") }
            }

        }
        //截屏长图
        screenShotLong.setOnClickListener {
            try {
                val activity = (getActivity() as? BrowserActivity)
                val browserCoordinator = activity?.mSharkBrowser
                val kingWeb = browserCoordinator?.kingWeb

                val curWebView = kingWeb?.curWebView
                if (curWebView != null) {
                    // Measuring with UNSPECIFIED on both axes lets the web view report its
                    // unconstrained size, and the layout call then applies that measured size
                    // before the page is drawn.
                    curWebView.measure(
                        View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED
                        ), View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED
                        )
                    )
                    curWebView.layout(0, 0, curWebView.measuredWidth, curWebView.measuredHeight)
                    // Estimated bytes are the width times the content height converted from dp to
                    // pixels times 4. BigInteger keeps the product from overflowing before it
                    // becomes a Long, e.g. 1080 × 20000 × 4 = 86,400,000.
                    val permissionCount =
                        BigInteger.valueOf(curWebView.width.toLong())
                            .multiply(
                                BigInteger.valueOf(curWebView.contentHeight.toFloat().dpToPxFloat().toLong())
                            ).multiply(BigInteger.valueOf(4)).toLong()
                    val runtime = Runtime.getRuntime()
                    // This is the heap the VM may still grow into, not the free space inside
                    // memory it has already allocated.
                    val spareSpace =
                        runtime.maxMemory() - runtime.totalMemory()
                    "screenShotLong".logTagged("需要内存:${permissionCount}剩余内存:${spareSpace}")
                    //粗略估算：所需内存乘以系数后超过剩余内存则放弃截屏
                    if ((permissionCount * 2.8) > spareSpace) {
                        // With the example of 86,400,000 bytes, the capture stops unless more than
                        // about 242 MB remains. The web view is then restored the same way as
                        // after a successful capture.
                        getActivity()?.let { it.showToast("图片太大，内存不足，无法完成截屏") }
                        curWebView.postInvalidate()
                        curWebView.requestLayout()
                        return@setOnClickListener
                    }

                    // The bitmap height is the content height converted from dp to pixels, the
                    // same figure the memory estimate used.
                    val bitmap = Bitmap.createBitmap(
                        curWebView.width,
                        curWebView.contentHeight.toFloat().dpToPx(),
                        Bitmap.Config.RGB_565
                    )
                    val canvas = Canvas(bitmap)
                    curWebView.invalidate()
                    curWebView.draw(canvas)
                    showScreenShotPhoto(bitmap)
                    // Redraws the web view and requests a new layout after the forced full-content
                    // layout above.
                    curWebView.postInvalidate()
                    curWebView.requestLayout()

                }
            } catch (e: OutOfMemoryError) {
                getActivity()?.let { it.showToast("截取失败") }
            } catch (e: Exception) {
                getActivity()?.let { it.showToast("截取失败") }
            }

        }
        screenShotSavePhoto.setOnClickListener {
            saveScreenShot(true)

        }
        screenShotDownload.setOnClickListener {
            saveScreenShot(false)
        }
        screenShotShare.setOnClickListener {
            // Sharing reads the preview's bitmap and does nothing if no capture has been shown
            // yet.
            val imageView = this.requireView().findViewById<PhotoView>(R.id.tempImageView)
            val drawable = imageView.drawable
            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                if (bitmap != null) {
                    val bean = ShareBean("", "", "", bitmap)
                    ShareDialog(
                        requireActivity(), bean
                    ).show()
                }
            }
        }
        screenShotClose1.setOnClickListener {
            dismiss()
        }
        screenShotClose2.setOnClickListener {
            dismiss()
        }
    }

    //延时隐藏保存提示
    private object TipDismissTask : Runnable {
        override fun run() {
            PictureSaveHelper.dismissSaveTip()
        }
    }

    /**
     * Once set, every later save or download in this dialog only shows the "already saved" toast,
     * even after a new capture.
     */
    private var saveSuceess = false
    /**
     * When saving to the album, the file goes to the app's external Pictures directory and is then
     * inserted into MediaStore. When downloading, it goes to FileManager's picture group path and
     * is recorded with PictureSaveHelper. If no directory or no preview bitmap is available, the
     * method returns early, and the finally block still posts the tip dismissal.
     */
    private fun saveScreenShot(saveToAlbum: Boolean) {
        try {
            val saveDir = if (saveToAlbum) {
                SharkApp.instance.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath
                    ?: return
            } else {
                FileManager.getGroupPath(FileGroup.PICTURE) ?: return
            }
            val bitmap =
                (this.requireView()
                    .findViewById<PhotoView>(R.id.tempImageView).drawable as? BitmapDrawable)?.bitmap
                    ?: return

            // The name comes from the current time, so an existing file with that name is treated
            // as already saved.
            val fileName = "sharkbrowser-${TimeUtils.getNowDateTime()}.png"
            val filePath = "$saveDir/$fileName"
            val file = File(filePath)
            if (file.exists() || saveSuceess) {
                requireActivity().showToast("图片已保存")
                return
            }
            PictureSaveHelper.showSaveTip(
                requireContext(),
                requireView().findViewById(R.id.screenShotRootLayout),
                saveToAlbum
            )
            // The tip enters its saving state before the write and is switched to success or fail
            // below.
            PictureSaveHelper.setSaveState(R.id.save_isSvae)
            bitmap.sava2local(saveDir, fileName)
            val saveFile = File(filePath)
            // Success is judged only by whether the file exists after sava2local returns.
            val isSuccess = saveFile.exists()
            if (isSuccess && saveToAlbum.not()) {
                PictureSaveHelper.recordSavedFile(
                    filePath,
                    "", saveFile.length()
                )
            }
            if (saveToAlbum) {
                MediaStore.Images.Media.insertImage(
                    SharkApp.instance.contentResolver,
                    filePath,
                    fileName,
                    "download by shark browser"
                )
            }
            if (isSuccess) {
                PictureSaveHelper.setSaveState(R.id.save_success)
                saveSuceess = true
            } else {
                PictureSaveHelper.setSaveState(R.id.save_fail)
            }
        } catch (e: Exception) {
            PictureSaveHelper.setSaveState(R.id.save_fail)
        } finally {
            // The finally block also runs on the early returns above. Because TipDismissTask is a
            // single object, each attempt posts that same runnable 1.5 s later.
            screenShotSavePhoto?.postDelayed(TipDismissTask, 1500)
        }
    }

    /**
     * Shows the capture in the preview box and swaps the dialog window's animation style.
     */
    private fun showScreenShotPhoto(bitmap: Bitmap) {
        requireView().findViewById<PhotoView>(R.id.tempImageView).setImageBitmap(bitmap)
        requireView().findViewById<LinearLayout>(R.id.screenShotShowBox).visibility = View.VISIBLE
        dialog?.window?.setWindowAnimations(R.style.dialogNoEnterAnim)
    }

    /**
     * 弹窗消失监听
     */
    override fun onDismiss(dialog: DialogInterface) {
        // Releases the overlay and pauses the web view before the base class handles the
        // dismissal.
        screenShotView.release()
        (activity as BrowserActivity).mSharkBrowser?.kingWeb?.pause()
        super.onDismiss(dialog)
    }


}
