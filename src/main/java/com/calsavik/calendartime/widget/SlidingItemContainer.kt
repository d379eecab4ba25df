package com.calsavik.calendartime.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The menu half of a SlidingItemMenuLayout: a horizontal row of menu items that the item slides
 * open to reveal.
 */
class SlidingItemContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    init {
        orientation = HORIZONTAL
    }
}
