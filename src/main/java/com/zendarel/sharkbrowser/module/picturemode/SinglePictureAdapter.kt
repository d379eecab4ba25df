/*
 * Serves a fixed list of PictureView pages to a ViewPager; each page's key object is the view
 * itself.
 */
package com.zendarel.sharkbrowser.module.picturemode

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages of the picture viewer: one PictureView per picture.
 */
class SinglePictureAdapter(private val pictureViews: List<PictureView>) : PagerAdapter() {

    override fun getCount() = pictureViews.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A View can have only one parent, so one still attached from earlier is detached before
        // addView.
        val view = pictureViews[position]
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
