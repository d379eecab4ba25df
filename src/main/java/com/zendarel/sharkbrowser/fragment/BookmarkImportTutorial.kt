/*
 * Shows the bookmark import tutorial layout and removes itself from the host activity when its
 * back image is tapped.
 */
package com.zendarel.sharkbrowser.fragment

import android.widget.ImageView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment

class BookmarkImportTutorial : BaseFragment() {

    override fun setLayoutId(): Int = R.layout.fragment_import_bookmark_tutorial

    /**
     * requireView throws if no view exists yet, so this must run only after the layout is
     * inflated.
     */
    override fun initFragment() {
        requireView().findViewById<ImageView>(R.id.importBookmarkTurorialBack).setOnClickListener {
            removeFragmentFromActivity()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
