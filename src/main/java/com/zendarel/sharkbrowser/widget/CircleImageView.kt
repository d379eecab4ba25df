/*
 * Clips an image to a centred circle before it is drawn, unless turned off.
 */
package com.zendarel.sharkbrowser.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** ImageView drawn inside the largest circle that fits; [isSetUp] false draws it square. */
class CircleImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    /**
     * Reused on every draw to avoid allocating in onDraw, so it is reset first.
     */
    private val clip = Path()

    var isSetUp = true
        set(value) {
            field = value
            // Redraws so the new shape shows at once.
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        if (isSetUp) {
            clip.reset()
            // Radius is half the shorter side: a 200 by 100 view gets radius 50 centred at (100,
            // 50).
            clip.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
            canvas.clipPath(clip)
        }
        super.onDraw(canvas)
    }
}
