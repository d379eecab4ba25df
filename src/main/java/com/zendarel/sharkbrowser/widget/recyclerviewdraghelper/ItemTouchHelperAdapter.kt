package com.zendarel.sharkbrowser.widget.recyclerviewdraghelper

interface ItemTouchHelperAdapter {
    /** Called on every step of a drag. */
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    /** Called once when a drag that moved the item ends. */
    fun onItemMoved(fromPosition: Int, toPosition: Int): Boolean

    fun onItemDismiss(position: Int)
}
