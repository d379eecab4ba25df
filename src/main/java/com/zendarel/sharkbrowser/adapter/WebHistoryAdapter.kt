/*
 * Shows browsing-history rows and, in edit mode, keeps the set of checked rows, telling the
 * listener about taps, selection counts and deletions. setEditMode switches every row between a
 * check mark and a "more" button. Each selection change goes through selectionChanged, which
 * reports the count and whether every row is checked, then rebinds all rows. deleteSelected hands
 * a copy of the checked rows to the listener and empties the set. completeEdit leaves edit mode
 * and then calls onCancelEdit.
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
import com.zendarel.sharkbrowser.db.bean.WebHistoryBean
import com.zendarel.sharkbrowser.ext.loadImageWithDefault
import java.net.URLDecoder

/**
 * Browsing history rows: title, address and favicon, a "more" button, and check marks in edit
 * mode.
 */
class WebHistoryAdapter(context: Context, list: MutableList<WebHistoryBean>) :
    CommonRecyclerAdapter<WebHistoryBean>(context, list) {

    private var listener: ItemClickListener? = null
    /**
     * Decides whether rows show the check mark or the "more" button, and whether a tap toggles the
     * check or opens the row.
     */
    private var editMode = false
    /**
     * Checked rows, found again through contains and remove when rows are bound or tapped.
     */
    private val selected = mutableListOf<WebHistoryBean>()

    interface ItemClickListener {
        fun onSelectionChanged(selectedCount: Int, allSelected: Boolean)
        fun onItemClick(data: WebHistoryBean)
        fun onMoreClick(data: WebHistoryBean, position: Int)
        fun onDelete(dataList: List<WebHistoryBean>)
        fun onCancelEdit()
    }

    fun setItemClickListener(listener: ItemClickListener) {
        this.listener = listener
    }

    /**
     * Leaving edit mode drops the selection, so edit mode starts again with no rows checked.
     */
    fun setEditMode(edit: Boolean) {
        editMode = edit
        if (!edit) selected.clear()
        notifyDataSetChanged()
    }

    /**
     * Clears first so no row is added twice; with 3 rows the listener then gets (3, true).
     */
    fun selectAll() {
        selected.clear()
        selected.addAll(mDatas)
        selectionChanged()
    }

    fun unselectAll() {
        selected.clear()
        selectionChanged()
    }

    /** Hands the checked rows to the listener to delete. */
    fun deleteSelected() {
        // Passes a copy, because the set is cleared right after and the listener is then told the
        // count is 0.
        listener?.onDelete(selected.toList())
        selected.clear()
        selectionChanged()
    }

    fun completeEdit() {
        setEditMode(false)
        listener?.onCancelEdit()
    }

    private fun selectionChanged() {
        // allSelected compares sizes: 2 of 5 checked gives (2, false), and an empty list gives (0,
        // true).
        listener?.onSelectionChanged(selected.size, selected.size == mDatas.size)
        notifyDataSetChanged()
    }

    override fun onCreate(viewGroup: ViewGroup?, i: Int): RecyclerView.ViewHolder =
        Holder(mInflater!!.inflate(R.layout.item_web_history, viewGroup, false))

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, position: Int, model: WebHistoryBean) {
        val itemView = viewHolder!!.itemView
        // Titles may be URL-encoded; if decoding throws, for example on a malformed % escape, the
        // raw title is shown.
        itemView.findViewById<TextView>(R.id.historyTitle).text = try {
            URLDecoder.decode(model.title, "utf-8")
        } catch (e: Exception) {
            model.title
        }
        itemView.findViewById<TextView>(R.id.historyUrl).text = model.url
        itemView.findViewById<ImageView>(R.id.historyFavicon)
            .loadImageWithDefault(model.faviconUrl, R.drawable.icon_webpage, false)
        val check = itemView.findViewById<ImageView>(R.id.historyCheck)
        check.visibility = if (editMode) View.VISIBLE else View.GONE
        check.setImageResource(if (selected.contains(model)) R.drawable.icon_cb_checked else R.drawable.icon_cb_uncheck)
        val more = itemView.findViewById<ImageView>(R.id.historyMore)
        more.visibility = if (editMode) View.GONE else View.VISIBLE
        // The position is read when the button is clicked, so it stays right after rows above have
        // moved.
        more.setOnClickListener { listener?.onMoreClick(model, viewHolder!!.layoutPosition) }
        itemView.setOnClickListener {
            if (editMode) {
                // remove returns false when the row was not checked, and then the row is added, so
                // each tap toggles it.
                if (!selected.remove(model)) selected.add(model)
                selectionChanged()
            } else {
                listener?.onItemClick(model)
            }
        }
    }
}
