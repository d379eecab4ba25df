/*
 * Wraps a shared mutable list in a RecyclerView adapter that can show at most one header view at
 * position 0 and one footer view at the end. Every list index is shifted by headerCount when it is
 * turned into an adapter position. Subclasses build and bind normal rows through onCreate and
 * onBind, and this class adds click and long-click listeners that report the list index and item.
 * Each mutation method changes mDatas first and then sends the matching notify calls.
 * showTopToastHeader shows a built-in TextView as the header, then posts a HideToastRunnable that
 * animates it out and removes the header.
 */
package com.zendarel.sharkbrowser.adapter.base

import android.content.Context
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.ext.toggleAnim
import net.telsario.novelreader.util.DisplayUtils

/**
 * mDatas is held by reference, so the caller and this adapter change the same list; edits made
 * outside these methods need their own notify calls.
 */
abstract class CommonRecyclerAdapter<T>(mContext: Context, var mDatas: MutableList<T>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    //记录长按Item在屏幕中的位置
    private val mLocation = IntArray(2)
    /**
     * There is at most one header and one footer; their presence alone decides headerCount,
     * footerCount and the position offsets.
     */
    private var mHeaderView: View? = null
    private var mFooterView: View? = null
    private var mListener: OnItemClickListener<T>? = null
    private var mClickListener: OnItemClick<T>? = null
    protected var mInflater: LayoutInflater?
    private var mTopPromptHeaderView : TextView? = null
    /**
     * The JVM name avoids a signature clash between this property's getter and getDatas(), which
     * would otherwise compile to the same method name.
     */
    @get:JvmName("datasList")
    val datas: List<T>
        get() = mDatas

    // The same list, in the call form most adapters and their callers use.
    fun getDatas(): MutableList<T> = mDatas

    /**
     * Each count is 0 or 1, and they are used as offsets between list indices and adapter
     * positions.
     */
    val footerCount: Int
        get() = if (mFooterView == null) 0 else 1

    val headerCount: Int
        get() = if (mHeaderView == null) 0 else 1


    val footerView: View?
        get() = mFooterView

    /**
     * 头部View
     */
    val headerView: View?
        get() = mHeaderView

    /**
     * 是否有footer
     */
    fun hasFooter(): Boolean {
        return mFooterView != null
    }

    /**
     * 是否有header
     */
    fun hasHeader(): Boolean {
        return mHeaderView != null
    }

    /**
     * 数据发生变化的时候调用此函数
     *
     * @param position
     * @param model
     */
    fun addItem(position: Int, model: T) {
        mDatas.add(position, model)
        // Example with a header and 5 items, adding at index 2: the insert is at adapter position
        // 3, then positions 3 onward are rebound (6 - 2 = 4 items). This refreshes the list
        // indices captured by click listeners in onBindViewHolder.
        notifyItemInserted(headerCount + position)
        notifyItemRangeChanged(position + headerCount, datas.size - position)
    }

    /**
     * 直接清空数据,等同于新数据的访问
     */
    fun clear() {
        mDatas.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        var count = mDatas.size
        if (mHeaderView != null) {
            count++
        }
        if (mFooterView != null) {
            count++
        }
        return count
    }

    /**
     * The header check comes first. With both extras and an empty list, position 0 is the header
     * and position 1 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return if (mHeaderView != null && position == 0) {
            TYPE_HEADER
        } else if (mFooterView != null && position == itemCount - 1) {
            TYPE_FOOTER
        } else {
            TYPE_NORMAL
        }
    }

    fun hideTopToastHeader(){
        mTopPromptHeaderView?.let {
            // Handler() binds to the calling thread's Looper, so this must be called on a thread
            // that has one, such as the main thread.
            Handler().postDelayed(HideToastRunnable(it,this),1000)
        }
    }

    fun removeFooterView() {
        if (mFooterView != null) {
            mFooterView = null
            notifyDataSetChanged()
        }
    }

    fun removeHeaderView() {
        if (mHeaderView != null) {
            mHeaderView = null
            notifyDataSetChanged()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            // In a grid, the header position takes the full span count and every other position
            // takes one span.
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

                override fun getSpanSize(position: Int): Int {
                    return if (getItemViewType(position) == TYPE_HEADER)
                        manager.spanCount
                    else
                        1
                }
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        if (getItemViewType(i) == TYPE_HEADER) {
            return
        }
        if (getItemViewType(i) == TYPE_FOOTER) {
            return
        }
        // The list index is read from the holder's layoutPosition, and the click closures below
        // capture this value as it is now. This is why mutations rebind the shifted items.
        val realPosition = getRealPosition(viewHolder)
        val data = mDatas[realPosition]
        onBind(viewHolder, realPosition, data)
        // Listeners are attached only if one was registered before this bind; registering later
        // has no effect on rows already bound.
        if (mListener != null || mClickListener != null) {
            viewHolder.itemView.setOnClickListener { v ->
                if (getItemViewType(i) != TYPE_HEADER && getItemViewType(i) != TYPE_FOOTER) mClickListener?.onItemClick(
                    realPosition,
                    data
                )
                mListener?.onItemClick(realPosition, data)
            }
            viewHolder.itemView.setOnLongClickListener {
                if (getItemViewType(i) != TYPE_HEADER && getItemViewType(i) != TYPE_FOOTER)
                    // The on-screen location is stored before onItemLongClick runs, so the
                    // callback can read it through getItemLocation.
                    viewHolder.itemView.getLocationOnScreen(mLocation)//获取长按View在屏幕的位置
                mListener?.onItemLongClick(realPosition, data)
                true
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            // The header and footer View instances are wrapped directly, so each is only ever
            // inflated once by the caller.
            return Holder(mHeaderView!!)
        }
        return if (mFooterView != null && viewType == TYPE_FOOTER) {
            Holder(mFooterView!!)
        } else onCreate(viewGroup, viewType)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val lp = holder.itemView.layoutParams
        // In a staggered grid, only the header spans all columns.
        if (lp != null && lp is StaggeredGridLayoutManager.LayoutParams) {
            lp.isFullSpan = holder.itemViewType == TYPE_HEADER
        }
    }

    /**
     * indexOf uses equals and takes the first match. An item not in the list is ignored.
     */
    open fun removeItem(o: T) {
        val index = mDatas.indexOf(o)
        if (index < 0) return
        removeItemByIndex(index)
    }

    /**
     * Passing null removes the header. Every change triggers a full notifyDataSetChanged.
     */
    fun setHeaderView(view: View?) {
        mHeaderView = view
        notifyDataSetChanged()
    }

    fun setFooterView(view: View?) {
        mFooterView = view
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(li: OnItemClickListener<T>) {
        mListener = li
    }

    fun setOnItemClick(li: OnItemClick<T>) {
        mClickListener = li
    }

    interface OnItemClickListener<T> {
        fun onItemClick(position: Int, data: T)
        fun onItemLongClick(position: Int, data: T)
    }

    interface OnItemClick<T> {
        fun onItemClick(position: Int, data: T)
    }

    /**
     * A null view throws NullPointerException here.
     */
    open class Holder(view: View?) : RecyclerView.ViewHolder(view!!)

    /**
     * This block must stay below the mTopPromptHeaderView declaration, because initializers run in
     * source order and its null initializer would otherwise wipe the view built here.
     */
    init {
        mInflater = LayoutInflater.from(mContext)
        this.initTopToastHeader(mContext)
    }

    private fun initTopToastHeader(mContext: Context){
        mTopPromptHeaderView = TextView(mContext)
        mTopPromptHeaderView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mTopPromptHeaderView?.setBackgroundColor(ContextCompat.getColor(mContext,R.color.mainColor))
        mTopPromptHeaderView?.setTextColor(ContextCompat.getColor(mContext, R.color.white))
        // The toast header is a fixed 40dp tall.
        mTopPromptHeaderView?.height = DisplayUtils.dp2px(mContext,40f)
        mTopPromptHeaderView?.gravity = Gravity.CENTER
    }

    /**
     * 数据发生变化的时候调用此函数
     *
     * @param position
     */
    fun removeItemAt(position: Int) {
        // Same shifting and rebind logic as removeItemByIndex.
        mDatas?.removeAt(position)
        notifyItemRemoved(position + headerCount)
        notifyItemRangeChanged(position + headerCount, datas.size - position)
    }

    /**
     * 添加到末尾
     *
     * @param model
     */
    fun addLastItem(model: T?) {
        if (model == null) return
        addItem(mDatas.size, model)
    }

    /**
     * This replaces any current header with the toast view. The delayed hide step later removes
     * whatever header is set at that moment.
     */
    fun showTopToastHeader(message : String){
        if(this.mTopPromptHeaderView!==null){
            this.mTopPromptHeaderView?.text = message
            this.mTopPromptHeaderView?.visibility = View.VISIBLE
            setHeaderView(this.mTopPromptHeaderView!!)
            this.mTopPromptHeaderView?.toggleAnim(true)
            hideTopToastHeader()
        }
    }

    /**
     * 加载新数据到列表顶部
     * @param data
     */
    fun addNewDatas(data: List<T>?) {
        if (data == null || data.size == 0) return
        mDatas.addAll(0, data)
        // Example with a header and 3 items, adding 2 at the top: positions 1–2 are inserted, then
        // positions 3 onward (3 items) are rebound.
        notifyItemRangeInserted(headerCount + 0, data.size - 0)
        // Rebind the shifted items so their click listeners capture the new positions.
        notifyItemRangeChanged(headerCount + data.size, mDatas.size - data.size)
    }


    /**
     * Replaces the whole list with [data].
     */
    fun refreshAll(data: List<T>) {
        mDatas.clear()
        mDatas.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * 加载更多数据
     * @param data
     */
    fun addMoreDatas(data: List<T>?) {
        if (data == null || data.size == 0) return
        // Appending leaves existing positions unchanged, so only the insert notification is sent.
        val location = mDatas.size
        mDatas.addAll(location, data)
        notifyItemRangeInserted(location + headerCount, data.size)
    }

    /**
     * 数据发生变化的时候调用此函数
     * Item被删除后刷新
     *
     * @param position
     */

    fun removeItemByIndex(position: Int) {
        mDatas.removeAt(position)
        notifyItemRemoved(position + headerCount)
        notifyItemRangeChanged(position + headerCount, datas.size - position)
    }

    /**
     * 添加到最上面
     *
     * @param model
     */
    fun addFirstItem(model: T) {
        addItem(0, model)
    }

    /**
     * 修改某个Item刷新
     *
     * @param location
     * @param model
     */
    fun setItemByLocation(location: Int, model: T) {
        // An index outside the list throws IndexOutOfBoundsException.
        mDatas[location] = model
        //刷新当前Item
        notifyItemChanged(location + headerCount)

    }

    /**
     * 修改某个Item刷新
     *
     * @param oldModel
     * @param model
     */

    fun setItem(oldModel: T, model: T) {
        // If oldModel is absent, indexOf returns -1 and the set call below throws.
        val location = mDatas.indexOf(oldModel)
        setItemByLocation(location, model)

    }

    /**
     * This returns the same array that every long-click overwrites, not a copy.
     */
    fun getItemLocation(): IntArray {
        return mLocation
    }

    abstract fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder

    abstract fun onBind(viewHolder: RecyclerView.ViewHolder?, position: Int, model: T)

    /**
     * A header occupies adapter position 0, so list index = layoutPosition - 1. Example:
     * layoutPosition 4 with a header is index 3.
     */
    fun getRealPosition(holder: RecyclerView.ViewHolder?): Int {
        val position = holder!!.layoutPosition
        return if (headerCount == 0) position else position - 1
    }

    companion object {
        /**
         * These view types are returned by getItemViewType and checked in binding, span sizing and
         * full-span layout.
         */
        val TYPE_HEADER = 0// 说明是带有Header的
        val TYPE_NORMAL = 1
        val TYPE_FOOTER = 2
    }

}
