/*
 * Builds a category card: a bracketed category label followed by its websites, laid out in rows of
 * fixed-width cells inside the inflated itemBox. Each addItem call measures the last row and opens
 * a new row when the next cell would not fit. Only the first row keeps its height; later rows are
 * created with height zero. Tapping the label calls stretchRow, which toggles every row after the
 * first. Tapping a website passes its name and url to the controller set through
 * setWebsiteController.
 */
package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.db.bean.WebsiteCategoryBean
import com.zendarel.sharkbrowser.ext.cleanText
import com.zendarel.sharkbrowser.ext.dpToPx
import com.zendarel.sharkbrowser.ext.toggleAnim
import com.calsavik.ext.screenWidth
import com.calsavik.base.GAManager
import kotlinx.android.synthetic.main.view_website_category_item.view.*

class WebsiteCategoryItemView(context: Context?, websiteCategoryBean: WebsiteCategoryBean) : FrameLayout(context!!) {

    private var mWebsiteCategoryBean: WebsiteCategoryBean = websiteCategoryBean
    // Sets both the cell width and how many cells fit on one row.
    private val itemCountPerRow = 5
    // Starts false, so the first tap on the label calls toggleAnim(true) on the hidden rows.
    private var expanded = false
    // This is declared before the init block, so it is already set when initView and initData use
    // it.
    private var leftRightMargin = context!!.dpToPx(20)
    private var mWebsiteController: WebsiteController? = null

    // initView must run first, because inflating the layout creates the itemBox that initData
    // fills.
    init {
        initView(context)
        initData(mWebsiteCategoryBean)
    }

    /**
     * 新增条目
     */
    private fun addItem(textStr: String, url: String, isCategory: Boolean) {
        // The first row is created lazily here and is the only row added as visible.
        if (getCurrentRowIndex() < 0) {
            addRow(true)
        }

        val layout = itemBox.getChildAt(getCurrentRowIndex()) as LinearLayout
        val rowLayout = layout.getChildAt(0) as LinearLayout
        //必须先测量
        rowLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val itemLayout = generateItem(textStr, url, isCategory)
        itemLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        // With 1080 px of usable width (screen width minus the margin) and 216 px cells, a row
        // already 864 px wide still takes a fifth cell, because 864 + 216 = 1080 is not more than
        // 1080. A sixth cell would overflow and wrap. The childCount check lets a single oversized
        // cell still land in an empty row.
        if (rowLayout.measuredWidth + itemLayout.measuredWidth > context.screenWidth() - leftRightMargin && rowLayout.childCount != 0) {
            addRow(false)
            // The retry always ends, because the new row is empty, so the childCount check sends
            // it to the else branch.
            addItem(textStr, url, isCategory) // 递归调用
        } else {
            rowLayout.addView(itemLayout)

            // The 1 px divider fills the pixel that generateItem took off the category cell.
            if (isCategory) {
                // 标题后加一条竖线分割
                rowLayout.addView(generateLinearDividers())
            }
        }

    }


    /**
     * 一个展开项
     */
    private fun addRow(needShow: Boolean) {
        val context = context
        // A vertical wrapper holds the horizontal row. The wrapper is what gets collapsed and
        // toggled.
        var row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL


        val rowLayout = LinearLayout(context)
        rowLayout.orientation = LinearLayout.HORIZONTAL
        rowLayout.gravity = Gravity.CENTER_VERTICAL

        val divider = View(context)

        divider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.dividerColor))


        row.addView(rowLayout)

        itemBox.addView(row)

        // A hidden row gets height 0, so it takes no space until stretchRow toggles it.
        if (!needShow) {
            // 隐藏，移除布局间隙
            row.layoutParams = row.layoutParams.apply {
                height = 0
            }
        }


    }


    /**
     * 生成一个条目
     */
    private fun generateItem(textStr: String, url: String, isCategory: Boolean) : LinearLayout {

        val itemLayout = LinearLayout(context)
        itemLayout.gravity = Gravity.CENTER


        // Integer division, so 1080 / 5 gives 216 px per cell.
        var itemWidth = (context.screenWidth() - leftRightMargin) / itemCountPerRow

        if (isCategory) {
            // This leaves room for the 1 px divider that addItem places after the category label.
            itemWidth -= 1
        }
        itemLayout.layoutParams = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        val itemView = TextView(context)
        itemLayout.addView(itemView)

        itemView.text = textStr
        itemView.setPadding(0, itemView.context.dpToPx(8), 0, itemView.context.dpToPx(8))

        if (isCategory) {
            itemView.textSize = 15f
            itemView.setTextColor(ContextCompat.getColor(itemView.context, R.color.mainColor))
            // 收缩弹出事件
            itemView.setOnClickListener {
                // This toggles the overflow rows and records the category name as an analytics
                // action.
                stretchRow()
                GAManager.Builder().setCategory(itemView.context.getString(R.string.ga_category_website_category)).setAction(textStr).submit()
            }
        } else {
            // If no controller has been set, tapping a website does nothing.
            itemView.textSize = 15f
            itemView.setTextColor(ContextCompat.getColorStateList(itemView.context, R.color.textcolor_common))
            // 到达这个网站

            itemView.setOnClickListener {
                // 跳转到具体的url
                mWebsiteController?.onToWebsite(textStr, url)
            }
        }


        return itemLayout

    }

    /**
     * 一个分割器
     */
    private fun generateLinearDividers(): View {
        val view = View(context)
        view.layoutParams = LinearLayout.LayoutParams(1, context.dpToPx(16))
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.dividerColor))
        return view
    }


    /**
     * 获取当前新添加条目进入的父布局下标
     */
    private fun getCurrentRowIndex(): Int {
        // This returns -1 when there are no rows yet, otherwise the index of the last row.
        var index = -1
        if (itemBox.childCount == 0) {
            return index
        } else {
            return itemBox.childCount - 1
        }

    }

    private fun initData(bean: WebsiteCategoryBean) {
        val categoryName = "[ " + bean.categoryName + " ]"
        var categoryUrl = bean.categoryUrl
        addItem(categoryName, categoryUrl, true)

        for (i in 0 until bean.lstWebSite.size) {
            val name = bean.lstWebSite[i].webName.cleanText()
            val url = bean.lstWebSite[i].webUrl.cleanText()
            // Websites whose cleaned url is empty are skipped, but an empty name is still shown.
            if (url.isNotEmpty()) {
                addItem(name, url, false)
            }

        }


    }


    private fun initView(context: Context?) {
        inflate(context!!, R.layout.view_website_category_item, this)
        // The two halves add up to the leftRightMargin that is subtracted from the screen width
        // for row and cell sizes.
        setPadding(leftRightMargin / 2, 0, leftRightMargin / 2, 0)
    }

    /**
     * 收缩展开每一行
     */
    internal fun stretchRow() {
        val childCount = itemBox.childCount
        // The loop starts at 1, so the first row is never collapsed.
        for (i in 1 until childCount) {
            itemBox.getChildAt(i).apply {
                if (expanded) {
                    toggleAnim(false)
                } else {
                    toggleAnim(true)
                }
            }
        }
        // The flag flips once per call, after all rows are toggled in the same direction.
        expanded = !expanded
    }

    interface WebsiteController {
        //跳转到具体的网站

        fun onToWebsite(name: String, url: String)
    }

    // A later call replaces the previous controller.
    fun setWebsiteController(controller: WebsiteController) {
        mWebsiteController = controller
    }

}
