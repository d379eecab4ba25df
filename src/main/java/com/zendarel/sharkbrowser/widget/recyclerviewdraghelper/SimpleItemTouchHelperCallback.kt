/*
 * Lets an adapter's items be dragged and tracks each drag as a whole. onSelectedChanged records
 * the start position at pick-up and resets toPosition to -1. onMove forwards every step to the
 * adapter and records the last accepted target. clearView, run on drop, uses toPosition to tell a
 * press without movement from a real move, then resets both positions, so each drag starts fresh.
 */
package com.zendarel.sharkbrowser.widget.recyclerviewdraghelper

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Long-press drag for an [ItemTouchHelperAdapter]. A press released without moving reports the
 * item's screen location through [ItemEventListener.onItemOnTouchUp]; the first move reports
 * [ItemEventListener.onMoveViewMiss].
 */
class SimpleItemTouchHelperCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    private var longPressDrag = true
    private var listener: ItemEventListener? = null
    /**
     * -1 whenever no drag is in progress.
     */
    private var fromPosition = -1
    /**
     * Stays -1 until the adapter accepts a move in the current drag.
     */
    private var toPosition = -1

    fun setLongPressDrag(enable: Boolean) {
        longPressDrag = enable
    }

    fun setItemEventListener(listener: ItemEventListener) {
        this.listener = listener
    }

    override fun isLongPressDragEnabled() = longPressDrag

    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Grid items move in all four directions, other layouts only up and down; swipe flags are
        // 0.
        val dragFlags = if (recyclerView.layoutManager is GridLayoutManager)
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        else ItemTouchHelper.UP or ItemTouchHelper.DOWN
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Only moves the adapter accepts update toPosition; the first accepted move fires
        // onMoveViewMiss, because toPosition is still -1 at that point.
        val moved = adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        if (moved) {
            if (toPosition == -1) listener?.onMoveViewMiss()
            toPosition = target.adapterPosition
        }
        return moved
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // On drop the idle state arrives with a null holder, so positions are only recorded at
        // pick-up.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
            fromPosition = viewHolder.adapterPosition
            toPosition = -1
            (viewHolder as? ItemTouchHelperViewHolder)?.onItemSelected()
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        (viewHolder as? ItemTouchHelperViewHolder)?.onItemClear()
        // Three outcomes: no accepted move reports a touch-up, a return to the start reports
        // nothing, anything else calls onItemMoved once. For example, picking at 2 and passing 3
        // to 5 gives onItemMoved(2, 5), while 2 to 3 and back to 2 gives no call.
        if (toPosition == -1) {
            val location = IntArray(2)
            viewHolder.itemView.getLocationOnScreen(location)
            listener?.onItemOnTouchUp(location)
        } else if (toPosition != fromPosition) {
            adapter.onItemMoved(fromPosition, toPosition)
        }
        fromPosition = -1
        toPosition = -1
    }

    interface ItemEventListener {
        /** The dragged item was released where it was picked up; [location] is its screen x, y. */
        fun onItemOnTouchUp(location: IntArray)

        fun onMoveViewMiss()
    }
}
