/*
 * Lets the first child view be dragged vertically by a damped share of finger movement when this
 * layout is scrolled to its top or bottom, then slides it back on release. dispatchTouchEvent
 * drives the drag: on down it fixes which directions are allowed, on move it re-lays the child out
 * offset from originalRect, and on up it animates back and resets the flags. originalRect is
 * captured in onLayout, so a drag moves the child relative to its last laid-out position. A
 * downward drag past pullDownDistance is reported through onSatisfyToSearch on release, while
 * onTouchEvent and onScrollChanged separately report down, stop and scroll events to the same
 * listener.
 */
package com.zendarel.sharkbrowser.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class PullDownCoordinatorLayout extends RelativeLayout
{
    private static final float MOVE_FACTOR = 0.45f; // 移动因子, 内容View的移动距离为手指移动距离乘以该因子
    private static final int ANIM_TIME = 300; // 松开手指后, 内容View回到原位的动画时长
    private OnScrollListener mListener = null;
    private View contentView; // 内容View, 也就是根布局的唯一子View
    private float startY; // 手指按下时的Y值, 用于在移动时计算移动距离
    private Rect originalRect = new Rect(); // 用于记录内容View的原始位置, 以便在手指松开时恢复原位
    // 在手指滑动的过程中记录是否移动了布局, 以免把点击事件误认为滑动
    private boolean canPullDown = false;
    private boolean canPullUp = false;
    private boolean isMoved = false;
    private float pullDownDistance = 200; //默认下拉触发搜索的距离
    private boolean isMoveToSearch = false; //超过规定的距离就去搜索
    private boolean isCanMove = true;
    private boolean isPullUp = true;
    private boolean isPullDown = true;

    public PullDownCoordinatorLayout(Context context) {
        super(context);
    }

    public PullDownCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 在手指滑动的过程中判断内容View是否滑到了顶部
     * @return true表示是, 反之则否
     */
    private boolean isCanPullDown()
    {
        // True when pulling down is enabled and the layout is unscrolled or the child is shorter
        // than the visible bottom; for example a 1000-pixel-high layout with scrollY 0 always
        // allows it.
        return isPullDown && (getScrollY() == 0 || contentView.getHeight() < getHeight() + getScrollY());
    }

    /**
     * 在手指滑动的过程中判断内容View是否滑到了底部
     * @return true表示是, 反之则否
     */
    private boolean isCanPullUp()
    {
        // Pull-up is allowed when the child's bottom does not reach past the visible bottom,
        // height plus scrollY.
        return isPullUp && contentView.getHeight() <= getHeight() + getScrollY();
    }

    /**
     * When false, dispatchTouchEvent skips all drag handling, but events still reach the children.
     */
    public void canMove(Boolean canMove) {
        this.isCanMove = canMove;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (!isCanMove) {
                    break;
                }
                canPullDown = isCanPullDown();
                canPullUp = isCanPullUp();
                startY = ev.getY();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (!isCanMove) {
                    break;
                }
                // 滑动过程中,既不能上拉,又不能下拉.这种情况需要以下步骤
                if (!canPullDown && !canPullUp) {
                    // With neither direction allowed at down, the start point and permissions are
                    // re-evaluated on every move, so a drag can begin once the content reaches an
                    // edge.
                    startY = ev.getY();
                    canPullDown = isCanPullDown();
                    canPullUp = isCanPullUp();
                } else {
                    // 手指滑动的距离
                    int deltaY = (int) ((ev.getY() - startY));
                    // 只有滑动方向与可拉动的方向一致时才移动布局
                    boolean moveViewLayout = (canPullDown && deltaY > 0) || (canPullUp && deltaY < 0)
                            || (canPullUp && canPullDown);
                    // When both directions are allowed, such as with content that fits entirely, a
                    // drag either way moves the child.
                    if (moveViewLayout) {
                        // 乘上一个因子, 达到用力拉的感觉
                        int offsetY = (int) ((float) deltaY * MOVE_FACTOR);
                        // 下拉超过设定距离时标记为需要搜索
                        if (canPullDown && deltaY > 0) {
                            // The damped offset is compared, not the raw distance: with the
                            // default 200, deltaY 444 gives 199 and 445 gives 200, which sets the
                            // flag. Moves that are not downward leave the flag unchanged.
                            if (offsetY >= pullDownDistance) {
                                isMoveToSearch = true;
                            } else {
                                isMoveToSearch = false;
                            }
                        }
                        // 计算需要设置的边距
                        contentView.layout(originalRect.left, originalRect.top + offsetY,
                                originalRect.right, originalRect.bottom + offsetY);
                        // Marks that the child really moved, so ACTION_UP can tell a drag from a
                        // tap.
                        isMoved = true;// 记录状态
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP:{
                // A tap without any drag, or a disabled layout, leaves the child where it is.
                if (!isCanMove || !isMoved) {
                    break;
                }
                //是否要去搜索
                if (isMoveToSearch) {
                    if (mListener != null) mListener.onSatisfyToSearch();
                    isMoveToSearch = false;
                }
                // 松开手指后开始执行动画,并且回到正常未操作的位置
                TranslateAnimation anim = new TranslateAnimation(0, 0, contentView.getTop(),
                        originalRect.top);
                anim.setDuration(ANIM_TIME);
                contentView.startAnimation(anim);
                // 设置回到正常未操作的位置
                contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
                // 将标志位设置为false
                canPullDown = false;
                canPullUp = false;
                isMoved = false;
            }
            break;
        }
        // Every event is still passed to the children, so their own scrolling and clicks keep
        // working during a drag.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 因为xml文件中此布局有且只有一个子View, 这个子View就是内容View
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (contentView == null) {
            return;
        }
        // Refreshed on every layout pass; the drag and the release both position the child
        // relative to this rectangle.
        originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScroll(t);
        }
    }

    /**
     * isFirst makes oldScrollY hold the Y of the first event in a gesture; it is cleared again on
     * ACTION_UP.
     */
    private boolean isFirst = true;
    private float oldScrollY = 0;
    private boolean slidesUp = true;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN falls through to ACTION_MOVE so that the down event also records the
            // starting Y.
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) mListener.onDown();
            case MotionEvent.ACTION_MOVE:
                if (isFirst) {
                    oldScrollY = event.getY();
                    isFirst = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releases within one pixel of the start count as taps and are not reported.
                // slidesUp is true when the finger ends lower than it began, e.g. start 300 and
                // release 500; onStop receives the release Y and slowDown false.
                if (Math.abs(event.getY() - oldScrollY) > 1) {
                    slidesUp = event.getY() > oldScrollY ? true : false;
                    if (mListener != null) mListener.onStop((int) event.getY(), slidesUp, false);
                }
                isFirst = true;
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 用于滚动的接口
     */
    public interface OnScrollListener {
        void onScroll(int scrollY);

        void onStop(int scrollY, boolean slidesUp, boolean slowDown);

        void onDown();

        void onSatisfyToSearch();
    }

    /**
     * 设置滚动接口
     *
     * @param listener
     */
    public void setOnScrollListener(OnScrollListener listener) {
        this.mListener = listener;
    }

    /**
     * Measured against the damped offset, so the finger must travel this distance divided by
     * MOVE_FACTOR.
     */
    public void setPullDownDistance(float pullDownDistance) {
        this.pullDownDistance = pullDownDistance;
    }

    public void setAblePullUp(boolean isPullUp) {
        this.isPullUp = isPullUp;
    }

    public void setAblePullDown(boolean isPullDown) {
        this.isPullDown = isPullDown;
    }
}
