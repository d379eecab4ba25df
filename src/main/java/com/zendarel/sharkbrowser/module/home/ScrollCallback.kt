/*
 * Callback contract for scroll offset and direction, loading, dismissal and expansion changes.
 */
package com.zendarel.sharkbrowser.module.home

interface ScrollCallback {
    fun onOffsetChanged2(offset: Float, isScrollDown: Boolean)
    fun onLoadingChanged(isLoading: Boolean)
    fun onDismissed()
    fun onExpandChanged(isExpand: Boolean)
}
