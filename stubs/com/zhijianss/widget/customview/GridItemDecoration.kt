// Stand-in for zhijianss' GridItemDecoration (private library): even spacing between the items of a grid.
package com.zhijianss.widget.customview

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * [horizontalSpacing] goes between columns and [verticalSpacing] between rows (px). The outer left/right
 * and top/bottom edges get the same spacing only when [includeHorizontalEdge] / [includeVerticalEdge] is set.
 */
class GridItemDecoration(
    private val spanCount: Int,
    private val horizontalSpacing: Int,
    private val verticalSpacing: Int,
    private val includeHorizontalEdge: Boolean,
    private val includeVerticalEdge: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % spanCount
        if (includeHorizontalEdge) {
            outRect.left = horizontalSpacing - column * horizontalSpacing / spanCount
            outRect.right = (column + 1) * horizontalSpacing / spanCount
        } else {
            outRect.left = column * horizontalSpacing / spanCount
            outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount
        }
        if (includeVerticalEdge) {
            if (position < spanCount) outRect.top = verticalSpacing
            outRect.bottom = verticalSpacing
        } else if (position >= spanCount) {
            outRect.top = verticalSpacing
        }
    }
}
