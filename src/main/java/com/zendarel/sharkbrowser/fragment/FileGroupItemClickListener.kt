package com.zendarel.sharkbrowser.fragment

import android.view.View
import androidx.fragment.app.Fragment
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.ext.addFragment

/** A category tile of the file manager: opens that group's file list. */
class FileGroupItemClickListener(private val fileGroup: FileGroup, private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.addFragment(android.R.id.content, FileManagerSubFragment(fileGroup))
    }
}
