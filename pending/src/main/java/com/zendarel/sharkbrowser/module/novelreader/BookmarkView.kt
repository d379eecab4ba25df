/*
 * Draws a filled blue bookmark ribbon whose height follows a pull-down gesture and toggles a saved
 * state tied to a prefix text. pullDownBookmak shows the view and stretches the ribbon, then
 * stopPullDown either settles it at a fixed saved height or hides and resets it; hiddenBookmark
 * hides it outright. Each of these changes height, and drawBookmak rebuilds the shape from that
 * height on every draw.
 */
package com.zendarel.sharkbrowser.module.novelreader

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.calsavik.ext.dip2px

class BookmarkView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var mBookmarksPaint = Paint()//书签画笔
    private var mBookmarksPath = Path()//书签路径
    private var width: Float = context.dip2px(15).toFloat()
    private var height: Float = context.dip2px(16).toFloat()
    /**
     * Depth of the V-shaped notch cut upward into the ribbon's bottom edge.
     */
    private var triangleHeight: Float = context.dip2px(8).toFloat()
    private var mIsSave = false  //是否书签
    private var mPrefixText = ""

    /**
     * Rounds to the nearest pixel: with density 2.0, 25 gives 50.5, which truncates to 50.
     */
    private fun dp2px(dpValue: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    fun hiddenBookmark(){
        visibility = View.GONE
        height = context.dip2px(16).toFloat()
    }

    private fun drawBookmak(canvas: Canvas) {
        mBookmarksPath.reset()
        mBookmarksPaint.color = Color.BLUE
        mBookmarksPaint.style = Paint.Style.FILL
        mBookmarksPath.moveTo(0f, 0f)
        mBookmarksPath.lineTo(0f, height)
        // The notch point sits at the horizontal middle, triangleHeight above the bottom corners,
        // which gives the ribbon its forked end.
        mBookmarksPath.lineTo(width / 2, height - triangleHeight)
        mBookmarksPath.lineTo(width, height)
        mBookmarksPath.lineTo(width, 0f)
        mBookmarksPath.lineTo(0f, 0f)
        mBookmarksPath.close()
        canvas.drawPath(mBookmarksPath, mBookmarksPaint)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawBookmak(canvas)
    }

    fun pullDownBookmak(distance: Float){
        visibility = View.VISIBLE
        // The cap is checked before the new height is set, so the last accepted pull can end above
        // the dip2px(80) value. Each accepted pull sets the height to the base plus 0.7 of the
        // distance, so a 100-pixel pull adds 70.
        if (distance > 0&& height<context.dip2px(80)){
            height =context.dip2px(16)+distance*0.7f
            invalidate()
        }
    }

    fun stopPullDown(prefixText: String, cancel: Boolean = false): Boolean {
        // && binds before ||, so this branch runs when cancel is true or when a bookmark is
        // already saved for the same prefix text; stopping again on the same prefix therefore
        // removes the bookmark.
        if (mIsSave && mPrefixText == prefixText || cancel) {
            //要删除或者判断到在同一个章节就删除书签
            visibility = View.GONE
            height = context.dip2px(16).toFloat()
            mIsSave = false
            mPrefixText = ""
        } else {
            //要保存的情况
            height = context.dip2px(16).toFloat() + dp2px(25f)
            mPrefixText = prefixText
            mIsSave = true
        }
        invalidate()
        // True means a bookmark is now saved; false means it was removed or cancelled.
        return mIsSave
    }
}
