/*
 * Shows a full-screen pager of every image in the same folder as the picture given to newInstance,
 * opening on that picture. onViewCreated wires the close, share and slide-down handlers, then
 * loadPictureList scans the folder on a background thread and passes the image paths to initView
 * on the UI thread, which builds one PictureView per path and attaches a page listener.
 * currentPhotoIndex is shared by the page listener and the share button. isCurrentLongFigure reads
 * pictureViews to decide whether a slide-down or an idle over-drag closes the fragment.
 */
package com.zendarel.sharkbrowser.module.picturemode

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.data.emus.FileForma
import com.zendarel.sharkbrowser.ext.extensionFromFilePath
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.widget.ShareBean
import com.zendarel.sharkbrowser.widget.ShareDialog
import com.zendarel.sharkbrowser.widget.customview.BounceBackViewPager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import unnamed.StatusBarHelper
import java.io.File

/**
 * 单张图片浏览
 */
class PictureModeFragment : Fragment() {

    companion object {

        /**
         * The path goes through curPhotoPath, which writes it into the arguments bundle rather
         * than a plain field.
         */
        fun newInstance(curPicture: String): PictureModeFragment {
            val pictureModeFragment = PictureModeFragment()
            pictureModeFragment.curPhotoPath = curPicture
            return pictureModeFragment
        }

        private const val KEY_CUR_PHOTO_PATH = "key_cur_photo_path"
    }

    private var currentPhotoIndex = 0
    private var rootView: View? = null
    private var pictureViewPager: BounceBackViewPager? = null
    private var pictureViews: MutableList<PictureView> = mutableListOf()
    private var scrolled = false
    private var pictureList = listOf<String>()
    private var curFolderPath = FileManager.getGroupPath(FileGroup.PICTURE)
    // Kept in the arguments, so a fragment the system recreates shows the same picture.
    private var curPhotoPath: String
        get() = arguments?.getString(KEY_CUR_PHOTO_PATH) ?: ""
        set(value) {
            arguments = (arguments ?: Bundle()).apply { putString(KEY_CUR_PHOTO_PATH, value) }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept across view recreation, so a later call returns the same
        // instance after detaching it from any old parent, since a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_picturemode, null)
        }
        val parent = rootView?.parent as? ViewGroup
        parent?.removeView(rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        StatusBarHelper.setStatusBarDarkFont(activity!!, false)
        requireView().findViewById<ImageView>(R.id.finishBtn).setOnClickListener {
            removeFragmentFromActivity()
        }
        pictureViewPager = requireView().findViewById(R.id.pictureViewPager)
        // Sliding down closes the fragment unless the current page holds a long image.
        pictureViewPager.apply {
            this?.setSlideListener(object : BounceBackViewPager.SlideListener {
                override fun onSlideDown() {
                    if (!isCurrentLongFigure()) {
                        removeFragmentFromActivity()
                    }
                }
            })
        }
        requireView().findViewById<TextView>(R.id.pictureShare)?.setOnClickListener {
            // The bitmap is taken from the page's view tree: child 1 of the PictureView must be a
            // ViewGroup whose first child is an ImageView holding a BitmapDrawable. Any other
            // shape yields null, and the tap does nothing.
            val bmp = (((pictureViews.getOrNull(currentPhotoIndex)?.getChildAt(1) as? ViewGroup)?.getChildAt(0) as? ImageView)?.drawable as? BitmapDrawable)?.bitmap
            if (bmp != null) {
                val shareBean = ShareBean("", "", "", bmp)
                ShareDialog(activity!!, shareBean).show()
            }
        }
        // A reused view already holds its pages and page listener from the first load.
        if (pictureViewPager?.adapter == null) {
            loadPictureList()
        }
    }

    private fun initView() {
        context ?: return

        // Keeps every page alive while swiping. With one picture the limit is 0, which ViewPager
        // raises to its minimum of 1.
        pictureViewPager?.offscreenPageLimit = pictureList.size - 1
        // indexOf gives -1 when curPhotoPath is not in the scanned list, so the counter reads 0/N
        // and the pager clamps currentItem to 0.
        currentPhotoIndex = pictureList.indexOf(curPhotoPath)
        requireView().findViewById<TextView>(R.id.curPhoto).text = "${currentPhotoIndex + 1}/${pictureList.size}"
        pictureViews.clear()
        pictureList.forEach {
            pictureViews.add(PictureView(context!!, it))
        }
        val adapter = SinglePictureAdapter(pictureViews)
        pictureViewPager?.adapter = adapter
        pictureViewPager?.currentItem = currentPhotoIndex
        pictureViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                currentPhotoIndex = position
                requireView().findViewById<TextView>(R.id.curPhoto).text = "${position + 1}/${pictureList.size}"
            }

            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    ViewPager.SCROLL_STATE_IDLE -> {
                        // scrolled stays true only when a drag goes straight to idle with no
                        // settling phase, meaning the pager did not move. On page 0 that over-drag
                        // closes the fragment unless the page is a long image.
                        if (scrolled) {
                            if (pictureViewPager?.currentItem == 0 && !isCurrentLongFigure()) {
                                removeFragmentFromActivity()
                            }
                        }
                    }

                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        scrolled = true
                    }

                    ViewPager.SCROLL_STATE_SETTLING -> {
                        scrolled = false
                    }
                }
            }
        })
    }

    /**
     * 获取图片列表
     */
    private fun loadPictureList() {
        doAsync {
            // A path with no parent folder stops the load and leaves the pager empty.
            val parent = File(curPhotoPath).parentFile ?: return@doAsync
            val picList = mutableListOf<DownloadFileBean>()
            FileManager.getChildFiles(parent).forEach {
                if (FileForma.IMG.suffix.contains(it.localPath.extensionFromFilePath())) {
                    picList.add(it)
                }
            }
            // An empty folder scan also leaves the pager empty, and initView is never called.
            if(picList.isEmpty()) return@doAsync
            // pictureList is set on the background thread before uiThread runs initView, which
            // reads it.
            pictureList = picList.map { picture ->
                picture.localPath
            }
            uiThread {
                // initView itself returns early if the fragment has lost its context by then.
                initView()
            }
        }
    }

    private fun isCurrentLongFigure(): Boolean {
        // The bounds check covers the time before initView fills pictureViews, when the list is
        // empty and currentItem is 0.
        return pictureViewPager!!.currentItem < pictureViews.size && pictureViews[pictureViewPager!!.currentItem].isLongFigure()
    }

    /**
     * nextAnim is ignored, and the fragment always fades in on enter and fades out on exit.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return if (enter) {
            AnimationUtils.loadAnimation(activity!!, R.anim.anim_fade_in)
        } else {
            AnimationUtils.loadAnimation(activity!!, R.anim.anim_fade_out)
        }
    }

    override fun onDestroy() {
        // Restores the dark status-bar font that onViewCreated turned off.
        activity?.let { StatusBarHelper.setStatusBarDarkFont(it, true) }
        super.onDestroy()
    }
}
