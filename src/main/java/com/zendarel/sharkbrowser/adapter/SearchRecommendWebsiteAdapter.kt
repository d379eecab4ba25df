/*
 * Binds recommended search websites as rows showing a name and a logo, each inflated from
 * item_search_recommend_website. The row count is capped at fifteen, so entries past the first
 * fifteen stay in datas but are never shown.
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
import com.zendarel.sharkbrowser.db.bean.SearchRecommendBean
import com.zendarel.sharkbrowser.ext.loadImage

class SearchRecommendWebsiteAdapter(mContext: Context, mDatas: MutableList<SearchRecommendBean>) : CommonRecyclerAdapter<SearchRecommendBean>(mContext, mDatas) {

    inner class ViewHolder(view: View) : Holder(view)

    /**
     * Works like min(size, 15): 20 entries give 15 rows, and 9 entries give 9.
     */
    override fun getItemCount(): Int {
        return if (datas.size > 15) { // 显示前15个
            15
        } else {
            datas.size
        }
    }

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = mInflater!!.inflate(R.layout.item_search_recommend_website, parent, false)
        return ViewHolder(view)
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: SearchRecommendBean) {
        viewHolder?.itemView?.findViewById<TextView>(R.id.search_recommend_website_text)?.text = data.name
        viewHolder?.itemView?.findViewById<ImageView>(R.id.image)?.loadImage(data.logo, false)
    }

}
