/*
 * Renders home-page bookmark beans as icon tiles and keeps their saved order in step with
 * drag-and-drop. onBind picks one of several icon paths from the bean's from and cfTag values: a
 * drawable named by serverImage, an image loaded from a URL or resolved path, or a colored circle
 * showing one character of the name through loadCustomIcon. Drag handling happens in two stages:
 * onItemMove only animates the move, and onItemMoved then reorders the backing list, renumbers
 * sortingNum and writes the numbers to the database. The updateCache flag and the bgColor field
 * are shared across every bind.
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
import com.zendarel.sharkbrowser.data.emus.HomePageMode
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.HomeBookmarkBean
import com.zendarel.sharkbrowser.ext.LoadImage
import com.zendarel.sharkbrowser.ext.getDrawableResId
import com.zendarel.sharkbrowser.ext.isSpecialChar
import com.zendarel.sharkbrowser.ext.loadImage
import com.zendarel.sharkbrowser.ext.resolveImagePath
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.widget.CircleImageView
import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.ItemTouchHelperAdapter
import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.ItemTouchHelperViewHolder
import com.calsavik.ext.logTagged
import java.util.Collections
import java.util.Comparator
import java.util.Random
import com.zendarel.sharkbrowser.db.DaoHelper

class HomeBookmarkAdapter(mContext: Context, mDatas: MutableList<HomeBookmarkBean>) : CommonRecyclerAdapter<HomeBookmarkBean>(mContext, mDatas), ItemTouchHelperAdapter {
    private var mIsCustomBackGroundMode = false
    private var mEditMode    = false
    private val mContext      = mContext
    private var mListener: OnDeleteListener? = null
    private var bgColor = R.color.homebookmark1
    private fun getTextColor(): Int {
        return when (BrowserHelper.getHomePageMode()) {
            HomePageMode.Default      -> mContext.resources.getColor(if (BrowserHelper.isNightMode()) R.color.textNightBg else R.color.tabNoTextBgColor)
            HomePageMode.CostomLight  -> mContext.resources.getColor(R.color.white)
            HomePageMode.CostomDark   -> mContext.resources.getColor(R.color.textNightBg)
        }
    }

    fun setOnDeleteListener(listener: OnDeleteListener) {
        mListener = listener
    }

    /**
     * Removal goes entirely through removeItemByIndex in the base adapter; this class updates no
     * database row here.
     */
    override fun onItemDismiss(position: Int) {

        removeItemByIndex(position)
    }

    /**
     * Only tells RecyclerView to animate the move; the data list is reordered later in
     * onItemMoved.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * Moves one item by swapping neighbours. For example, from 1 to 3 swaps (1,2) and then (2,3),
     * so the item ends at index 3 and the two items it passed each shift back one. From 3 to 1
     * swaps (3,2) and then (2,1).
     */
    override fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(datas, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(datas, i, i - 1)
            }
        }
        // Renumbers the adapter's items from 1 in list order, so with five items sortingNum
        // becomes 1 through 5.
        for ((i, item) in datas.withIndex()) {
            item.sortingNum = i + 1
        }
        DaoHelper.updateList(DBManager.daoSession!!.homeBookmarkBeanDao, datas)
        //从当前列表长度之后继续编号并保存
        val session = DBManager.daoSession!!
        // Loads every stored bookmark. Rows absent from the adapter list, matched by id, are
        // numbered after the visible ones, so with five visible items they get 6, 7 and so on in
        // query order.
        val beans2 = DaoHelper.queryBuilder(session.homeBookmarkBeanDao).build().list()
        val list = beans2.filter { bean -> datas.none { it.id == bean.id } }
        var sort = datas.size
        list.forEach {
            it.sortingNum = ++sort
        }
        DaoHelper.updateList(session.homeBookmarkBeanDao, list)
        return true
    }

    private class BookmarkSortComparator : Comparator<HomeBookmarkBean?> {
        companion object {
            val sorter: Comparator<HomeBookmarkBean?> = BookmarkSortComparator()
        }

        /**
         * Sorts ascending by sortingNum. A null element throws because of the non-null assertion.
         */
        override fun compare(f1: HomeBookmarkBean?, f2: HomeBookmarkBean?): Int {
            return f1!!.sortingNum - f2!!.sortingNum
        }
    }

    /**
     * Sorts the backing list in place and sends no notify call, so the caller must refresh the
     * view.
     */
    fun sort() {
        Collections.sort(datas, BookmarkSortComparator.sorter)
    }

    override fun onCreate(group: ViewGroup?, i: Int): RecyclerView.ViewHolder {
        return ViewHolder(mInflater!!.inflate(R.layout.item_homebookmark, group, false))
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, i: Int, homeBookmarkBean: HomeBookmarkBean) {

        // Every view property set here is reset on each bind because holders are reused, for
        // example the image alpha and the hot badge.
        viewHolder?.itemView?.also { view ->
            if (BrowserHelper.isNightMode()) {
                view.findViewById<CircleImageView>(R.id.image)?.alpha = 0.6f
            } else {
                view.findViewById<CircleImageView>(R.id.image)?.alpha = 1f
            }
            view.findViewById<TextView>(R.id.item_homebookmark_text)?.setTextColor(getTextColor())
            view.findViewById<TextView>(R.id.item_homebookmark_text)?.text = homeBookmarkBean.serverName
            // Takes the first character of serverName that isSpecialChar rejects. If every
            // character is rejected, or the loop throws, text stays empty.
            var text = ""
            try {
                for (n in homeBookmarkBean.serverName) {
                    if (isSpecialChar("" + n)) continue
                    else {
                        text = n.toString()
                        break
                    }
                }
            } catch (e: Exception) {
            }
            // Hides the badge before any branch may show it again, so a recycled view does not
            // keep an old badge.
            view.findViewById<TextView>(R.id.iv_hot).visibility = View.GONE
            // Only beans with from equal to 1 or 2 try to load an image. Every other value goes
            // straight to the colored circle.
            if (listOf(1, 2).contains(homeBookmarkBean.from)) {
                try {
                    when {
                        homeBookmarkBean.cfTag == "shortCut" -> {
                            // Here serverImage names a drawable resource, which is looked up
                            // through getDrawableResId, not loaded as a URL.
                            val k = getDrawableResId(mContext, homeBookmarkBean.serverImage)
                            view.findViewById<CircleImageView>(R.id.image)
                                    ?.setImageDrawable(ContextCompat.getDrawable(mContext, k))
                            view.findViewById<TextView>(R.id.webTitle)?.visibility = View.GONE
                            val time = System.currentTimeMillis()

                                // Only this id can show the badge, and only when the boolean
                                // setting key_notify_fileManager is true.
                                if (homeBookmarkBean.id == 6666666663L) {
                                    val notifyNum = SettingsManager.getBoolean("key_notify_fileManager")
                                    if (notifyNum) {
                                        view.findViewById<TextView>(R.id.iv_hot).text = "小工具"
                                        view.findViewById<TextView>(R.id.iv_hot).visibility = View.VISIBLE
                                    }
                                }

                            // Logs how long the badge check took.
                            val time2 = System.currentTimeMillis() - time
                            logTagged("KEY_NOTIFY_FILEMANAGER", "time:${time2}ms")
                        }

                        homeBookmarkBean.cfTag != "shortCut" && homeBookmarkBean.from == 1 -> {
                            var lastUrl = homeBookmarkBean.serverImage
                            // Uses a value starting with http as it is; any other value is passed
                            // through resolveImagePath.
                            lastUrl = if (lastUrl.startsWith("http")) {
                                homeBookmarkBean.serverImage
                            } else {
                                homeBookmarkBean.serverImage.resolveImagePath()
                            }
                            view.findViewById<TextView>(R.id.webTitle)?.visibility = View.GONE
                            view.findViewById<CircleImageView>(R.id.image)?.visibility = View.VISIBLE
                            // Passes the adapter-wide updateCache flag, which setIsUpdateCache
                            // controls, to the image loader.
                            view.findViewById<CircleImageView>(R.id.image)?.loadImage(lastUrl, showCircle = false, updateCache = updateCache)
                            // Shows the hot badge only when isHot is exactly 1. A null isHot
                            // leaves the badge hidden.
                            if (homeBookmarkBean.isHot != null && homeBookmarkBean.isHot == 1) {
                                view.findViewById<TextView>(R.id.iv_hot).text = "hot"
                                view.findViewById<TextView>(R.id.iv_hot).visibility = View.VISIBLE
                            }
                        }

                        homeBookmarkBean.cfTag != "shortCut" && homeBookmarkBean.from != 1 -> {
                            // Without an image, the tile goes straight to the colored circle with
                            // its character.
                            if (homeBookmarkBean.serverImage.isNullOrEmpty()) {
                                loadCustomIcon(viewHolder, homeBookmarkBean, text)
                            } else {
                                val lastUrl = if (homeBookmarkBean.serverImage.startsWith("http")) {
                                    homeBookmarkBean.serverImage
                                } else {
                                    homeBookmarkBean.serverImage.resolveImagePath()
                                }
                                view.findViewById<TextView>(R.id.webTitle)?.visibility = View.GONE
                                view.findViewById<CircleImageView>(R.id.image)?.visibility = View.VISIBLE
                                // Once loadImage calls onDone, loadCustomIcon also runs for this
                                // holder.
                                view.findViewById<CircleImageView>(R.id.image)?.loadImage(lastUrl, showCircle = false, loadImg = object : LoadImage {
                                    override fun onDone() {
                                        loadCustomIcon(viewHolder, homeBookmarkBean, text)
                                    }
                                })
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception in the branches above falls back to showing the character text
                    // over whatever image is set.
                    view.findViewById<TextView>(R.id.webTitle)?.visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.webTitle)?.text = text
                }
            } else {
                loadCustomIcon(viewHolder, homeBookmarkBean, text)
            }
        }
    }

    private var updateCache = true

    /**
     * Locked on the adapter because it writes the shared bgColor field.
     */
    @Synchronized
    private fun loadCustomIcon(viewHolder: RecyclerView.ViewHolder?, homeBookmarkBean: HomeBookmarkBean, text: String) {
        when (homeBookmarkBean.color) {
            // Color 0 means no color has been assigned yet. It is given a random value from 1 to
            // 3, saved to the database, and the call repeats once, which now reaches a color
            // branch.
            0 -> {
                // 未分配颜色时随机分配一个并保存
                DaoHelper.save(DBManager.daoSession!!.homeBookmarkBeanDao, homeBookmarkBean.apply { color = Random().nextInt(3) + 1 })
                loadCustomIcon(viewHolder, homeBookmarkBean, text)
                return
            }
            // Any color outside 0 to 3 leaves bgColor as it was, which starts as homebookmark1.
            1 -> bgColor = R.color.homebookmark1
            2 -> bgColor = R.color.homebookmark2
            3 -> bgColor = R.color.homebookmark3
        }
        viewHolder?.itemView?.findViewById<CircleImageView>(R.id.image)?.visibility = View.VISIBLE
        viewHolder?.itemView?.findViewById<TextView>(R.id.webTitle)?.visibility = View.VISIBLE
        // Fills the circle with the chosen color resource and puts the character title on top of
        // it.
        viewHolder?.itemView?.findViewById<CircleImageView>(R.id.image)?.setImageResource(bgColor)
        viewHolder?.itemView?.findViewById<TextView>(R.id.webTitle)?.text = text
    }

    inner class ViewHolder(
            private val view: View) : CommonRecyclerAdapter.Holder(view), ItemTouchHelperViewHolder {

        override fun onItemSelected() {
        }

        override fun onItemClear() {

        }
    }

    interface OnDeleteListener {
        fun onDelete(homeBookmark: HomeBookmarkBean)
    }

    /**
     * Affects only binds that happen afterwards, and only the from equal 1 image path reads this
     * flag.
     */
    fun setIsUpdateCache(b: Boolean) {
        updateCache = b
    }

    private var serverDataLoaded = false
    private var folderMode = false

    fun setFolderMode(folder: Boolean) {
        folderMode = folder
    }

    fun setServerDataLoaded(loaded: Boolean) {
        serverDataLoaded = loaded
    }

    /**
     * Returns mIsCustomBackGroundMode.
     */
    val isEditMode: Boolean
        get() = mIsCustomBackGroundMode

    /**
     * Computed on each access by getItemLocation in the base adapter.
     */
    val iconLocation: IntArray
        get() = getItemLocation()


}
