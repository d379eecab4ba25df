/*
 * A View whose drawing is clipped to a share of its width, so its background fills as a load
 * advances; each new value animates from the shown one.
 */
package com.zendarel.sharkbrowser.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/** Page-load bar: its background is drawn up to the progress (0–100), which moves smoothly. */
class AnimatedProgressBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var shown = 0f
    private var animator: ValueAnimator? = null

    fun setProgress(progress: Int) {
        val target = progress.coerceIn(0, 100).toFloat()
        // The new run starts from wherever the cancelled one stopped, so two animators never both
        // write shown.
        animator?.cancel()
        // A lower value means a new load, so the bar restarts from empty, e.g. shown 80, then
        // setProgress(10) animates 0 to 10.
        if (target < shown) shown = 0f
        animator = ValueAnimator.ofFloat(shown, target).apply {
            duration = ANIM_DURATION
            addUpdateListener {
                shown = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        // At width 1000 px and shown 40, only the first 400 px are drawn.
        canvas.clipRect(0f, 0f, width * shown / 100f, height.toFloat())
        super.draw(canvas)
        canvas.restore()
    }

    private companion object {
        const val ANIM_DURATION = 200L
    }
}
