package com.zendarel.sharkbrowser.fragment

import android.view.View
import androidx.fragment.app.Fragment
import com.zendarel.sharkbrowser.ext.addFragment

/** File-manager tool "recycle bin": opens the trash over the whole screen. */
class RecycleClickListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.addFragment(android.R.id.content, FileManagerTrashFragment())
    }
}
