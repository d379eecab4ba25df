/*
 * Builds a scrollable strip of text tabs from a ViewPager's page titles and keeps it in step with
 * the pager. selectTab is the single path for every selection change, whether it comes from a page
 * change, a tap or setSelectTabColors. It recolours the texts, notifies listeners, scrolls the
 * chosen tab toward the centre and redraws. dispatchDraw paints the indicator after the children,
 * at the bottom of the view under the selected tab.
 */
package com.zendarel.sharkbrowser.widget.tabview

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/**
 * Row of text tabs for a ViewPager with a short line under the selected tab (instead of a line
 * the tab's full width). Tab mode 0 scrolls, any other mode spreads the tabs over the width.
 */
class TabShortLineLayout(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {

    /**
     * Position and text are fixed when setupWithViewPager creates the tab.
     */
    class Tab(val position: Int, val text: CharSequence?, internal val view: TextView)

    interface OnTabSelectedListener {
        fun onTabSelected(tab: Tab?)
        fun onTabUnselected(tab: Tab?)
        fun onTabReselected(tab: Tab?)
    }

    private val strip = LinearLayout(context)
    private val tabs = mutableListOf<Tab>()
    private val listeners = mutableListOf<OnTabSelectedListener>()
    /**
     * Follows the selected colour once setSelectTabColors is called.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0096ff") }
    private val density = resources.displayMetrics.density
    /**
     * Only the default colour of each ColorStateList is used, so state-specific colours never
     * show.
     */
    private var textColors = ColorStateList.valueOf(Color.parseColor("#343842"))
    private var selectedColors = ColorStateList.valueOf(Color.parseColor("#0096ff"))
    private var tabMode = 0
    private var pager: ViewPager? = null
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            selectTab(position)
        }
    }

    /**
     * -1 before any selection, and after a setup with no adapter or no pages.
     */
    var selectedTabPosition = -1
        private set

    init {
        isHorizontalScrollBarEnabled = false
        setWillNotDraw(false)
        // The only child of the scroll view; its wrap-content width lets the row grow past the
        // view in scrolling mode.
        addView(strip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    fun setupWithViewPager(viewPager: ViewPager) {
        // Clearing first keeps a second setup from stacking tabs; with no adapter the method
        // returns with an empty strip.
        strip.removeAllViews()
        tabs.clear()
        selectedTabPosition = -1
        val adapter = viewPager.adapter ?: return
        for (i in 0 until adapter.count) {
            val view = TextView(context).apply {
                text = adapter.getPageTitle(i)
                gravity = Gravity.CENTER
                textSize = 15f
                setPadding((12 * density).toInt(), 0, (12 * density).toInt(), 0)
                // Tapping the current tab calls selectTab directly, which reports a reselect.
                // Tapping another tab changes the pager, whose page listener then selects the tab.
                setOnClickListener { if (viewPager.currentItem == i) selectTab(i) else viewPager.currentItem = i }
            }
            strip.addView(view, tabParams())
            tabs.add(Tab(i, view.text, view))
        }
        // Detaches from any earlier pager so it no longer drives the selection.
        pager?.removeOnPageChangeListener(pageListener)
        pager = viewPager
        viewPager.addOnPageChangeListener(pageListener)
        // The selection was reset to -1 above, so unless the adapter has no pages this is a new
        // selection and fires onTabSelected.
        selectTab(viewPager.currentItem)
    }

    fun setTabMode(mode: Int) {
        tabMode = mode
        // Fill-viewport stretches the strip to the view's width, so the weight-1 params can share
        // that width.
        isFillViewport = mode != 0
        for (i in 0 until strip.childCount) strip.getChildAt(i).layoutParams = tabParams()
    }

    fun addOnTabSelectedListener(listener: OnTabSelectedListener) {
        listeners.add(listener)
    }

    fun setTabTextColors(colors: ColorStateList) {
        textColors = colors
        updateColors()
    }

    /** Colour of the selected tab's text and line; position is the tab it is shown on. */
    fun setSelectTabColors(colors: ColorStateList, position: Int) {
        selectedColors = colors
        linePaint.color = colors.defaultColor
        // Choosing another tab recolours inside selectTab; otherwise the texts are recoloured
        // here, with no listener calls.
        if (position in tabs.indices && position != selectedTabPosition) selectTab(position) else updateColors()
    }

    private fun selectTab(position: Int) {
        // Out-of-range positions, such as -1, are ignored.
        if (position !in tabs.indices) return
        val old = selectedTabPosition
        // Selecting the same tab only fires onTabReselected: no recolour and no scroll.
        if (old == position) {
            listeners.forEach { it.onTabReselected(tabs[position]) }
            return
        }
        selectedTabPosition = position
        updateColors()
        if (old in tabs.indices) listeners.forEach { it.onTabUnselected(tabs[old]) }
        listeners.forEach { it.onTabSelected(tabs[position]) }
        val view = tabs[position].view
        // Posted so it runs after layout, when the tab's position is known. For example, a 1080 px
        // view and a tab at left 900 that is 200 px wide scroll to 900 - 440 = 460.
        post { smoothScrollTo(view.left - (width - view.width) / 2, 0) }
        invalidate()
    }

    private fun updateColors() {
        for (tab in tabs) {
            tab.view.setTextColor(if (tab.position == selectedTabPosition) selectedColors.defaultColor else textColors.defaultColor)
        }
        invalidate()
    }

    /**
     * Mode 0 sizes each tab to its text; any other mode gives every tab width 0 and weight 1, so
     * they share the width equally.
     */
    private fun tabParams() = if (tabMode == 0)
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
    else
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (selectedTabPosition !in tabs.indices) return
        val view = tabs[selectedTabPosition].view
        // The line is 16 dp wide and 3 dp tall, centred on the tab at the bottom edge with 1 dp
        // corner radii. At density 2 that is 32 by 6 px.
        val center = view.left + view.width / 2f
        val half = 8 * density
        canvas.drawRoundRect(center - half, height - 3 * density, center + half, height.toFloat(), density, density, linePaint)
    }
}
