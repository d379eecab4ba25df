/*
 * Shows web pictures full screen in a swipeable pager, one child PicturesFragment per url, with an
 * "n/total" counter and a button that saves the current picture to the gallery. newInstance stores
 * the url list and the current url in the arguments and keeps the listener in a field; onCreate
 * reads the arguments back, and init, run once per view, filters the list, builds the pages,
 * selects the current one and tracks the selected index. Every way of leaving is passed to
 * PictureModeListener.onFinishClick: the finish button, a slide down, a child page, or a drag past
 * the first page. downloadPicture uses the tracked index to pick the url it saves.
 */
package com.zendarel.sharkbrowser.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.litesuits.common.utils.HandlerUtil
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonFragmentPagerAdapter
import com.zendarel.sharkbrowser.download.DownloadTask
import com.zendarel.sharkbrowser.constant.Enums
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.StorageManager
import com.zendarel.sharkbrowser.net.CommonFileObserver
import com.zendarel.sharkbrowser.net.download.DownloadCallback
import com.zendarel.sharkbrowser.widget.customview.BounceBackViewPager
import kotlinx.android.synthetic.main.fragment_picturemode.*

import java.io.File

/**
 *图片模式
 */
class PictureModeFragment : Fragment() {

    /**
     * Inflated once and reused whenever the view is created again, so the pager keeps its adapter
     * and init is not run twice.
     */
    private var mView: View? = null

    private var pictureModeListener: PictureModeListener? = null
    /**
     * Index into the filtered pictureList, which is also the pager position. init and
     * onPageSelected set it, and downloadPicture reads it.
     */
    private var mCurPhotoIndex = 0
    /**
     * Set on a drag and cleared on settling, so it stays true only when a drag ends with no page
     * change, such as pulling left on page 0.
     */
    private var mIsScrolled: Boolean = false
    /**
     * Time of the last accepted download tap, used by the 2000 ms throttle.
     */
    private var lastDownloadTime = 0L
    /**
     * Holds one page per filtered url in the same order as pictureList, so a pager position maps
     * straight to its url.
     */
    private var fragmentList: MutableList<Fragment> = ArrayList<Fragment>()
    private var pictureList: MutableList<String> = ArrayList()
    private var mCurPhotoUrl: String = ""

    companion object {
        fun newInstance(curPicture: String,pictures: MutableList<String>, pictureModeListener: PictureModeListener): PictureModeFragment {
            val fragment = PictureModeFragment()
            // The pictures and the current url are kept in the arguments, so a fragment the
            // system recreates shows them again.
            fragment.arguments = Bundle().apply {
                putStringArrayList(KEY_PICTURES, ArrayList(pictures))
                putString(KEY_CUR_PICTURE, curPicture)
            }
            fragment.pictureModeListener = pictureModeListener
            return fragment
        }

        private const val KEY_PICTURES = "key_pictures"
        private const val KEY_CUR_PICTURE = "key_cur_picture"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the list is empty and the url is blank, so init shows "1/0" and
        // downloadPicture returns at once.
        pictureList = arguments?.getStringArrayList(KEY_PICTURES) ?: ArrayList()
        mCurPhotoUrl = arguments?.getString(KEY_CUR_PICTURE) ?: ""
    }

    interface PictureModeListener {
        fun onFinishClick()
    }

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        if (mView == null) {
            mView = inflater!!.inflate(R.layout.fragment_picturemode, null)
        }
        // A reused view can still be attached to its old container, and Android will not add a
        // view that has a parent, so it is detached first.
        val parent = mView!!.parent
        val parentView = if (parent is ViewGroup) parent else null
        parentView?.removeView(mView)
        return mView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        finishBtn.setOnClickListener {
            pictureModeListener?.onFinishClick()
        }
        pictureViewPager?.setSlideListener(object : BounceBackViewPager.SlideListener {
            override fun onSlideDown() {
                pictureModeListener?.onFinishClick()
            }
        })

        downloadBtn.setOnClickListener {
            // Taps that come within 2000 ms of the last accepted tap are ignored and do not
            // restart the timer: a tap 1500 ms later does nothing, and one 2100 ms later
            // downloads.
            if (System.currentTimeMillis() - lastDownloadTime > 2000) {
                lastDownloadTime = System.currentTimeMillis()
                downloadPicture()
            }
        }
        // A reused view already holds its pages and page listener from the first init.
        if (pictureViewPager.adapter == null) {
            init()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun init() {
        pictureViewPager?.offscreenPageLimit = 2 // 预加载的数量
        // The list is filtered before the index and the pages are built, so the counter, the pages
        // and the download all use the same list.
        pictureList = pastLeep(pictureList)
        // the pager falls back to the first page when the current picture is not in the list
        mCurPhotoIndex = pictureList.indexOf(mCurPhotoUrl).coerceAtLeast(0)
        curPhoto.text = "${mCurPhotoIndex + 1}" + "/" + "${pictureList.size}"
        for (i in pictureList.indices) {
            fragmentList.add(
                PicturesFragment.newInstance(
                    pictureList[i],
                    object : PicturesFragment.PicturesListener {
                        override fun onFinishClick() {
                            pictureModeListener?.onFinishClick()
                        }
                    }
                )
            )
        }
        val adapter = CommonFragmentPagerAdapter(
            childFragmentManager,
            fragmentList,
            ArrayList()
        )
        pictureViewPager.adapter = adapter
        // This is set after the adapter so that the position exists. Position 0 is selected
        // without a page change, so the counter is also set by hand above.
        pictureViewPager.currentItem = mCurPhotoIndex

        pictureViewPager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int, positionOffset: Float, positionOffsetPixels: Int
                ) {
                }

                @SuppressLint("SetTextI18n")
                override fun onPageSelected(position: Int) {
                    mCurPhotoIndex = position
                    // The position counts from 0, so the counter adds 1: on page 0 of 3 it reads
                    // "1/3".
                    curPhoto.text = "${(position + 1)}" + "/" + "${pictureList.size}"
                }

                override fun onPageScrollStateChanged(state: Int) {
                    when (state) {
                        ViewPager.SCROLL_STATE_DRAGGING -> mIsScrolled = true
                        ViewPager.SCROLL_STATE_SETTLING -> mIsScrolled = false
                        ViewPager.SCROLL_STATE_IDLE -> {
                            // dragged past the first page without settling: close picture mode
                            if (mIsScrolled && pictureViewPager.currentItem == 0) {
                                pictureModeListener?.onFinishClick()
                            }
                        }
                    }
                }
            }
        )
    }

    // drops duplicates and entries that are not http(s) urls
    private fun pastLeep(list: MutableList<String>): MutableList<String> {
        val tempList: MutableList<String> = mutableListOf()
        list.forEach {
            // contains makes this quadratic in the list length; the first time a url appears is
            // the one kept.
            if (!tempList.contains(it) && it.startsWith("http")) {
                tempList.add(it)
            }
        }
        return tempList
    }

    private fun downloadPicture() {
        // This guards the empty list, where index 0 is out of range.
        if (mCurPhotoIndex !in pictureList.indices) {
            return
        }
        val url = pictureList[mCurPhotoIndex]
        // nanoTime gives each save its own file name, so saving the same picture twice never
        // overwrites the first file.
        val path = StorageManager.getPath() + "shark-" + System.nanoTime() + ".jpg"
        DownloadTask().start(
            Enums.DownloadType.IMAG,
            0,
            url,
            path,
            object : DownloadCallback {
                override fun onStart(commonFileObserver: CommonFileObserver) {
                }

                override fun onProgress(downloaded: Long, fileLength: Long) {
                }

                override fun onLength(fileLength: Long) {
                }

                override fun onSuccess(file: File) {
                    // The callback can arrive after the fragment has left its activity; isAdded
                    // makes sure activity is available before it is used.
                    if (file.exists() && isAdded) {
                        try {
                            // A failure to insert into MediaStore is ignored, and the scan
                            // broadcast below is still sent for the file.
                            MediaStore.Images.Media.insertImage(
                                activity.contentResolver,
                                file.absolutePath,
                                file.name,
                                "download by shark browser"
                            )
                        } catch (e: Exception) {
                        }
                        // 通知图库更新
                        val uri = Uri.fromFile(file)
                        activity.sendBroadcast(
                            Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                uri
                            )
                        )
                        // The toast is posted to the UI thread because the callback's thread is
                        // not fixed here.
                        HandlerUtil.runOnUiThread(Runnable {
                            activity.showToast(R.string.savedtoalbum)
                        })
                    }
                }

                override fun onPause(commonFileObserver: CommonFileObserver) {
                }

                override fun onFail(msg: String) {
                    // The failure message is passed on only as a toast, and only while the
                    // fragment is attached.
                    if (isAdded) {
                        HandlerUtil.runOnUiThread(Runnable {
                            activity.showToast(R.string.downloadFail)
                        })
                    }
                }

                override fun onCancel() {
                }
            })
    }
}
