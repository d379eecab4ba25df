package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.data.emus.HomePageMode
import com.zendarel.sharkbrowser.db.bean.WebsiteBean
import com.zendarel.sharkbrowser.ext.loadImage
import com.zendarel.sharkbrowser.module.browser.BrowserHelper

/**
 * Grid of recommended websites on the home page: a logo with the site name under it. The name
 * colour follows night mode and the home page mode, like the navigation list beside it.
 */
class RecommendWebsiteAdapter(private val mContext: Context, mDatas: MutableList<WebsiteBean>) :
    CommonRecyclerAdapter<WebsiteBean>(mContext, mDatas) {

    private var nightMode = BrowserHelper.isNightMode()
    private var currentHomePageMode = BrowserHelper.getHomePageMode()
    private var updateCache = false

    inner class ViewHolder(view: View) : Holder(view)

    override fun onCreate(viewGroup: ViewGroup?, i: Int): RecyclerView.ViewHolder {
        return ViewHolder(mInflater!!.inflate(R.layout.item_recommend_website, viewGroup, false))
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, position: Int, model: WebsiteBean) {
        val name = viewHolder!!.itemView.findViewById<TextView>(R.id.recommendWebsiteName)
        name.text = model.webName
        name.setTextColor(
            when {
                currentHomePageMode == HomePageMode.CostomLight -> ContextCompat.getColor(mContext, R.color.white)
                currentHomePageMode == HomePageMode.CostomDark -> Color.parseColor("#434343")
                nightMode -> Color.parseColor("#6F6F6F")
                else -> ContextCompat.getColor(mContext, R.color.siteTextColor)
            }
        )
        val logo = viewHolder!!.itemView.findViewById<ImageView>(R.id.recommendWebsiteLogo)
        logo.alpha = if (nightMode) 0.6f else 1f
        logo.loadImage(model.logo, false, updateCache = updateCache)
    }

    /** Loads the logos again instead of from the image cache, e.g. after the list changed on the server. */
    fun setUpdateCache(update: Boolean) {
        updateCache = update
    }

    fun notifyDataOnNightMode(night: Boolean) {
        nightMode = night
        notifyDataSetChanged()
    }

    fun notifyDataOnHomePageMode(mode: HomePageMode) {
        currentHomePageMode = mode
        notifyDataSetChanged()
    }
}
