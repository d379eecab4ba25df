/*
 * Builds the views for a two-level expandable list of websites grouped by category. Each group row
 * shows the category name from a WebsiteCategoryBean next to a fixed icon. Each child entry is a
 * list of WebsiteBean and becomes one row of equally weighted text views, one per site. Both
 * methods reuse the convertView passed in when there is one and inflate a layout only otherwise,
 * so row contents are rebound on every call.
 */
package com.zendarel.sharkbrowser.module.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.ExpandData
import com.zendarel.sharkbrowser.adapter.base.ExpandableDataAdapter
import com.zendarel.sharkbrowser.db.bean.WebsiteBean
import com.zendarel.sharkbrowser.db.bean.WebsiteCategoryBean
import com.zendarel.sharkbrowser.ext.cleanText

class WebsiteExpandAdapter(private val mContext: Context, mWebSiteDatas: List<ExpandData>) : ExpandableDataAdapter(mWebSiteDatas) {

    private var inflater = LayoutInflater.from(mContext)

    override fun createChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View? {
        // A recycled row is emptied and filled again with this child's sites.
        val linearLayout = (convertView ?: inflater.inflate(R.layout.view_website_expand_list_item, null)) as LinearLayout
        linearLayout.removeAllViews()
        // The child must be a list whose items are all WebsiteBean; any other type fails the casts
        // here and in the loop below.
        val childs = getChild(groupPosition, childPosition) as MutableList<*>
        for (bean in childs) {
            (bean as WebsiteBean).run {
                val textView = TextView(mContext)
                // A width of 0 with weight 1 gives every site an equal share of the row, so three
                // sites each get a third.
                textView.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    weight = 1f
                }
                textView.text = webName.cleanText()
                textView.textSize = 14f // sp
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.commonTextColor))
                // The padding values are pixels: 10 left and right, 30 top and bottom.
                textView.setPadding(10, 30, 10, 30)
                linearLayout.addView(textView)
            }
        }
        return linearLayout
    }

    override fun createGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View? {
        return (convertView ?: inflater.inflate(R.layout.view_website_expand_list_group, null)).apply {
            (getGroup(groupPosition) as WebsiteCategoryBean).run {
                // Every group gets the same icon; only the name varies with the category.
                findViewById<ImageView>(R.id.webSiteIcon).setImageResource(R.drawable.icon_catelog_book2x)
                findViewById<TextView>(R.id.webSiteGroupName).text = categoryName
            }
        }
    }
}
