package com.zendarel.sharkbrowser.fragment

import android.view.View
import androidx.fragment.app.Fragment
import com.zendarel.sharkbrowser.ext.addFragment

/** File-manager tool "compression": pick a group, then the files to zip. */
class CompressionClickListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.addFragment(
            android.R.id.content,
            FileManagerPrivacySelectGroupFragment(FileManagerPrivacySelectGroupFragment.TYPE_COMPRESS)
        )
    }
}
