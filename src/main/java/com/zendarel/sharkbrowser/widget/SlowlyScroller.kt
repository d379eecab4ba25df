package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.widget.Scroller

/** Scroller whose every scroll takes the duration set with [setDuration], to slow a ViewPager. */
class SlowlyScroller(context: Context) : Scroller(context) {

    private var scrollDuration = 1500

    fun setDuration(duration: Int) {
        scrollDuration = duration
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, scrollDuration)
    }
}
