/*
 * Opens a two-item list dialog and adds the chosen picture-selection screen over the activity's
 * whole content view.
 */
package com.zendarel.sharkbrowser.fragment

import android.app.AlertDialog
import android.view.View
import androidx.fragment.app.Fragment
import com.zendarel.sharkbrowser.ext.addFragment

/** File-manager tool "image": picks pictures to compress or to join into one (puzzle). */
class ImageClickListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = fragment.activity ?: return
        // which is the tapped item's index: 0 opens PictureCompress and any other index opens
        // PicturePuzzle; a detached fragment has already returned at the line above.
        AlertDialog.Builder(activity).setItems(arrayOf("图片压缩", "图片拼接")) { _, which ->
            activity.addFragment(android.R.id.content,
                if (which == 0) FileManagerPictureSelecter.PictureCompress() else FileManagerPictureSelecter.PicturePuzzle())
        }.show()
    }
}
