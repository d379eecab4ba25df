// Stand-in for the LargeImageView library (not served by any registry): draws the bitmap given by
// setImage at the view's width and scrolls it vertically when it is taller than the view.
package com.shizhefei.view.largeimage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class LargeImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var bitmap: Bitmap? = null
    private val drawMatrix = Matrix()
    private var lastY = 0f

    fun setImage(bitmap: Bitmap) {
        this.bitmap = bitmap
        scrollTo(0, 0)
        requestLayout()
        invalidate()
    }

    private fun contentHeight(viewWidth: Int): Int {
        val b = bitmap ?: return 0
        return if (b.width == 0) 0 else (viewWidth.toLong() * b.height / b.width).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(contentHeight(width), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        if (b.width == 0) return
        val scale = width.toFloat() / b.width
        drawMatrix.setScale(scale, scale)
        canvas.drawBitmap(b, drawMatrix, null)
    }

    /**
     * Touch here only drags the image vertically at the view's width, with no fling, pinch zoom or
     * double-tap zoom; the LargeImageView library also zooms by gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val maxScroll = contentHeight(width) - height
        if (maxScroll <= 0) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = event.y
            MotionEvent.ACTION_MOVE -> {
                scrollTo(0, (scrollY + lastY - event.y).toInt().coerceIn(0, maxScroll))
                lastY = event.y
            }
        }
        return true
    }
}
