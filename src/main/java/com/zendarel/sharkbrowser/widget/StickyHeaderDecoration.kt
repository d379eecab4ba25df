/*
 * Item decoration that reserves header space above the first row of each group and draws group
 * headers over the list. Groups come from the callback's group id, and rows with a null id get no
 * header. onDrawOver draws a header for every visible group start plus one pinned for the top
 * child.
 */
package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts a header line above the first row of each group (rows with the same
 * [DecorationCallback.getGroupId]); the current group's header stays pinned at the top.
 */
class StickyHeaderDecoration(context: Context, private val callback: DecorationCallback) : RecyclerView.ItemDecoration() {

    private val density = context.resources.displayMetrics.density
    private val headerHeight = (32 * density).toInt()
    private val background = Paint().apply { color = Color.parseColor("#F5F5F5") }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#999999")
        textSize = 13 * density
    }

    /**
     * Position 0 always starts a group; otherwise a change of id from the previous row does.
     */
    private fun startsGroup(position: Int) =
        position == 0 || callback.getGroupId(position) != callback.getGroupId(position - 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // NO_POSITION covers views that are being removed.
        if (position != RecyclerView.NO_POSITION && callback.getGroupId(position) != null && startsGroup(position)) {
            outRect.top = headerHeight
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) continue
            val group = callback.getGroupId(position) ?: continue
            if (i != 0 && !startsGroup(position)) continue
            // Keeps headers from going above the top edge: at density 1, a 32 px header over a row
            // at top 10 draws from 0 to 32.
            var bottom = maxOf(headerHeight, view.top)
            if (i == 0) {
                // The pinned header is pushed up by the next group's header.
                val next = position + 1
                if (next < state.itemCount && callback.getGroupId(next) != group && view.bottom < bottom) bottom = view.bottom
            }
            val top = bottom - headerHeight
            c.drawRect(parent.paddingLeft.toFloat(), top.toFloat(), (parent.width - parent.paddingRight).toFloat(), bottom.toFloat(), background)
            // The baseline sits half the leftover space above the bottom: a 32 px header with 13
            // px text gives bottom minus 9.5.
            c.drawText(group, parent.paddingLeft + 16 * density, bottom - (headerHeight - text.textSize) / 2, text)
        }
    }

    interface DecorationCallback {
        fun getGroupId(position: Int): String?
    }
}
