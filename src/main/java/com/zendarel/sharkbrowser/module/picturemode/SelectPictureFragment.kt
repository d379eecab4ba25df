/*
 * Shows a page's picture urls as a three-column grid added over the activity content, with a count
 * in the title. show fills the list and the KingWeb before the transaction adds the fragment,
 * initFragment then hands that same list to the adapter, and addPictures grows it in place so the
 * grid and the count both follow. Leaving the grid hides the page's cover image.
 */
package com.zendarel.sharkbrowser.module.picturemode

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.data.PictureInfo
import com.zendarel.sharkbrowser.ext.removeFragmentFromActivity
import com.zendarel.sharkbrowser.fragment.base.BaseFragment
import com.zendarel.sharkbrowser.module.webwidget.KingWeb

/**
 * Picture mode of a page: the page's pictures in a grid over the page; a tap opens the viewer.
 */
class SelectPictureFragment : BaseFragment() {

    /**
     * Reassigned only in show, before the fragment is attached; after that it is only grown in
     * place.
     */
    private var pictures = mutableListOf<String>()
    private var kingWeb: KingWeb? = null
    private var adapter: MultPictureAdapter? = null

    override fun setLayoutId() = R.layout.fragment_select_picture

    override fun initFragment() {
        requireView().findViewById<TextView>(R.id.selectPictureBack).setOnClickListener { removeFragmentFromActivity() }
        adapter = MultPictureAdapter(requireContext(), pictures)
        requireView().findViewById<RecyclerView>(R.id.selectPictureList).apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = this@SelectPictureFragment.adapter
        }
        showCount()
    }

    /** Pictures the page loaded later; each picture is listed once. */
    fun addPictures(imgs: List<String>) {
        // Drops urls already listed and repeats within imgs: with [a, b] listed, [b, c, c] adds
        // just [c].
        val more = imgs.filter { it !in pictures }.distinct()
        if (more.isEmpty()) return
        pictures.addAll(more)
        // Before initFragment the adapter is null; the list still grows, and the grid shows it
        // once built.
        adapter?.notifyDataSetChanged()
        showCount()
    }

    private fun showCount() {
        // view is null until the layout exists, so the title is then left for initFragment to set.
        view?.findViewById<TextView>(R.id.selectPictureTitle)?.text = getString(R.string.web_picture_count, pictures.size)
    }

    override fun onDestroyView() {
        // The snapshot of the page that covered it while the grid opened is taken away.
        kingWeb?.findViewById<ImageView>(R.id.cover)?.visibility = View.GONE
        super.onDestroyView()
    }

    companion object {
        fun show(fragmentManager: FragmentManager, pictureInfo: PictureInfo, kingWeb: KingWeb): SelectPictureFragment {
            val fragment = SelectPictureFragment()
            fragment.pictures = pictureInfo.imgs.distinct().toMutableList()
            fragment.kingWeb = kingWeb
            fragmentManager.beginTransaction()
                .add(android.R.id.content, fragment, SelectPictureFragment::class.java.simpleName)
                .commitAllowingStateLoss()
            return fragment
        }
    }
}
