/*
 * Shows share targets as RecyclerView rows. Each row is inflated from item_share and filled from
 * one ShareBoardBean's icon resource and caption.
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
import com.zendarel.sharkbrowser.widget.ShareBoardBean

class ShareBoardAdapter(mContext: Context, mDatas: MutableList<ShareBoardBean>) : CommonRecyclerAdapter<ShareBoardBean>(mContext, mDatas) {
    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder = ViewHolder(mInflater!!.inflate(R.layout.item_share, parent, false))
    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: ShareBoardBean) {
      // Each bind sets the icon again, so a recycled row shows its current item's drawable and not
      // one left from an earlier item.
      viewHolder?.itemView?.findViewById<ImageView>(R.id.shareToIcon)?.setImageResource(data.drawableResId)
        viewHolder?.itemView?.findViewById<TextView>(R.id.shareToText)?.text = data.text
    }

    inner class ViewHolder(view: View) : CommonRecyclerAdapter.Holder(view)
}
