/*
 * Draws a filled blue bookmark, a rectangle with a V-shaped notch cut up into its bottom edge, and
 * changes its height as the user pulls down. pullDownBookmak stretches the shape while a pull is
 * under way, then stopPullDown either keeps it taller as saved or hides it and resets it. The
 * height, mIsSave and mPrefixText fields carry that state from one call to the next.
 */
package com.zendarel.sharkbrowser.widget.novelreader

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.zendarel.sharkbrowser.ext.dpToPx

class BookmarkView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var width: Float = 0.0f
    private var height: Float = 0.0f
    /**
     * Depth of the notch measured up from the bottom edge, 8 dp.
     */
    private var triangleHeight: Float = 0.0f // 三角形的高

    private val mBookmarksPaint = Paint()
    private val mBookmarksPath = Path()

    // mIsSave 配合 mPrefixText判断是否需要恢复原样
    private var mIsSave: Boolean = false
    /**
     * Holds the text from the last saving stopPullDown, so a later call with the same text is
     * treated as removal.
     */
    private var mPrefixText = ""

    companion object {
        private const val PULL_SAVE_HEIGHT = 25
        private const val mOriginHeight = 16
    }

    init {
        width = dpToPx(context, 15).toFloat()
        height = dpToPx(context, mOriginHeight).toFloat()
        triangleHeight = dpToPx(context, 8).toFloat()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawBookmak(canvas)
    }

    /**
     * Rounds dp × density to the nearest pixel, using the system density: 25 dp at density 2.0
     * gives 50.5, truncated to 50.
     */
    private fun dp2px(dpValue: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    private fun drawBookmak(canvas: Canvas) {
        mBookmarksPath.reset()
        mBookmarksPaint.color = Color.BLUE
        mBookmarksPaint.style = Paint.Style.FILL

        // The outline runs down the left side and up to the notch tip at horizontal center. The
        // tip sits at height − triangleHeight, which is 8 dp above the bottom at the 16 dp resting
        // height. The outline then runs down to the bottom-right corner and back along the top.
        mBookmarksPath.moveTo(0f, 0f)
        mBookmarksPath.lineTo(0f, height)
        mBookmarksPath.lineTo(width / 2, height - triangleHeight)
        mBookmarksPath.lineTo(width, height)
        mBookmarksPath.lineTo(width, 0f)
        mBookmarksPath.lineTo(0f, 0f)
        mBookmarksPath.close()

        canvas.drawPath(mBookmarksPath, mBookmarksPaint)
    }

    /**
     * 下拉保存书签
     */
    fun pullDownBookmak(distance: Float) {
        visibility = View.VISIBLE
        // The 80 dp check runs before the update, so one call can set a height above 80 dp. Height
        // is recomputed from the resting height each time, not accumulated.
        if (distance > 0 && height < dpToPx(context, 80)) {
            height = dpToPx(context, mOriginHeight) + 0.7f * distance
            invalidate()
        }
    }

    /**
     * 停止下拉去保存或移除
     *
     * @param cancel 是否取消保存 如果取消则移除
     */
    fun stopPullDown(prefixText: String, cancel: Boolean = false): Boolean {
        // The same prefix saved twice, or an explicit cancel, hides and resets the view and
        // returns false. Any other call saves at resting height plus 25 dp and returns true.
        if ((mIsSave && mPrefixText == prefixText) || cancel) {
            visibility = View.GONE
            height = dpToPx(context, mOriginHeight).toFloat()
            mIsSave = false
            mPrefixText = ""
        } else {
            height = dpToPx(context, mOriginHeight).toFloat() + dp2px((PULL_SAVE_HEIGHT).toFloat())
            mPrefixText = prefixText
            mIsSave = true
        }
        invalidate()
        return mIsSave
    }

    /**
     * 隐藏书签
     */
    fun hiddenBookmark() {
        // Only visibility and height are reset, so mIsSave and mPrefixText survive. A later
        // stopPullDown with the same text still takes the removal branch.
        visibility = View.GONE
        height = dpToPx(context, mOriginHeight).toFloat()
    }

}
