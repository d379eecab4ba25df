/*
 * Hooks for a view holder picked up by a drag and later dropped.
 */
package com.zendarel.sharkbrowser.widget.recyclerviewdraghelper

interface ItemTouchHelperViewHolder {
    fun onItemSelected()

    fun onItemClear()
}
