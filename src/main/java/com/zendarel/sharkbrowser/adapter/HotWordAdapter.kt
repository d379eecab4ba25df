/*
 * Shows each HotWordBean as one list row inflated from item_hotword in onCreate, whose hotWord
 * text is set to the bean's word in onBind.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.db.bean.HotWordBean

class HotWordAdapter(mContext: Context, mDatas: MutableList<HotWordBean>) :
    CommonRecyclerAdapter<HotWordBean>(mContext, mDatas) {
    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // The !! throws if the base adapter has no inflater yet; attachToRoot false leaves adding
        // the row to the RecyclerView.
        val view = mInflater!!.inflate(R.layout.item_hotword, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: HotWordBean) {
        // The TextView is looked up again on each bind, since ViewHolder keeps no reference to it.
        val hotWord: TextView = viewHolder!!.itemView.findViewById(R.id.hotWord)
        hotWord.text = data.word
    }

    inner class ViewHolder(view: View) : Holder(view)
}
