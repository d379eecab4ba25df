/*
 * Lets the user pick entries in a file group and move them into the privacy group's folder.
 * setTopBar adds a cancel button to the base top bar that removes this fragment, and
 * setBottomOperateBar adds the privacy button at the bottom right of the root layout. Tapping an
 * entry checks it through the adapter, and onSubPageCheck then enables the button and shows cancel
 * only while something is checked. Pressing the button moves each checked file that still exists
 * on disk and deletes its download record. setBottomOperateBar must run before onSubPageCheck,
 * because mSetPrivacyButton is lateinit and would throw if read first.
 */
package com.zendarel.sharkbrowser.fragment

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.litesuits.common.io.FileUtils
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.DownloadFileBean
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.ext.showToast
import com.zendarel.sharkbrowser.manager.FileManager
import java.io.File

/**
 * 选择文件设为私密
 */
class FileManagerPrivacySelectFileFragment(fileGroup: FileGroup) : FileManagerBaseFragment(fileGroup) {

    private var mCancelButton: TextView? = null //顶部取消按钮
    private lateinit var mSetPrivacyButton: TextView //设为私密按钮

    /**
     * Runs the base setup first so the topbar view exists, then appends the cancel button;
     * requireView throws if this is called before the fragment's view is created.
     */
    override fun setTopBar() {
        super.setTopBar()
        mCancelButton = TextView(context)
        mCancelButton?.text = "取消"
        mCancelButton?.textSize = 13f
        mCancelButton?.gravity = Gravity.CENTER
        mCancelButton?.setTextColor(
            ContextCompat.getColorStateList(
                context!!,
                R.color.black
            )
        )
        mCancelButton?.setPadding(10, 10, 10, 10)
        val mParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        mParams.marginEnd = 20f.dpToPx // 右边距20dp
        mParams.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT // 将按钮放在右边
        requireView().findViewById<FrameLayout>(R.id.topbar).addView(mCancelButton, mParams)

        // Cancel closes the picker without moving anything.
        mCancelButton?.setOnClickListener {
            removeFragmentFromActivity(this)
        }
    }

    override fun setBottomOperateBar() {
        mSetPrivacyButton = TextView(context)
        mSetPrivacyButton.text = "私密"
        mSetPrivacyButton.gravity = Gravity.CENTER
        mSetPrivacyButton.textSize = 15f
        mSetPrivacyButton.background = ContextCompat.getDrawable(
            context!!,
            R.drawable.bg_rectangular_blue_50_radius_10
        )
        mSetPrivacyButton.setTextColor(
            ContextCompat.getColorStateList(
                context!!,
                R.color.textcolor_white_white50
            )
        )
        val layoutParams = RelativeLayout.LayoutParams(95f.dpToPx, 45f.dpToPx)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) // Align to the bottom
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT) // Align to the right
        layoutParams.marginEnd = 20f.dpToPx // 右边距20dp
        layoutParams.bottomMargin = 25f.dpToPx
        val mRootLayout =
            requireView().findViewById<RelativeLayout>(R.id.mRootLayout)
        mRootLayout.addView(mSetPrivacyButton, layoutParams)
        // Works on the adapter's current checkedList; entries whose file no longer exists still go
        // through removeItem but keep their database record.
        mSetPrivacyButton.setOnClickListener {
            mFileMangerAdapter?.checkedList?.forEach {
                mFileMangerAdapter?.removeItem(it)
                val file = File(it.localPath)
                if (file.exists()) {
                    //将文件移动到private
                    val privateFile = File(FileManager.getGroupPath(FileGroup.PRIVACY))
                    // The true flag allows the privacy directory to be created when it is missing.
                    FileUtils.moveToDirectory(file, privateFile, true)
                    val fileBeanDao = DBManager.daoSession?.downloadFileBeanDao
                    //一种是点击文件，文件入库了，一种是长按文件，长按文件没有在数据库中找到,需要查找出来然后删除
                    val downloadFileBean = fileBeanDao?.load(it.id)?.id
                    if (downloadFileBean != null) {
                        fileBeanDao?.deleteByKey(downloadFileBean)
                    } else {
                        // Example: an empty url, or one containing "zjzy", is matched by
                        // localPath, while any other url, such as a plain http link, is matched by
                        // url.
                        val fileBean = if (TextUtils.isEmpty(it.url)) {
                            FileManager.findDownloadFileBeanByLocalPath(it.localPath)
                        } else {
                            if (it.url.contains("zjzy")) {
                                FileManager.findDownloadFileBeanByLocalPath(it.localPath)
                            } else {
                                FileManager.findDownloadFileBeanByUrl(it.url)
                            }
                        }
                        if (fileBean != null && fileBeanDao != null) {
                            fileBeanDao.deleteByKey(fileBean.id)
                        }
                    }
                }
            }
            mCancelButton?.visibility = View.GONE
            context?.showToast("文件已经设为私密")
        }
    }

    override fun onFileClik(data: DownloadFileBean, isFolder: Boolean) {
        // isFolder is not used. Folders and files are both passed to checkItem.
        val index = mFileMangerAdapter?.mDatas?.indexOf(data)
        index?.let {
            mFileMangerAdapter?.checkItem(it, data, true)
        }
    }

    /**
     * Called with the checked count; at zero the privacy button is disabled and cancel is hidden,
     * and any other count enables the button and shows cancel.
     */
    override fun onSubPageCheck(checkedCount: Int, isAll: Boolean) {
        mSetPrivacyButton.isEnabled = checkedCount != 0
        mCancelButton?.visibility = if (checkedCount == 0) View.GONE else View.VISIBLE
    }
}
