/*
 * Adds a compress button at the bottom-right of the inherited file list's mRootLayout, disabled at
 * first; onSubPageCheck enables it once any file is checked. A tap hands each checked file to
 * compressFile and then unchecks all.
 */
package com.zendarel.sharkbrowser.fragment

import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.TextView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.ext.dpToPx

/**
 * Files of one group to pick for the "compression" tool: each checked file is zipped beside
 * itself.
 */
class FileManagerCompressSelectFileFragment(fileGroup: FileGroup) : FileManagerBaseFragment(fileGroup) {

    /**
     * Set only in setBottomOperateBar; reading it in onSubPageCheck before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mCompressButton: TextView

    override fun setBottomOperateBar() {
        mCompressButton = TextView(context)
        mCompressButton.text = "压缩"
        mCompressButton.gravity = Gravity.CENTER
        mCompressButton.textSize = 15f
        mCompressButton.isEnabled = false
        mCompressButton.setBackgroundResource(R.drawable.bg_rectangular_blue_50_radius_10)
        val layoutParams = RelativeLayout.LayoutParams(95f.dpToPx, 45f.dpToPx)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.marginEnd = 20f.dpToPx
        layoutParams.bottomMargin = 25f.dpToPx
        requireView().findViewById<RelativeLayout>(R.id.mRootLayout).addView(mCompressButton, layoutParams)
        mCompressButton.setOnClickListener {
            // toList takes a snapshot, so the loop runs over the files checked at the moment of
            // the tap; a null adapter skips both steps.
            mFileMangerAdapter?.checkedList?.toList()?.forEach { compressFile(it) }
            mFileMangerAdapter?.cancelCheckAll()
        }
    }

    override fun onSubPageCheck(checkedCount: Int, isAll: Boolean) {
        // isAll is not used: 3 checked files enable the button, 0 disables it.
        mCompressButton.isEnabled = checkedCount != 0
    }
}
