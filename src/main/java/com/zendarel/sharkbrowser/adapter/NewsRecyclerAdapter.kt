/*
 * A generic RecyclerView adapter base that keeps a mutable data list with an optional single
 * header view at adapter position 0 and an optional single footer view at the last position.
 * Subclasses build item holders in onCreate and fill them in onBind, while the header and footer
 * views are wrapped in Holder and never bound. Every notify call shifts data indexes by
 * headerCount, and getRealPosition reverses that shift from a holder's layout position. When an
 * item listener is set, binding attaches click, long-click and touch handlers that report the data
 * position and record screen coordinates.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Description: 关于新闻页面Adapter
 */
abstract class NewsRecyclerAdapter<T>(mContext: Context, var mDatas: MutableList<T>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mTopPromptHeaderView: TextView? = null

    private var mTopImgHeaderView: ImageView? = null

    private var topView: View? = null

    private var mHeaderView: View? = null

    private var mFooterView: View? = null

    private var mListener: OnItemClickListener<in T>? = null

    /**
     * Filled with the item view's on-screen x and y during a long click, just before the listener
     * runs; read back through getItemLocation.
     */
    private var mLocation: IntArray? = IntArray(2)

    private var ivLoading: ImageView? = null

    private var flLoadingAnim: FrameLayout? = null

    private var flLoadSuccessHint: FrameLayout? = null

    private var showNewsRemindLayout: FrameLayout? = null

    private var tvTip: TextView? = null

    private var mInflater: LayoutInflater? = LayoutInflater.from(mContext)

    interface OnItemClickListener<T> {
        fun onItemClick(position: Int, data: T)
        fun onItemLongClick(position: Int, data: T)
    }

    fun addItem(position: Int, item: T) {
        mDatas.add(position, item)
        // The range refresh covers the new item and every item after it, so those items are bound
        // again and their click handlers capture the shifted realPosition. Example: a header and 4
        // items, insert at 2 gives an insert at 3, then a change from 3 of 3 items.
        notifyItemInserted(position + headerCount)
        notifyItemRangeChanged(position + headerCount, datas.size - position)
    }

    fun clear() {
        mDatas.clear()
        notifyDataSetChanged()
    }

    val headerCount: Int get() = if (mHeaderView == null) 0 else 1

    fun getHeaderView() = mHeaderView!!

    fun getItemLocation(): IntArray {
        return mLocation!!
    }

    val datas: List<T> get() = mDatas

    fun getFooterCount(): Int {
        return if (mFooterView == null) 0 else 1
    }

    fun getFooterView(): View {
        return mFooterView!!
    }

    /**
     * The count is the data size plus one for each view that is present. Example: a header, 3
     * items and a footer give 5.
     */
    override fun getItemCount(): Int {
        var itemCount = mDatas.size
        if (mHeaderView != null) itemCount++
        if (mFooterView != null) itemCount++
        return itemCount
    }

    /**
     * The header is checked first. With a header, 3 items and a footer, position 0 is the header,
     * 4 is the footer and 1 to 3 are items.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            mHeaderView != null && position == 0 -> headerType
            mFooterView != null && position == itemCount - 1 -> footerType
            else -> itemType
        }

    }

    protected fun getMInflater(): LayoutInflater? {
        return mInflater
    }

    fun hasFooter(): Boolean {
        return mFooterView != null
    }

    fun hasHeader(): Boolean {
        return mHeaderView != null
    }

    fun removeFooterView() {
        if (mFooterView != null) {
            mFooterView = null
            notifyDataSetChanged()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            // Only the header type fills the whole grid row. Every other type, including the
            // footer, takes one span.
            layoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (getItemViewType(position) == headerType) layoutManager.spanCount else 1
                }

            }
        }
    }

    abstract fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: T)

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = getItemViewType(position)
        if (itemViewType == headerType) return
        if (itemViewType == footerType) return
        // The position comes from the holder's layout position, not from the position argument,
        // and the header offset is removed.
        val realPosition = getRealPosition(viewHolder)
        val data: T = mDatas[realPosition]
        onBind(viewHolder, realPosition, data)

        // Handlers are attached only if a listener is already set when the item is bound. Views
        // bound before setOnItemClickListener get no handlers until they are bound again.
        if (mListener != null) {
            viewHolder.itemView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (getItemViewType(position) != headerType && getItemViewType(position) != footerType)
                        mListener?.onItemClick(realPosition, data)
                }

            })
            viewHolder.itemView?.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    if (getItemViewType(position) != headerType && getItemViewType(position) != footerType) {
                        // The location is recorded before onItemLongClick, so the listener can
                        // read it through getItemLocation.
                        viewHolder.itemView?.getLocationOnScreen(mLocation)
                    }
                    mListener?.onItemLongClick(realPosition, data)
                    return true
                }

            })
            // The touch listener returns false, so click and long-click handling still receive the
            // event.
            viewHolder.itemView.setOnTouchListener(TagTouchListener(viewHolder))
        }
    }


    abstract fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The same header or footer View instance is wrapped each time a holder is created for it.
        if (mHeaderView != null && viewType == headerType) return Holder(mHeaderView!!)
        return if (mFooterView != null && viewType == footerType) Holder(mFooterView!!) else onCreate(parent, viewType)
    }


    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val lp = holder.itemView.layoutParams
        // In a staggered grid, the header row is stretched across all spans.
        if (lp != null && (lp is StaggeredGridLayoutManager.LayoutParams)) {
            lp.isFullSpan = holder.itemViewType == headerType
        }
    }

    fun removeItem(item: T) {
        removeItem(mDatas.indexOf(item))
    }

    fun setHeaderView(view: View?) {
        mHeaderView = view
        notifyDataSetChanged()
    }

    fun setFooterView(view: View?) {
        mFooterView = view
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener<in T>) {
        mListener = listener
    }

    protected fun setMInflater(inflater: LayoutInflater?) {
        this.mInflater = inflater
    }

    /**
     * The view must not be null, because it is force-unwrapped.
     */
    open class Holder(view: View?): RecyclerView.ViewHolder(view!!)

    /** Stores the raw x of the last touch-down on the item view as its tag. */
    private class TagTouchListener(private val holder: RecyclerView.ViewHolder?): View.OnTouchListener {
        /**
         * The tag is the Float rawX of the latest ACTION_DOWN. Other actions leave the tag
         * unchanged.
         */
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                holder?.itemView?.setTag(event.rawX)
            }
            return false
        }
    }

    /**
     * Null or empty lists are ignored. New items go after the existing data and before the footer.
     * Example: a header and 10 items, adding 5 inserts at positions 11 to 15.
     */
    fun addMoreDatas(list: List<T>?) {
        if (list == null || list.size == 0) return
        val count = mDatas.size
        mDatas.addAll(count, list)
        notifyItemRangeInserted(count + headerCount, list.size)
    }

    /**
     * Prepends the items. The following change notice rebinds the old items so their handlers
     * capture the new indexes. Example: a header and 4 items, adding 2 inserts at 1 and changes 4
     * items from 3.
     */
    fun addNewDatas(list: List<T>?) {
        if (list == null || list.size == 0) return
        mDatas.addAll(0, list)
        notifyItemRangeInserted(0 + headerCount, list.size - 0)
        notifyItemRangeChanged(list.size + headerCount, mDatas.size - list.size)
    }



    fun addFirstItem(item: T) {
        addItem(0, item)
    }


    /**
     * A null item is ignored, and anything else is appended after the existing data.
     */
    fun addLastItem(item: T) {
        if (item == null) {
            return
        }
        addItem(mDatas.size, item)
    }

    /**
     * Items after the removed slot are refreshed so that their bound positions shift down by one.
     */
    fun removeItem(position: Int) {
        mDatas.removeAt(position)
        notifyItemRemoved(position + headerCount)
        notifyItemRangeChanged(position + headerCount, datas.size - position)
    }


    fun setItemByLocation(position: Int, item: T) {
        mDatas[position] = item
        notifyItemChanged(position + headerCount)
    }

    fun setItem(oldItem: T, newItem: T) {
        setItemByLocation(mDatas.indexOf(oldItem), newItem)
    }

    /**
     * Example: with a header, layout position 3 maps to data index 2. Without a header, the
     * position is returned unchanged.
     */
    fun getRealPosition(holder: RecyclerView.ViewHolder?): Int {
        val position = holder!!.layoutPosition
        return if (mHeaderView == null) position else position - 1
    }

    /**
     * View type codes returned by getItemViewType. onCreate receives itemType for data rows.
     */
    companion object {
        val headerType = 0
        val itemType = 1
        val footerType = 2
    }



}
