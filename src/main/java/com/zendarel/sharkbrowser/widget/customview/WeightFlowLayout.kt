/*
 * Lays out children in lines of mRows items, giving each child the same width so that a line fills
 * the content width with equal horizontal gaps. onMeasure measures the children and calls compute,
 * which sets each child's layout width, counts the lines and stores each child's final bounds as a
 * Rect in its tag. onLayout then places the children from those tags, so a measure pass must come
 * before layout and child tags belong to this layout. Items per line, gaps and stretching come
 * from XML attributes or the setters, and a size change is reported through a click listener.
 */
package com.zendarel.sharkbrowser.widget.customview

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.zendarel.sharkbrowser.R
import com.calsavik.ext.logTagged

/**
 *  重量自动分布等间隙（自定义）
 *
 */
open class WeightFlowLayout : ViewGroup {

    //获取流式布局行数
    private var mRows: Int = DEFAULT_ROWS
    //横向布局间隙
    private var mHoriSpace: Float = 0f
    //竖向向布局间隙
    private var mVertSpace: Float = 0f
    //是否自动伸缩
    private var mIsAutoStretch: Boolean = false
    //特殊处理计算出的高度
    private var mAllHeight: Int = 0

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The one-argument constructor passes null attrs, so every value read here falls back to
        // its default.
        initAttributes(context, attrs)
    }

    //获取流式布局列数
    private var mColumns: Int = 1


    /**
     * Called from onSizeChanged with this view as the argument; only one listener is held at a
     * time.
     */
    private var mOnSizeChangeListener: View.OnClickListener? = null

    /**
     * Width is the content width with padding excluded. mRows acts as the number of items per
     * line, used as both divisor and modulus, while mColumns counts the lines. The result holds
     * "allChildWidth" and "allChildHeight".
     */
    private fun compute(width: Int, widthMeasureSpec: Int, heightMeasureSpec: Int): Map<String, Int> {
        logTagged("WeightFlowLayout","rows:"+mRows)
        var x = paddingLeft
        var y = paddingTop
        mColumns = 1

        var oneRow = true
        val childCount = childCount
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childLayoutParams = child.layoutParams
            var topMargin = 0
            var bottomMargin = 0
            if (childLayoutParams is MarginLayoutParams) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, y)
                topMargin = childLayoutParams.topMargin
                bottomMargin = childLayoutParams.bottomMargin
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec)
            }

            // Example: width 300, mRows 3, gap 15 gives (300-30)/3 = 90 per child; with stretching
            // on and only 2 children it gives (300-15)/2 = 142.
            val childWidth: Int = if(childCount < mRows && mIsAutoStretch) {
                (width - (childCount - 1) * mHoriSpace.toInt())/childCount
            }else{
                (width - (mRows - 1) * mHoriSpace.toInt())/mRows
            }
            // This width is set after the child was measured, so the bounds below use this width
            // rather than measuredWidth.
            childLayoutParams.width = childWidth
            logTagged("initMaterialCategory","width:"+childLayoutParams.width)
            child.layoutParams = childLayoutParams
            val childHeight = child.measuredHeight + topMargin + bottomMargin
            val childChildWidth = childLayoutParams.width
            //换行
            if (i >= mRows && i % mRows == 0) {
                x = paddingLeft
                y += lineHeight + mVertSpace.toInt()
                lineHeight = childHeight
                mColumns++
                oneRow = false
            }
            lineHeight = Math.max(lineHeight, childHeight)
            x += childChildWidth
            if (i % mRows == 0) {
                // The first child of a line sits flush at x, and later children shift right by one
                // gap. With the example above, the lefts are paddingLeft, +105 and +210, and the
                // last child ends at +300.
                child.tag = Rect(x - childChildWidth, y + topMargin, x, y + childHeight - bottomMargin)
            } else {
                child.tag = Rect(
                    x - childChildWidth + mHoriSpace.toInt(),
                    y + topMargin,
                    x + mHoriSpace.toInt(),
                    y + childHeight - bottomMargin
                )
                x += mHoriSpace.toInt()
            }
        }
        val map: MutableMap<String, Int> = LinkedHashMap()

        //判断行数是否是一行
        if (oneRow) {
            // A single line reports where its last child ends, left padding included; more than
            // one line reports the full content width.
            map["allChildWidth"] = x
        } else {
            map["allChildWidth"] = width
        }

        // With no children this is just paddingTop plus paddingBottom.
        map["allChildHeight"] = y + lineHeight + paddingBottom

        return map
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // The cast fails unless compute has tagged every child during a measure pass.
            val rect = getChildAt(i).tag as Rect
            child.layout(rect.left, rect.top, rect.right, rect.bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // compute measures the children again, this time with margins where the layout params
        // carry them.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        val sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
        val measureWidth = MeasureSpec.getMode(widthMeasureSpec)
        val sizeHeight = MeasureSpec.getSize(heightMeasureSpec)
        val measureHeight = MeasureSpec.getMode(heightMeasureSpec)
        val myWidth = compute(
            sizeWidth - paddingRight - paddingLeft,
            widthMeasureSpec,
            heightMeasureSpec
        )
        var width = 0
        var height = 0
        // EXACTLY keeps the given size, and the other modes take the size computed from the
        // children.
        when (measureWidth) {
            MeasureSpec.EXACTLY -> width = sizeWidth
            MeasureSpec.AT_MOST, MeasureSpec.UNSPECIFIED -> width = myWidth.getValue("allChildWidth")
        }
        when (measureHeight) {
            MeasureSpec.EXACTLY -> height = sizeHeight
            MeasureSpec.AT_MOST, MeasureSpec.UNSPECIFIED -> height = myWidth.getValue("allChildHeight")
        }
        setMeasuredDimension(width, height)
        mAllHeight = height
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (mOnSizeChangeListener != null) {
            // The click callback serves as a size-change notification and fires on every size
            // change, including the first layout.
            mOnSizeChangeListener!!.onClick(this)
        }
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val attr = context.obtainStyledAttributes(attrs, R.styleable.WeightFlowLayout)
        try {
            // Indices follow the order of entries in the WeightFlowLayout styleable, and the
            // finally block recycles the array even if a read throws.
            mRows = attr.getInt(2, DEFAULT_ROWS)
            mHoriSpace = attr.getDimension(1, 0f)
            mVertSpace = attr.getDimension(3, 0f)
            mIsAutoStretch = attr.getBoolean(0, false)
        } finally {
            attr.recycle()
        }
    }

    companion object {
        val DEFAULT_ROWS = 3
    }

    //获取流式布局列数
    fun getColumn(): Int {
        // Only meaningful after a measure pass; each pass resets it to 1, so an empty layout
        // reports 1.
        return mColumns
    }

    /**
     * 设置横向间隙
     *
     * @param mHoriSpace
     */
    fun setHoriSpace(mHoriSpace: Float) {
        // Takes effect on the next measure pass, because this setter does not request a layout
        // itself.
        this.mHoriSpace = mHoriSpace
    }


    /**
     * 设置是否自动填充整列
     * @param stretch
     */
    fun setIsAutoStretch(stretch:Boolean){
        this.mIsAutoStretch = stretch
    }
    fun setOnSizeChangedListener(li: View.OnClickListener) {
        mOnSizeChangeListener = li
    }

    fun setRows(rows: Int) {
        // Like the other setters, this only stores the value until the next measure pass.
        this.mRows = rows
    }
}
