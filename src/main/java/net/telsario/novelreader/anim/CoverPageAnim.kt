package net.telsario.novelreader.anim

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/** The page on top slides off (forward) or back on (backward) over the page below. */
class CoverPageAnim(w: Int, h: Int, view: View, listener: PageAnimListener) : HorizontalPageAnim(w, h, view, listener) {

    private val mShadowPaint = Paint()

    override fun drawMove(canvas: Canvas) {
        val dis = distance()
        // Forward: the old page slides left off the new one; backward: the new page slides in from the left.
        val (under, over, left) = if (mDirection == Direction.NEXT) Triple(mNextBitmap, mCurBitmap, dis)
        else Triple(mCurBitmap, mNextBitmap, dis - mScreenWidth)
        drawPage(canvas, under, 0f, 0f)
        drawPage(canvas, over, left, 0f)
        val edge = left + mScreenWidth
        mShadowPaint.shader = LinearGradient(edge, 0f, edge + SHADOW_WIDTH, 0f, 0x66000000, 0, Shader.TileMode.CLAMP)
        canvas.drawRect(edge, 0f, edge + SHADOW_WIDTH, mScreenHeight.toFloat(), mShadowPaint)
    }

    companion object {
        private const val SHADOW_WIDTH = 30f
    }
}
