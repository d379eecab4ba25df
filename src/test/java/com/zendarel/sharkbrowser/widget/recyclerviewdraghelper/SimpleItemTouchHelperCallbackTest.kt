/*
 * Tests SimpleItemTouchHelperCallback by calling its drag callbacks directly on a laid-out
 * RecyclerView. An adapter and a listener both log into one shared events list, and each test
 * asserts the full sequence. Moves must be reported step by step, with one final moved report on
 * drop. A press released without moving must only open the menu.
 */
package com.zendarel.sharkbrowser.widget.recyclerviewdraghelper

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleItemTouchHelperCallbackTest {

    /**
     * This log is shared by adapter and listener so their relative order can be asserted. It is
     * fresh for each test instance.
     */
    private val events = mutableListOf<String>()

    /**
     * Items is inner so that it can append to the test's events. onItemMove and onItemMoved return
     * true, so every step counts as accepted.
     */
    private inner class Items : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchHelperAdapter {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(View(parent.context).apply { minimumHeight = 50 }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        override fun getItemCount() = 4
        override fun onItemMove(fromPosition: Int, toPosition: Int) = true.also { events += "step $fromPosition>$toPosition" }
        override fun onItemMoved(fromPosition: Int, toPosition: Int) = true.also { events += "moved $fromPosition>$toPosition" }
        override fun onItemDismiss(position: Int) {}
    }

    private val list = RecyclerView(Robolectric.buildActivity(Activity::class.java).setup().get()).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = Items()
        // The list is measured and laid out at 100 × 400, so all four items, each at least 50
        // tall, get view holders.
        measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        layout(0, 0, 100, 400)
    }
    /**
     * The callback wraps the same adapter the list uses.
     */
    private val callback = SimpleItemTouchHelperCallback(list.adapter as ItemTouchHelperAdapter).apply {
        setItemEventListener(object : SimpleItemTouchHelperCallback.ItemEventListener {
            override fun onItemOnTouchUp(location: IntArray) { events += "menu" }
            override fun onMoveViewMiss() { events += "menu gone" }
        })
    }

    private fun holder(position: Int) = list.findViewHolderForAdapterPosition(position)!!

    @Test
    fun aDragSavesTheNewOrderOnceWhenDropped() {
        // Entering drag state on item 1 starts the drag that the later onMove calls continue.
        callback.onSelectedChanged(holder(1), ItemTouchHelper.ACTION_STATE_DRAG)
        callback.onMove(list, holder(1), holder(2))
        callback.onMove(list, holder(1), holder(3))
        callback.clearView(list, holder(1))
        // The menu is hidden after the first step only. On drop, one moved event reports the start
        // 1 and the final position 3.
        assertEquals(listOf("step 1>2", "menu gone", "step 1>3", "moved 1>3"), events)
    }

    @Test
    fun aPressReleasedInPlaceOpensTheMenuAndMovesNothing() {
        callback.onSelectedChanged(holder(2), ItemTouchHelper.ACTION_STATE_DRAG)
        // Releasing with no onMove in between must open the menu and report no move.
        callback.clearView(list, holder(2))
        assertEquals(listOf("menu"), events)
    }
}
