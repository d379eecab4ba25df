package net.telsario.novelreader.anim

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/**
 * Folds the page over a vertical line like paper: the fold follows the finger, the folded part
 * shows the page's back (mirrored and dimmed), and the page below gets a shadow at the fold.
 */
class SimulationPageAnim(w: Int, h: Int, view: View, listener: PageAnimListener) : HorizontalPageAnim(w, h, view, listener) {

    private val mBackPaint = Paint().apply { color = 0x55888888 }
    private val mShadowPaint = Paint()

    override fun drawMove(canvas: Canvas) {
        val width = mScreenWidth.toFloat()
        val height = mScreenHeight.toFloat()
        // Forward the old page folds away; backward the new page unfolds back over the old one.
        val fold = if (mDirection == Direction.NEXT) width + distance() else distance()
        val turning = if (mDirection == Direction.NEXT) mCurBitmap else mNextBitmap
        val under = if (mDirection == Direction.NEXT) mNextBitmap else mCurBitmap
        // The edge of the folded part lies as far left of the fold as the fold is from the right side.
        val backLeft = (2 * fold - width).coerceAtLeast(0f)

        drawPage(canvas, under, 0f, 0f)
        canvas.save()
        canvas.clipRect(0f, 0f, fold, height)
        drawPage(canvas, turning, 0f, 0f)
        canvas.restore()

        canvas.save()
        canvas.clipRect(backLeft, 0f, fold, height)
        canvas.scale(-1f, 1f, fold, 0f)
        drawPage(canvas, turning, 0f, 0f)
        canvas.restore()
        canvas.drawRect(backLeft, 0f, fold, height, mBackPaint)

        mShadowPaint.shader = LinearGradient(fold, 0f, fold + SHADOW_WIDTH, 0f, 0x66000000, 0, Shader.TileMode.CLAMP)
        canvas.drawRect(fold, 0f, fold + SHADOW_WIDTH, height, mShadowPaint)
    }

    companion object {
        private const val SHADOW_WIDTH = 40f
    }
}
