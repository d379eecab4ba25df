package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Pull-to-refresh layout of the news-feed tabs. When isNeedNestedScroll is false (the feed is
 * shown full screen) it no longer starts nested scrolls, so the page around it stays put.
 */
class NestedRefreshLayout(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

    var isNeedNestedScroll = true

    override fun onStartNestedScroll(child: android.view.View, target: android.view.View, nestedScrollAxes: Int): Boolean {
        return isNeedNestedScroll && super.onStartNestedScroll(child, target, nestedScrollAxes)
    }
}
