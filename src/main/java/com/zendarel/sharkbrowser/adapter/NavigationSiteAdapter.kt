/*
 * Shows each website category as a collapsible group in a RecyclerView, with a header (icon, name
 * and arrow) above a flow of up to eight site entries. In normal mode each entry is a text link
 * that goes to the click listener and to analytics. In add mode each entry also gets a bookmark
 * button, whose state comes from the add listener. Expanded groups are kept as adapter positions:
 * they are loaded from settings on a background thread at construction and saved after every
 * toggle, under a separate key for each mode. Colors and arrow icons follow the night flag and the
 * home-page mode, and changing either one rebinds every row.
 */
package com.zendarel.sharkbrowser.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Collections

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.adapter.base.CommonRecyclerAdapter
import com.zendarel.sharkbrowser.data.emus.HomePageMode
import com.zendarel.sharkbrowser.db.bean.WebsiteBean
import com.zendarel.sharkbrowser.db.bean.WebsiteCategoryBean
import com.zendarel.sharkbrowser.ext.getDrawableResId
import com.calsavik.ext.dpToPx
import com.zendarel.sharkbrowser.manager.SettingsManager
import com.zendarel.sharkbrowser.module.browser.BrowserHelper
import com.zendarel.sharkbrowser.widget.customview.WeightFlowLayout
import com.calsavik.base.GAManager
import com.calsavik.base.util.GsonHolder

import org.jetbrains.anko.doAsync

class NavigationSiteAdapter(
    private val mContext:Context,
    mDatas:MutableList<WebsiteCategoryBean>,
    private val addMode:Boolean = false
) :CommonRecyclerAdapter<WebsiteCategoryBean>(mContext,mDatas){

    /**
     * Holds the positions of expanded groups, not category ids, so a saved state applies to
     * whatever category sits at that index. The list is shared by the background load and save and
     * by the UI thread, so steps that both read and write it lock on the list itself.
     */
    private val expandedList: MutableList<Int> = Collections.synchronizedList(mutableListOf<Int>())
    private val dividerTag = "navigation_site_divider"
    /**
     * Read once at construction; after that it changes only through notifyDataOnNightMode.
     */
    private var nightMode = BrowserHelper.isNightMode()
    /**
     * Read once at construction; after that it changes only through notifyDataOnHomePageMode, and
     * it selects colors, arrow drawables and icon names.
     */
    private var currentHomePageMode = BrowserHelper.getHomePageMode()
    private var siteClickListener:OnSiteClickListener? = null
    private var siteAddListener:OnSiteAddListener? = null

    /**
     * Receives the URL of a tapped site; only the entries built in normal mode call it.
     */
    interface OnSiteClickListener{
        fun onSiteClicked(site:String)
    }

    /**
     * isBookmarkedUrl is asked once per entry at bind time to preselect the button, and
     * isBookmarked is called on a tap, with its result becoming the button's selected state.
     */
    interface OnSiteAddListener{
        fun isBookmarked(site:WebsiteBean):Boolean
        fun isBookmarkedUrl(siteUrl:String):Boolean
    }

    inner class ViewHolder(view: View) : CommonRecyclerAdapter.Holder(view) {

    }

    /**
     * Runs off the UI thread, so rows bound before it finishes show as collapsed until the next
     * bind, and the filters skip any position a tap has already added. In add mode with nothing
     * saved, groups 0 and 1 start expanded; a saved "[]" is a non-empty string that parses to an
     * empty list, so nothing is added and no default applies. Normal mode with nothing saved
     * starts fully collapsed.
     */
    init {
        doAsync {
            if (addMode){
                val lastExpandListAdd = SettingsManager.getString("key_navigation_site_expand_add")
                if (lastExpandListAdd.isNotEmpty()){
                    val expandListAdd = GsonHolder.gson?.fromJson<List<Int>>(lastExpandListAdd, object : TypeToken<List<Int>>() {}.type)
                    if (expandListAdd != null && expandListAdd.isNotEmpty()){
                        synchronized(expandedList) { expandedList.addAll(expandListAdd.filter { it !in expandedList }) }
                    }
                } else{
                    synchronized(expandedList) { expandedList.addAll(listOf(0,1).filter { it !in expandedList }) }
                }
            } else{
                val lastExpandList = SettingsManager.getString("key_navigation_site_expand")
                if (lastExpandList.isNotEmpty()){
                    val expandList = GsonHolder.gson?.fromJson<List<Int>>(lastExpandList, object : TypeToken<List<Int>>() {}.type)
                    if (expandList != null && expandList.isNotEmpty()){
                        synchronized(expandedList) { expandedList.addAll(expandList.filter { it !in expandedList }) }
                    }
                }
            }
        }
    }

    // 记录上次展开的列表
    private fun saveLastExpandList(){
        // Serializes a snapshot while holding the lock, so a toggle on the UI thread cannot change
        // the list halfway through the write; if Gson is unavailable, nothing is stored.
        doAsync {
            synchronized(expandedList) {
            val expandListStr = GsonHolder.gson?.toJson(expandedList.toList())
            if (expandListStr!=null){
                if (addMode){
                    SettingsManager.put("key_navigation_site_expand_add",expandListStr)
                } else{
                    SettingsManager.put("key_navigation_site_expand",expandListStr)
                }
            }
            }
        }
    }

    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(mInflater!!.inflate(R.layout.view_website_expand_list_group, parent, false))
    }

    /**
     * Rows are recycled, so every view state set here (entries, colors, arrow, visibility, click
     * handler) is rebuilt on each bind rather than assumed.
     */
    override fun onBind(holder: RecyclerView.ViewHolder?, position: Int, t: WebsiteCategoryBean) {
        holder?.itemView?.apply {
            val categoryName = findViewById<TextView>(R.id.webSiteGroupName)
            val line = findViewById<View>(R.id.line1)
            val categoryIcon = findViewById<ImageView>(R.id.webSiteIcon)
            setThumbnail(categoryIcon, t.id)

            val siteLayout = findViewById<WeightFlowLayout>(R.id.mWeightFlowLayout)
            val siteCategoryContanier = findViewById<LinearLayout>(R.id.siteCatgoryContainer)
            val siteCategoryIndicate = findViewById<ImageView>(R.id.siteCatgoryIndicate)

            categoryName.text = t.categoryName
            categoryName.setTextColor(getTextColor(currentHomePageMode))
            line.setBackgroundColor(getSiteLineColor(currentHomePageMode))

            //填充分组内数据
            if (!addMode)
            {
                // Both fill methods clear the flow layout first, so a recycled row does not keep
                // the previous category's entries.
                addSite2ItemContanier(siteLayout, t)
            } else {
                addBookmarkItemContanier(siteLayout, t)
            }

            val contanier = findViewById<FrameLayout>(R.id.webSiteContainer)
            contanier.visibility = View.GONE
            // Entry count divided by four, rounded up: 5 entries give 2, 8 give 2, and 0 gives 0.
            var columns = siteLayout.childCount / 4
            if (siteLayout.childCount % 4 > 0) {
                columns++
            }
            // The handler captures this bind's position and column count; showing the container
            // posts a divider pass, because the height is only known after the next layout.
            siteCategoryContanier.setOnClickListener {
                if (expandedList.contains(position)) {
                    contanier.visibility = View.GONE
                    expandedList.remove(Integer.valueOf(position))
                    siteCategoryIndicate.setImageDrawable(ContextCompat.getDrawable(mContext, getCloseDrawableId(currentHomePageMode)))
                } else {
                    contanier.visibility = View.VISIBLE
                    expandedList.add(position)
                    siteCategoryIndicate.setImageDrawable(ContextCompat.getDrawable(mContext, getExpandDrawableId(currentHomePageMode)))
                    contanier.post { addDivider2ItemContainer(columns, contanier) }
                }
                // Every toggle persists the whole list right away, so the order of taps does not
                // matter for what is stored.
                saveLastExpandList()
            }

            // Restores the arrow and visibility from the stored positions, replacing the GONE set
            // just above.
            if (expandedList.contains(position)) {
                siteCategoryIndicate.setImageDrawable(ContextCompat.getDrawable(mContext, getExpandDrawableId(currentHomePageMode)))
                contanier.visibility = View.VISIBLE
            } else {
                siteCategoryIndicate.setImageDrawable(ContextCompat.getDrawable(mContext, getCloseDrawableId(currentHomePageMode)))
                contanier.visibility = View.GONE
            }
            contanier.post { addDivider2ItemContainer(columns, contanier) }
        }

    }

    fun setOnSiteAddListener(li:OnSiteAddListener){
        this.siteAddListener = li
    }

    fun setOnSiteClickListener(li:OnSiteClickListener){
        this.siteClickListener = li
    }

    /**
     * Only the flag changes here; the new colors appear because every visible row is rebound.
     */
    fun notifyDataOnNightMode(night:Boolean){
        nightMode = night
        notifyDataSetChanged()
    }

    fun notifyDataOnHomePageMode(mode:HomePageMode){
        currentHomePageMode = mode
        notifyDataSetChanged()
    }

    // 获取标题颜色
    private fun getTextColor (homePageMode:HomePageMode): Int {
        // Add mode always uses the default palette, whatever the home-page mode, and only there
        // does night mode have an effect.
        return if (homePageMode == HomePageMode.Default || addMode){
            if (nightMode){
                Color.parseColor("#6F6F6F")
            } else{
                mContext.resources.getColor(R.color.siteTextColor)
            }
        } else{
            when (homePageMode) {
                HomePageMode.CostomLight -> {
                    mContext.resources.getColor(R.color.white)
                }
                HomePageMode.CostomDark -> {
                    Color.parseColor("#434343")
                }
                else -> {
                    mContext.resources.getColor(R.color.siteTextColor)
                }
            }
        }
    }

    // 获取分割线颜色
    private fun getSiteLineColor (homePageMode:HomePageMode): Int {
        // Any custom home-page mode outside add mode uses one fixed divider color, with no
        // night-mode variant.
        return if (homePageMode == HomePageMode.Default || addMode){
            if (nightMode){
                Color.parseColor("#6F6F6F")
            } else{
                mContext.resources.getColor(R.color.divideLineBgColor)
            }
        } else{
            Color.parseColor("#4DE8E8E8")
        }
    }

    // 获取站点名称颜色
    private fun getGroupTextColor (homePageMode:HomePageMode): Int {
        // Same branching as getTextColor; only the CostomDark value differs, giving site names
        // their own color.
        return if (homePageMode == HomePageMode.Default || addMode){
            if (nightMode){
                Color.parseColor("#6F6F6F")
            } else{
                mContext.resources.getColor(R.color.siteTextColor)
            }
        } else{
            when (homePageMode) {
                HomePageMode.CostomLight -> {
                    mContext.resources.getColor(R.color.white)
                }
                HomePageMode.CostomDark -> {
                    Color.parseColor("#666666")
                }
                else -> {
                    mContext.resources.getColor(R.color.siteTextColor)
                }
            }
        }
    }

    // 获取关闭状态图片
    private fun getCloseDrawableId (homePageMode:HomePageMode): Int {
        // The light arrow is used only for CostomLight outside add mode; every other case shares
        // the regular drawable.
        return if (homePageMode == HomePageMode.CostomLight && !addMode){
            R.drawable.icon_web_site_close_light
        } else{
            R.drawable.icon_web_site_close
        }
    }

    // 获取展开状态图片
    private fun getExpandDrawableId (homePageMode:HomePageMode): Int {
        return if (homePageMode == HomePageMode.CostomLight && !addMode){
            R.drawable.icon_web_site_turn_light
        } else{
            R.drawable.icon_web_site_turn
        }
    }

    // 填充站点列表
    private fun addSite2ItemContanier(itemContanier: WeightFlowLayout, categoryModule: WebsiteCategoryBean) {
        // Only indices 0 to 7 become entries, so a category with 12 sites shows 8.
        itemContanier.removeAllViews()
        for (index in categoryModule.lstWebSite.indices) {
            val website = categoryModule.lstWebSite[index]
            if (index < 8) {
                val webname = TextView(mContext)
                val textViewlp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                webname.layoutParams = textViewlp
                webname.text = website.webName
                webname.textSize = 14f
                webname.gravity = Gravity.LEFT
                webname.setTextColor(getGroupTextColor(currentHomePageMode))
                webname.setPadding(10, 35, 10, 35)
                itemContanier.addView(webname)
                webname.setOnClickListener {
                    siteClickListener?.onSiteClicked(website.webUrl)
                    // Sends an analytics event with the category name as the action and the site
                    // name joined directly to its URL as the label.
                    GAManager.Builder()
                        .setCategory("首页导航站点点击统计-新")
                        .setAction(categoryModule.categoryName)
                        .setLabel(website.webName + website.webUrl)
                        .submit()
                }
            }
        }
    }

    /**
     * Each entry is a vertical pair: the site name, then a 35 by 18 dp bookmark button with a 15
     * dp bottom margin.
     */
    private fun addBookmarkItemContanier(itemContanier: WeightFlowLayout, categoryModule: WebsiteCategoryBean) {
        itemContanier.removeAllViews()
        for (index in categoryModule.lstWebSite.indices) {
            val website = categoryModule.lstWebSite[index]
            if (index < 8) {
                val bookmarkItem = LinearLayout(mContext)
                bookmarkItem.orientation = LinearLayout.VERTICAL
                bookmarkItem.gravity = Gravity.LEFT
                val bookmarkItemlp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val webname = TextView(mContext)
                val textViewlp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                textViewlp.gravity = Gravity.CENTER_HORIZONTAL
                webname.layoutParams = textViewlp
                webname.text = website.webName
                webname.textSize = 14f
                webname.setTextColor(getGroupTextColor(currentHomePageMode))
                webname.setPadding(10, 35, 10, 35)
                bookmarkItem.addView(webname)
                val addBookMark = ImageButton(mContext)
                addBookMark.background = ContextCompat.getDrawable(mContext, R.drawable.btn_site_add_bookmark)
                // Checked once when the row is bound, and false when no add listener is set.
                val isBookmarked = siteAddListener?.isBookmarkedUrl(website.webUrl)?:false
                if (isBookmarked){
                    addBookMark.isSelected =true
                }
                val btnlp = LinearLayout.LayoutParams(dpToPx(35f), dpToPx(18f))
                btnlp.bottomMargin = dpToPx(15f)
                btnlp.gravity = Gravity.CENTER_HORIZONTAL
                bookmarkItem.addView(addBookMark, btnlp)
                itemContanier.addView(bookmarkItem, bookmarkItemlp)
                addBookMark.setOnClickListener {
                    // An entry that was already bookmarked at bind time ignores taps; otherwise
                    // the listener's answer becomes the selected state, so a refused add leaves
                    // the button unselected.
                    if (isBookmarked) return@setOnClickListener
                    addBookMark.isSelected = siteAddListener?.isBookmarked(website)?:false
                }
            }
        }
    }

    // 分割线绘制
    private fun addDivider2ItemContainer(columns: Int, itemContainer: FrameLayout) {
        // Height is 0 until the container is laid out and visible, so a collapsed group draws
        // nothing here; the toggle posts again once it is shown. Earlier divider lines are
        // removed first, so repeated posts redraw them instead of stacking more.
        for (i in itemContainer.childCount - 1 downTo 0) {
            if (itemContainer.getChildAt(i).tag == dividerTag) itemContainer.removeViewAt(i)
        }
        // Draws only when the container holds at most two children once old dividers are gone.
        if (itemContainer.height != 0 && itemContainer.childCount <= 2) {
            // Draws columns + 1 lines spread from top to bottom: with height 300 and columns 2,
            // lines sit at 0, 150 and 300.
            for (index in 0..columns) {
                val divider = View(mContext)
                val dialvp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(0.5f)
                )
                // Integer division happens before the multiplication, so with height 301 and
                // columns 2 the middle line sits at 150 and the last at 300.
                dialvp.topMargin = itemContainer.height / columns * index
                divider.layoutParams = dialvp
                divider.tag = dividerTag
                divider.setBackgroundColor(getSiteLineColor(currentHomePageMode))
                itemContainer.addView(divider)
            }
        }
    }

    //设置缩略图
    private fun setThumbnail(thumbnailImage: ImageView?, id: Long?) {
        if (id != null) {
            // The resource name is built from the category id, with a separate name under
            // CostomLight, for example web_site_icon_light_7 against web_site_icon_7.
            val iconName = if (currentHomePageMode== HomePageMode.CostomLight) "web_site_icon_light_$id" else "web_site_icon_$id"
            var drawableId = mContext.getDrawableResId(iconName)
            // A lookup result of 0 means no resource by that name exists, so the generic icon is
            // shown; with a null id the image view is not touched at all.
            if (drawableId == 0) {//没找到资源，使用默认图标
                drawableId = R.drawable.icon_file_unknown
            }
            thumbnailImage?.setImageDrawable(ContextCompat.getDrawable(mContext, drawableId))
        }
    }

}
