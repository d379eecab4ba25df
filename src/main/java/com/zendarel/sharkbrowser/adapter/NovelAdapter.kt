/*
 * Shows a list of NovelBean entries in which an entry whose url is "+" is an add tile rather than
 * a real novel. setEditMode switches between two states and then rebinds every row. In edit mode
 * it drops the "+" tile and shows delete buttons on deletable entries. In normal mode it appends
 * one "+" tile if none exists. Drag and swipe callbacks from ItemTouchHelperAdapter reorder the
 * backing list in place or remove an entry by index. Deletes made with a row's button are reported
 * to the registered DataOperateListener after the item is removed.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.NovelBean
import com.zendarel.sharkbrowser.ext.loadImage
import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.ItemTouchHelperAdapter
import com.zendarel.sharkbrowser.widget.recyclerviewdraghelper.ItemTouchHelperViewHolder

import java.util.Collections

// 小说列表菜单项适配器
class NovelAdapter(private val mContext: Context, mDatas: MutableList<NovelBean>) : CommonRecyclerAdapter<NovelBean>(mContext, mDatas), ItemTouchHelperAdapter {

    // 编辑模式
    private var editMode = false

    // 数据操作监听
    private var dataOperateListener: DataOperateListener? = null

    /**
     * Its selection and clear callbacks do nothing, so a dragged row gets no extra visual change.
     */
    inner class ViewHolder(private var view: View) : Holder(view), ItemTouchHelperViewHolder {

        override fun onItemSelected() {
        }

        override fun onItemClear() {
        }

    }

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = mInflater!!.inflate(R.layout.item_novel, parent, false)
        return ViewHolder(view)
    }

    /**
     * Binding branches on the "+" sentinel: the add tile gets the add label and icon with its name
     * and delete button hidden, while real entries show their name and logo.
     */
    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: NovelBean) {
        if (data.url == "+") {
            viewHolder?.itemView?.findViewById<TextView>(R.id.item_novel_text)?.text = mContext.getString(R.string.add)
            viewHolder?.itemView?.findViewById<ImageView>(R.id.image)?.setImageResource(R.drawable.icon_novel_add)
            viewHolder?.itemView?.findViewById<TextView>(R.id.novelName)?.visibility = View.GONE
            viewHolder?.itemView?.findViewById<ImageView>(R.id.delete)?.visibility = View.GONE
        } else {
            viewHolder?.itemView?.findViewById<TextView>(R.id.item_novel_text)?.text = data.name
            viewHolder?.itemView?.findViewById<TextView>(R.id.novelName)?.text = data.name
            // The name overlay is visible only when logo is empty, so an entry with no image still
            // shows its name.
            viewHolder?.itemView?.findViewById<TextView>(R.id.novelName)?.visibility = if (data.logo.isEmpty()) View.VISIBLE else View.GONE
            viewHolder?.itemView?.findViewById<ImageView>(R.id.image)?.loadImage(data.logo, false)
            // The listener captures this bind's data, so the removed item is the one bound to the
            // row now; the listener hears of it only after removeItem runs.
            viewHolder?.itemView?.findViewById<ImageView>(R.id.delete)?.setOnClickListener {
                DBManager.daoSession!!
                removeItem(data)

                dataOperateListener?.onDataRemoved(data)
            }

            // Delete shows only when editMode is on and allowdel equals 1; any other allowdel
            // keeps it hidden even in edit mode. Since each bind sets visibility explicitly,
            // recycled rows never keep a stale button.
            if (editMode && data.allowdel == 1) { // 编辑状态且可删除
                viewHolder?.itemView?.findViewById<ImageView>(R.id.delete)?.visibility = View.VISIBLE
            } else {
                viewHolder?.itemView?.findViewById<ImageView>(R.id.delete)?.visibility = View.GONE
            }
        }
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean {
        return true
    }

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        if (this.editMode) { // 编辑模式
            // Matches are gathered first and removed in a second loop, so datas is never changed
            // while it is being iterated.
            val deleteList: MutableList<NovelBean> = mutableListOf()
            for (item in datas) {
                if (item.url == "+") {
                    deleteList.add(item)
                }
            }
            for (item in deleteList) {
                removeItem(item)
            }
        } else { // 非编辑模式
            // Leaving edit mode appends a "+" tile at the end only if none is present, so repeated
            // toggling never duplicates it.
            var isNeedAddPlus = true
            for (item in datas) {
                if (item.url == "+") {
                    isNeedAddPlus = false
                    break
                }
            }
            if (isNeedAddPlus) {
                val item = NovelBean().apply {
                    url = "+"
                }
                addLastItem(item)
            }
        }
        // A full refresh is needed because every row's delete-button visibility depends on
        // editMode.
        notifyDataSetChanged()
    }

    /**
     * Moves one item by adjacent swaps, shifting the items in between. From 1 to 3 it swaps (1,2)
     * then (2,3), so the item lands at 3 and the former items at 2 and 3 move to 1 and 2. From 3
     * to 1 it swaps (3,2) then (2,1).
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(datas, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(datas, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * A swipe removes by position via removeItemByIndex and, unlike the delete button, does not
     * call the listener.
     */
    override fun onItemDismiss(position: Int) {
        removeItemByIndex(position)
    }

    // 按 sortNumber 排序
    fun sort() {
        // Sorts datas in place, ascending by sortNumber. Nothing here notifies the adapter, so the
        // view changes only after a later refresh.
        Collections.sort(datas) { o1, o2 -> o1.sortNumber - o2.sortNumber }
    }

    fun isEditMode() = editMode

    interface DataOperateListener {
        fun onDataRemoved(bean: NovelBean)
    }

    fun setDataOperateListener(listener: DataOperateListener) {
        dataOperateListener = listener
    }

}
