package com.zendarel.sharkbrowser.fragment

import android.view.View
import androidx.fragment.app.Fragment
import com.zendarel.sharkbrowser.ext.addFragment

/** File-manager tool "video": lists the videos to clip. */
class VideoClickListener(private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.addFragment(android.R.id.content, FileManagerVideoClipFragment())
    }
}
