/*
 * Binds each suggestion string to an inflated keyword row and hands the row's arrow taps to one
 * optional callback, which the host registers through setOnClickCallback; until then taps on the
 * arrow do nothing.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter

/**
 * Search suggestions as you type; the arrow on a row puts the word into the search box.
 */
class SearchKeywordAdapter(context: Context, list: MutableList<String>) :
    CommonRecyclerAdapter<String>(context, list) {

    private var callback: OnClickCallback? = null

    interface OnClickCallback {
        fun onClick2(key: String)
    }

    fun setOnClickCallback(callback: OnClickCallback) {
        this.callback = callback
    }

    override fun onCreate(viewGroup: ViewGroup?, i: Int): RecyclerView.ViewHolder =
        Holder(mInflater!!.inflate(R.layout.item_search_keyword, viewGroup, false))

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, position: Int, model: String) {
        viewHolder!!.itemView.findViewById<TextView>(R.id.keyword).text = model
        // The listener is set anew on every bind, so a recycled row reports the word it shows now,
        // not the one it held before.
        viewHolder!!.itemView.findViewById<ImageView>(R.id.gotoBtn).setOnClickListener {
            callback?.onClick2(model)
        }
    }
}
