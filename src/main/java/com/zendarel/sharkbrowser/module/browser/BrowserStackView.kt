package com.zendarel.sharkbrowser.module.browser

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.abs

/**
 * The tab list of the tab manager: one card per tab in a vertical scroll, a card swiped
 * sideways (or closed) slides out and is reported as dismissed, and the list fades in and out
 * when the manager opens, closes or a card is picked.
 */
class BrowserStackView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {

    private val cards = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var adapter: StackAdapter<StackViewHolder>? = null
    private var dismissedListener: OnChildDismissedListener? = null
    private var animating = false
    private var selectedPosition = -1

    interface OnChildDismissedListener {
        fun onChildDismissed(position: Int)

        fun onChildSwipeStart(position: Int)
    }

    open class StackViewHolder(val itemView: View)

    abstract class StackAdapter<VH : StackViewHolder> {
        internal var stackView: BrowserStackView? = null

        abstract fun getItemCount(): Int

        abstract fun onCreateView(parent: ViewGroup, viewType: Int): VH

        protected abstract fun bindViewHolder(holder: VH, position: Int)

        internal fun createAndBind(parent: ViewGroup, position: Int): View {
            val holder = onCreateView(parent, 0)
            bindViewHolder(holder, position)
            return holder.itemView
        }

        fun notifyChanged() {
            stackView?.refresh()
        }
    }

    private val swipeDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null || abs(velocityX) <= abs(velocityY)) return false
            val position = positionAt(e1.y + scrollY)
            if (position < 0) return false
            dismissedListener?.onChildSwipeStart(position)
            dismissChild(position, velocityX > 0)
            return true
        }
    })

    init {
        isFillViewport = true
        addView(cards, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    @Suppress("UNCHECKED_CAST")
    fun setAdapter(stackAdapter: StackAdapter<*>) {
        adapter?.stackView = null
        adapter = stackAdapter as StackAdapter<StackViewHolder>
        stackAdapter.stackView = this
        refresh()
    }

    fun setOnChildDismissedListener(listener: OnChildDismissedListener) {
        dismissedListener = listener
    }

    internal fun refresh() {
        cards.removeAllViews()
        val stackAdapter = adapter ?: return
        for (position in 0 until stackAdapter.getItemCount()) {
            cards.addView(stackAdapter.createAndBind(cards, position))
        }
    }

    override fun removeAllViews() {
        cards.removeAllViews()
    }

    fun isAnimating(): Boolean = animating

    fun getSelectedChild(): View? = cards.getChildAt(selectedPosition)

    fun scrollToLast() {
        post { fullScroll(View.FOCUS_DOWN) }
    }

    fun dismissChild(position: Int) {
        dismissChild(position, true)
    }

    private fun dismissChild(position: Int, toRight: Boolean) {
        val child = cards.getChildAt(position) ?: return
        animating = true
        child.animate().translationX(if (toRight) width.toFloat() else -width.toFloat()).alpha(0f).setDuration(200)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        child.animate().setListener(null)
                        animating = false
                        dismissedListener?.onChildDismissed(position)
                        refresh()
                    }
                }).start()
    }

    /**
     * Fades the list in (show) or out over the main container, with the card of [position]
     * selected, then runs [onEnd].
     */
    fun animateTransition(position: Int, mainContainer: View, host: View, show: Boolean, onEnd: Runnable) {
        selectedPosition = position
        refresh()
        if (show) scrollToCard(position)
        fade(show, onEnd)
    }

    fun animateSelect(position: Int, mainContainer: View, onEnd: Runnable) {
        selectedPosition = position
        fade(false, onEnd)
    }

    private fun scrollToCard(position: Int) {
        post { cards.getChildAt(position)?.let { scrollTo(0, it.top) } }
    }

    private fun fade(show: Boolean, onEnd: Runnable) {
        animating = true
        alpha = if (show) 0f else 1f
        animate().alpha(if (show) 1f else 0f).setDuration(200).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animate().setListener(null)
                alpha = 1f
                animating = false
                onEnd.run()
            }
        }).start()
    }

    private fun positionAt(y: Float): Int {
        for (i in 0 until cards.childCount) {
            val child = cards.getChildAt(i)
            if (y >= child.top && y < child.bottom) return i
        }
        return -1
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return swipeDetector.onTouchEvent(ev) || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return swipeDetector.onTouchEvent(ev) || super.onTouchEvent(ev)
    }
}
