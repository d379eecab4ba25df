/*
 * Fills each RecyclerView row with one SectionBean: the base adapter gets holders from onCreate
 * and passes each item to onBind, which sets the row's text and picture.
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
import com.zendarel.sharkbrowser.db.bean.SectionBean
import com.zendarel.sharkbrowser.ext.loadImage
import com.zendarel.sharkbrowser.ext.resolveImagePath

class SectionAdapter(mContext: Context, mDatas: MutableList<SectionBean>) : CommonRecyclerAdapter<SectionBean>(mContext, mDatas) {

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: SectionBean) {
      viewHolder?.itemView?.findViewById<TextView>(R.id.item_section_text)?.text = data.n
        // The raw i value goes through resolveImagePath first, so loadImage gets the resolved
        // path.
        val imageUrl = data.i.resolveImagePath()
        viewHolder?.itemView?.findViewById<ImageView>(R.id.image)?.loadImage(imageUrl, false, false)
    }

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // The `!!` throws if the base class left mInflater null.
        return ViewHolder(mInflater!!.inflate(R.layout.item_section, parent, false))
    }

    inner class ViewHolder(view: View) : CommonRecyclerAdapter.Holder(view)
}
