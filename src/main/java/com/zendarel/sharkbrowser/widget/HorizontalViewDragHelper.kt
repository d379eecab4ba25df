package com.zendarel.sharkbrowser.widget

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.customview.widget.ViewDragHelper

/**
 * The drag helper of the browser's edge arrows: a ViewDragHelper driven through the calls the
 * root layout makes; its callback keeps the drags sideways.
 */
class HorizontalViewDragHelper private constructor(private val helper: ViewDragHelper) {

    fun setEdgeTrackingEnabled(edgeFlags: Int) = helper.setEdgeTrackingEnabled(edgeFlags)

    fun captureChildView(childView: View, activePointerId: Int) = helper.captureChildView(childView, activePointerId)

    fun settleCapturedViewAt(finalLeft: Int, finalTop: Int) = helper.settleCapturedViewAt(finalLeft, finalTop)

    fun continueSettling(deferCallbacks: Boolean) = helper.continueSettling(deferCallbacks)

    fun shouldInterceptTouchEvent(ev: MotionEvent?) = ev != null && helper.shouldInterceptTouchEvent(ev)

    fun processTouchEvent(ev: MotionEvent) = helper.processTouchEvent(ev)

    companion object {
        fun create(forParent: ViewGroup, sensitivity: Float, cb: ViewDragHelper.Callback) =
            HorizontalViewDragHelper(ViewDragHelper.create(forParent, sensitivity, cb))
    }
}
