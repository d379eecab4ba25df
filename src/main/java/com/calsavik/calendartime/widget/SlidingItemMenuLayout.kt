/*
 * Implements a horizontal row whose second child, a SlidingItemContainer, is a menu revealed by
 * swiping the row left. dispatchTouchEvent handles each gesture itself: DOWN records the start
 * point and closes any other row held in the shared companion openLayout. MOVE scrolls the row by
 * the horizontal drag, kept within 0..rightWidth, and UP or CANCEL chooses open or closed and
 * hands the remaining distance to the Scroller. computeScroll then applies the Scroller's position
 * frame by frame. onFinishInflate must run first, because it fixes the menu width and collects the
 * descendants used for click hit-testing.
 */
package com.calsavik.calendartime.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Scroller
import com.calsavik.ext.logVerbose
import java.util.ArrayList
import kotlin.math.abs

class SlidingItemMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Called on each redraw. While the Scroller is still running, it moves the content to the
     * Scroller's current offset and schedules another frame. Without this, startScroll calls would
     * never move the view.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
            postInvalidate()
        }
    }
    var closeAnimator : ValueAnimator? = null

    abstract class OnClickListener {
        abstract fun onClick()
    }

    abstract class OnSlidOpenListener {
        abstract fun onSlideOpen()
    }

    /**
     * downX stays at the DOWN position for the whole gesture, while startX/startY are reset after
     * each handled move. This means UP measures the total swipe, but MOVE only scrolls by the step
     * since the last event.
     */
    private var downX: Float = 0.toFloat()
    private var startX: Float = 0.toFloat()
    private var startY: Float = 0.toFloat()
    private var scroller: Scroller
    /**
     * The menu width measured in onFinishInflate. It is the largest scrollX that dragging allows,
     * and the fully open position.
     */
    private var rightWidth: Int = 0
    private var leftChild: View? = null
    private var rightChild: View? = null
    private var onClickListener: OnClickListener? = null
    private var slideOpenListener: OnSlidOpenListener? = null
    private var slidingEnabled: Boolean = true
    /**
     * Stays true until a mostly horizontal move happens. UP reads it to decide whether the gesture
     * counts as a tap on the row.
     */
    private var isClick: Boolean = true
    /**
     * Holds this layout and all its descendants. isHasClick scans it to see whether a tap landed
     * on a view that handles its own clicks.
     */
    private val views: MutableList<View> = ArrayList()

    init {
        orientation = HORIZONTAL
        scroller = Scroller(context, null, true)
    }

    /**
     * 获取view下所有层级的子view，每个ViewGroup自身也会加入集合
     * @param view view
     * @return 子view集合
     */
    private fun getAllChildren(view: View): List<View> {
        // Recurses depth-first. A leaf view returns a list holding only itself, and a ViewGroup
        // adds itself along with the lists of its children.
        if (view is ViewGroup) {
            val list: MutableList<View> = ArrayList()
            run {
                var i = 0
                val len = view.getChildCount()
                while (i < len) {
                    list.add(view)
                    list.addAll(getAllChildren(view.getChildAt(i)))
                    ++i
                }
            }
            return list
        } else {
            val list: MutableList<View> = ArrayList()
            list.add(view)
            return list
        }
    }
    /**
     * 判断当前是否出于展开状态
     */
    fun isOpenSlide(): Boolean = scrollX > 0

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {

        // With sliding disabled, touches go through normal dispatch, so the row neither scrolls
        // nor reports clicks.
        if (!slidingEnabled) {
            return super.dispatchTouchEvent(ev)
        }


        if(ev==null){
            return super.dispatchTouchEvent(ev)
        }
        val action: Int = ev.getAction()
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                isClick = true
                startX = ev.x
                startY = ev.y
                downX = ev.x
                //如果和上一个点击的view不是同一个layout
                if (openLayout != null && openLayout != this) {
                    //关闭上一个打开的layout
                    openLayout?.closeSlideWithAnim()
                }

                // Only one row is remembered at a time, so the next DOWN on a different row closes
                // this one.
                openLayout = this
                // The string template calls super.dispatchTouchEvent, so children get the DOWN
                // event here while it is built for the log.
                logVerbose(this,"#############点击事件："+"----"+" ${super.dispatchTouchEvent(ev)}")

                // Keeps the parent list from intercepting, so the row can see the following MOVE
                // events. A vertical move turns this off again below.
                super.requestDisallowInterceptTouchEvent(true)
                return  true

            }  //Move 过程
            MotionEvent.ACTION_MOVE -> {
                var dx = ev.x - startX
                var dy = ev.y - startY

                logVerbose(this,"#############ACTION_MOVE dx："+"---- "+"${dx}")
                logVerbose(this,"#############ACTION_MOVE dy："+"---- "+"${dy}")
                logVerbose(this,"#############ACTION_MOVE scrollX："+"---- "+"${scrollX}")

                //上下滑动，不拦截
                if (abs(dx) - abs(dy) < 0) {
                    logVerbose(this,"#############ACTION_MOVE requestDisallowInterceptTouchEvent false：")
                    // A mostly vertical drag gives the gesture back to the parent, for example so
                    // a list can scroll.
                    super.requestDisallowInterceptTouchEvent(false)
                    return super.dispatchTouchEvent(ev)
                }
                //关闭状态下右滑，不处理
                if (scrollX == 0 && dx >= 0) {
                    // A right drag while already closed has nothing to reveal, so it is not
                    // consumed.
                    return false
                }
                //左右滑动，拦截事件
                if (abs(dx) - abs(dy) > 0) {
                    isClick = false
                    //判断左右边界
                    if (scrollX + (-dx) > rightWidth || scrollX + (-dx) < 0) {
                        // Clamps the step to the edge. For example, with rightWidth 200, scrollX
                        // 180 and dx -40, the target 220 is too far, so dx becomes 180-200 = -20
                        // and the row stops at 200.
                        if (scrollX < (rightChild!!.width) && dx < 0) {    //左滑越界，限制到菜单宽度
                            dx = (scrollX - rightWidth).toFloat()
                        } else if (scrollX > 0 && dx > 0) {    //右滑越界，限制到关闭位置
                            dx = scrollX.toFloat()
                        } else return true
                    }
                    logVerbose(this,"#############scrollX："+"---- "+"${scrollX}")
                    // A leftward finger move (negative dx) must raise scrollX to reveal the menu
                    // on the right, so the sign is flipped.
                    val dxLeft: Int = -(dx.toInt())
                    logVerbose(this,"#############dx："+"---- "+"${dxLeft}")

                    scrollBy(dxLeft, 0)
                    // The reference point moves forward so the next MOVE scrolls only by the new
                    // distance.
                    startX = ev.x
                    startY = ev.y
                    return true
                }
                return super.dispatchTouchEvent(ev)
            }
            MotionEvent.ACTION_CANCEL->{
                //滑出超过菜单宽度一半则展开，否则关闭
                var disX = when{
                    // Snaps to the nearer end. For example, with rightWidth 200 and scrollX 120,
                    // the ratio is 0.6, so the distance is 80 and the row opens; at scrollX 90 it
                    // is -90 and the row closes.
                    scrollX* 1.0f/rightWidth >0.5f-> (rightWidth-scrollX)
                    else-> (0-scrollX)
                }

                if (scrollX *1.0f / rightWidth > 0.5f) {
                    slideOpenListener?.onSlideOpen()
                }

                // startScroll only sets up the animation. invalidate triggers computeScroll, which
                // actually moves the view.
                scroller.startScroll(scrollX, scrollY, disX, 0)
                invalidate()
                startX = 0f
                startY = 0f
            }

            MotionEvent.ACTION_UP -> {
                //左滑距离超过菜单宽度30%则展开，否则关闭
                var disX = when{
                        (ev.x - downX) < 0 -> {
                             // Only a net left swipe can open the row. For example, with
                             // rightWidth 200, a swipe of more than 60 px scrolls to 200, and
                             // anything shorter or to the right scrolls back to 0.
                             when{
                                abs(ev.x - downX)>rightWidth *0.3f -> (rightWidth-scrollX)
                                else-> (0-scrollX)
                            }
                        }else -> 0 - scrollX
                }


                // The listener fires only if the row is already more than 30% open and will not
                // end at 0.
                if (scrollX *1.0f / rightWidth > 0.3f && scrollX + disX > 0) {
                    slideOpenListener?.onSlideOpen()
                }

                // When the finger did not move horizontally, the snap is applied after 500 ms with
                // a direct scrollBy instead of being animated.
                if ((ev.x - downX) == 0f){

                  postDelayed({  scrollBy(disX, 0) },500)

                }else{
                    scroller.startScroll(scrollX, scrollY, disX, 0)
                }
                invalidate()
                startX = 0f
                startY = 0f
                //update view status

                if (scrollX == 0 && isClick) {
                    //判断是否是点击个有效view
                    if (!isHasClick(ev)) {
                        // This runs when the row was closed, the gesture was a tap, and no
                        // descendant with its own click listener lies under the finger. scrollX
                        // still holds the position before the animation, because startScroll has
                        // not moved the view yet.
                        onClickListener?.onClick()
                    }
                }
            }
        }
        return  super.dispatchTouchEvent(ev)

    }

    /**
     * 判断当前是否处于滑动（未关闭）状态
     */
    fun isSliding(): Boolean = scrollX != 0

    /**
     * 获取layout view,无限层级获取，不断迭代子view的childView
     */
    public override fun onFinishInflate() {
        super.onFinishInflate()

        // Requires exactly two children, the content first and the menu second.
        if (childCount > 2 || childCount <2) {
            throw RuntimeException("need two layout and container SlidingItemContainer in the second")
        }

        leftChild = getChildAt(0)
        rightChild = getChildAt(1)

        if (rightChild is SlidingItemContainer) {
            val rightLayout = rightChild as SlidingItemContainer
            // Measures with a spec of 0, which is UNSPECIFIED, so the menu takes its natural
            // width. That width is then fixed in its layout params so the row can scroll by
            // exactly that amount.
            rightLayout.measure(0,0)
            rightWidth = rightLayout.measuredWidth
            val params: ViewGroup.LayoutParams = rightLayout.layoutParams
            params.width = rightWidth
            rightLayout.layoutParams = params

        }else{
            throw RuntimeException("not  SlidingItemContainer in the second")
        }

        views.clear()

        // Collected once here, so views added to the hierarchy later are not hit-tested.
        views.addAll(getAllChildren(this))
    }

    fun setOnClickListener(onClickListener: OnClickListener) {

        this.onClickListener = onClickListener
    }

    fun setOnSlideOpenListener(slidOpenListener: OnSlidOpenListener) {
        this.slideOpenListener = slidOpenListener
    }

    /**
     * 检测事件点是否处于view区域内
     *
     * @param event 事件
     * @return 是否点击到子view
     */
    private fun isHasClick(event: MotionEvent): Boolean {
        val rawX = event.rawX
        val rawY = event.rawY

        for (view in views) {
            val rectF = calcViewScreenLocation(view)
            // Compares screen coordinates (rawX/rawY) against each view's screen rectangle. A hit
            // only counts if that view has a click listener.
            if (rectF.contains(rawX, rawY) && view.hasOnClickListeners()) {
                return true
            }
        }

        return false
    }

    /**
     * 获取子View在屏幕中的位置
     *
     * @param view 要计算的View
     * @return 该View在屏幕中的矩形区域
     */
    fun calcViewScreenLocation(view: View): RectF {
        val location = IntArray(2)
        // 获取控件在屏幕中的位置，返回的数组分别为控件左顶点的 x、y 的值
        view.getLocationOnScreen(location)

        // The rectangle spans from the top-left corner on screen to that corner plus the view's
        // current width and height.
        return RectF(
                location[0].toFloat(),
                location[1].toFloat(),
                (location[0] + view.width).toFloat(),
                (location[1] + view.height).toFloat()
        )
    }


    fun setSlidingEnable(enable: Boolean) {
        slidingEnabled = enable
    }


    fun closeSlideWithAnim(isAnim: Boolean = true) {
        // Animates both offsets back to 0. The isAnim argument is not read.
        scroller.startScroll(scrollX, scrollY, -scrollX, -scrollY)
        postInvalidate()
    }

    companion object {


        fun getOpenLayout(): SlidingItemMenuLayout? {
            return openLayout
        }

        fun setOpenLayout(openLayout: SlidingItemMenuLayout?) {
            SlidingItemMenuLayout.openLayout = openLayout
        }

        /**
         * This is shared by every instance, so at most one row counts as the open one at any time.
         */
        private var openLayout: SlidingItemMenuLayout? = null
    }
}
