/*
 * Adapter for a vertical chapter catalog list that marks the chapter being read with a dot and
 * colors rows by the reader's night-mode setting. checkCatalog moves the mark. It refreshes the
 * rows matching the old checked name, stores the new title, then refreshes the row that
 * checkedData picks. onBind compares each row with that same pick. setTextColor reloads the colors
 * from preferences, and they take effect as rows are next bound.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.app.SharkApp
import net.telsario.novelreader.prefs.ReaderPrefs

import online.bugfly.novelwebparser.data.CatelogData

import org.jetbrains.anko.runOnUiThread

class CatalogVerticalListAdapter(private val mContext: Context, mDatas: MutableList<CatelogData>)
    : CommonRecyclerAdapter<CatelogData>(mContext, mDatas) {

    private var isMultPage = false
    /**
     * Color given to every chapter title in onBind; it is computed at construction and again in
     * setTextColor.
     */
    private var unReadTextColor = getCatelogTextColor()

    private fun getCatelogTextColor() : Int {
        var color = ContextCompat.getColor(mContext, R.color.novelcatlogTextColor)
        color = if (ReaderPrefs.isNightMode(SharkApp.instance)) {
            ContextCompat.getColor(mContext, R.color.novelcatlogTextNightSelected)
        }else {
            ContextCompat.getColor(mContext, R.color.reader_font_day)
        }
        return color
    }

    private var textColor = ContextCompat.getColor(mContext, R.color.novelcatlogTextColor)
    private var divideLineColor = ContextCompat.getColor(mContext, R.color.novelcatlogdivideLine)
    /**
     * Name of the chapter being read. A row with an empty chapter name matches any value here
     * under the substring tests.
     */
    private var mCheckedName = "   "

    private val cachedNames = mutableListOf<String>()

    /**
     * Null titles are ignored and leave the mark in place. Moving from "Chapter 1" to "Chapter 2"
     * refreshes both "Chapter 1" and "Chapter 10" through the old-name filter, then the exact
     * match picks "Chapter 2".
     */
    fun checkCatalog(title : String?) {
        if (title == null) return
        // refresh the previously checked chapter, then the newly checked one
        datas.filter {
            // Matching is by substring in either direction, so a title with extra text around the
            // chapter name still matches. Every matching row is refreshed.
            mCheckedName.contains(it.chapterName) || it.chapterName.contains(mCheckedName)
        }.forEach {
            // Posted to the UI thread because checkCatalog may be called off it. The filter runs
            // before mCheckedName changes, so it selects rows by the old name, and those rows
            // rebind without the dot.
            mContext.runOnUiThread {
                notifyItemChanged(datas.indexOf(it))
            }
        }
        mCheckedName = title
        // Null when no row matches the title, and then nothing more is refreshed.
        checkedData()?.let {
            mContext.runOnUiThread {
                notifyItemChanged(datas.indexOf(it))
            }
        }
    }

    /**
     * The row of the chapter being read: the one named exactly mCheckedName, else the first whose
     * name contains it or is contained in it, so that only one row carries the dot.
     */
    private fun checkedData() = datas.find { it.chapterName == mCheckedName }
            ?: datas.find { mCheckedName.contains(it.chapterName) || it.chapterName.contains(mCheckedName) }

    /**
     * The elements are copied into cachedNames, so later changes to the caller's list do not reach
     * it.
     */
    fun updateCachedTitles(cachedUrls: List<String>) {
        cachedNames.clear()
        cachedNames.addAll(cachedUrls)
    }

    /**
     * The new colors reach only rows bound after this call, so visible rows keep their old colors
     * until they are rebound.
     */
    fun setTextColor() {
        unReadTextColor = getCatelogTextColor()
        if (ReaderPrefs.isNightMode(SharkApp.instance)) {
            textColor = ContextCompat.getColor(mContext, R.color.novelcatlogTextNightUnSelect)
            divideLineColor = ContextCompat.getColor(mContext, R.color.novelcatlogdivideLineNight)
        }else {
            textColor = ContextCompat.getColor(mContext, R.color.novelcatlogTextColor)
            divideLineColor = ContextCompat.getColor(mContext, R.color.novelcatlogdivideLine)
        }
    }

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = mInflater!!.inflate(R.layout.item_catalog_list_vertical, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: CatelogData) {
        when {
            // Identity check against the same pick that checkCatalog refreshes, so among rows with
            // equal names only the first one found shows the dot.
            data === checkedData() -> {
                viewHolder?.itemView?.findViewById<TextView>(R.id.checkDot)
                        ?.visibility = View.VISIBLE
                viewHolder?.itemView?.findViewById<TextView>(R.id.chapter_title)!!
                        .setTextColor(ContextCompat.getColor(mContext, R.color.black))
            }
            else -> {
                viewHolder?.itemView?.findViewById<TextView>(R.id.checkDot)
                        ?.visibility = View.GONE
                viewHolder?.itemView?.findViewById<TextView>(R.id.chapter_title)!!
                        .setTextColor(ContextCompat.getColor(mContext, R.color.black))
            }
        }

        viewHolder?.itemView?.findViewById<TextView>(R.id.chapter_title)
                ?.text = data.chapterName
        // This replaces the color set above, so every title ends in unReadTextColor, whether it is
        // checked or not.
        viewHolder?.itemView?.findViewById<TextView>(R.id.chapter_title)
                ?.setTextColor(unReadTextColor)
        viewHolder!!.itemView?.findViewById<TextView>(R.id.dividerLine)
                ?.setBackgroundColor(divideLineColor)
    }

    fun setIsMultPage(multPage: Boolean) {
        isMultPage = multPage
    }

    internal inner class ViewHolder(view: View) : CommonRecyclerAdapter.Holder(view) {
    }
}
