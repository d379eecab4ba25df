package com.zendarel.sharkbrowser.module.download

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.zendarel.sharkbrowser.data.MultProgressData

/**
 * Progress bar of a multi-block download: the width is split into one equal segment per block,
 * and each segment is filled by that block's fraction done.
 */
class MultProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var percents = FloatArray(1)
    private val backPaint = Paint().apply { color = Color.parseColor("#e5e5e5") }
    private val progressPaint = Paint().apply { color = Color.parseColor("#007aff") }

    /** Sets block [index] of [count] blocks to [percent] (0..1); the other blocks keep theirs. */
    fun setMultNumberProgress(count: Int?, index: Int?, percent: Float?) {
        val size = (count ?: 1).coerceAtLeast(1)
        if (percents.size != size) percents = percents.copyOf(size)
        val i = index ?: 0
        if (i in 0 until size) percents[i] = (percent ?: 0f).takeUnless { it.isNaN() }?.coerceIn(0f, 1f) ?: 0f
        invalidate()
    }

    /** Sets every block of [count] blocks from [list]. */
    fun setMultNumberProgress(list: List<MultProgressData>, count: Int) {
        percents = FloatArray(count.coerceAtLeast(1))
        list.forEach { setMultNumberProgress(percents.size, it.index, it.percent) }
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, width.toFloat(), h, backPaint)
        val segment = width.toFloat() / percents.size
        percents.forEachIndexed { i, p ->
            canvas.drawRect(i * segment, 0f, i * segment + segment * p, h, progressPaint)
        }
    }
}
