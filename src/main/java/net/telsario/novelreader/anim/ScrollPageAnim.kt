package net.telsario.novelreader.anim

import android.graphics.Canvas
import android.view.View

/**
 * Scrolls pages vertically inside the area below the top margin: forward the old page moves up
 * and the new one follows from below, backward the reverse. The gesture's sideways distance sets
 * how far the scroll has gone.
 */
class ScrollPageAnim(w: Int, h: Int, marginWidth: Int, marginHeight: Int, view: View, listener: PageAnimListener) :
    BasePageAnim(w, h, marginWidth, marginHeight, view, listener) {

    // PageView does not keep the old page for this animation, so it is kept here when a turn starts.
    override fun onTurnStart() {
        swapBitmaps()
    }

    override fun onTurnRefused() {
        swapBitmaps()
    }

    /** Stops a running scroll so the current page is drawn at rest. */
    fun updateScroll() {
        if (isRunning) abort()
    }

    override fun drawMove(canvas: Canvas) {
        val offset = distance() * mScreenHeight / mScreenWidth
        canvas.drawBitmap(getBgBitmap(), 0f, 0f, null)
        canvas.save()
        canvas.clipRect(mMarginWidth.toFloat(), mMarginHeight.toFloat(), (mScreenWidth - mMarginWidth).toFloat(), mScreenHeight.toFloat())
        if (mDirection == Direction.NEXT) {
            canvas.drawBitmap(mCurBitmap, 0f, offset, null)
            canvas.drawBitmap(mNextBitmap, 0f, offset + mScreenHeight, null)
        } else {
            canvas.drawBitmap(mCurBitmap, 0f, offset, null)
            canvas.drawBitmap(mNextBitmap, 0f, offset - mScreenHeight, null)
        }
        canvas.restore()
    }
}
