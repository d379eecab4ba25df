/*
 * Shows a content view with hidden pull-out panels above and below it, and moves them all by
 * scrolling the layout itself. After inflation the children are sorted into header, content and
 * footer, and onLayout sets negative top and bottom padding equal to the header and footer
 * heights. onInterceptTouchEvent claims a gesture, and onTouchEvent turns finger movement into a
 * clamped scroll, reporting the distance and a state to the extend being pulled. On release,
 * release picks a resting offset and hands it to the Scroller, which computeScroll steps frame by
 * frame.
 */
package com.zendarel.sharkbrowser.widget.pullextend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Vertical layout of an optional {@link ExtendLayout} header, the content view and an optional
 * ExtendLayout footer. The header and footer sit outside the visible area; pulling the content
 * down at its top (or up at its bottom) reveals them. Released past the extend's list size the
 * layout stays open at that size, past its content size at the content size, otherwise it closes.
 */
public class PullExtendLayout extends LinearLayout implements IPullToExtend {

    /**
     * Divisor applied to finger movement in onTouchEvent, so a 40 px move scrolls the layout 20
     * px.
     */
    private static final float FRICTION = 2f;

    /**
     * The last ExtendLayout child met before the content view; null when there is none.
     */
    private ExtendLayout mHeader;
    /**
     * An ExtendLayout child after the content view; with several, the last one wins.
     */
    private ExtendLayout mFooter;
    /**
     * The first child that is not an ExtendLayout; later plain children play no part in pulling.
     */
    private View mContent;
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled = true;
    /**
     * Returned from onInterceptTouchEvent, so while it is true the gesture stays with this layout
     * instead of the content.
     */
    private boolean mDragging;
    /**
     * Y of the last handled event, so each move scrolls by the change since the previous one.
     */
    private float mLastY;
    /**
     * Y at ACTION_DOWN; the slop test during interception measures from here.
     */
    private float mDownY;
    private final int mTouchSlop;
    /**
     * Runs the release animation: started in smoothScrollTo and stepped in computeScroll.
     */
    private final Scroller mScroller;

    public PullExtendLayout(Context context) {
        this(context, null);
    }

    public PullExtendLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScroller = new Scroller(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order decides the roles: an ExtendLayout counts as header or footer by whether the
        // content has been seen yet.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ExtendLayout) {
                if (mContent == null) mHeader = (ExtendLayout) child;
                else mFooter = (ExtendLayout) child;
            } else if (mContent == null) {
                mContent = child;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Heights are known only after layout, so the padding is set here. For example, a 120 px
        // header gives top padding -120 and puts the header above the visible top.
        int headerHeight = mHeader == null ? 0 : mHeader.getHeight();
        int footerHeight = mFooter == null ? 0 : mFooter.getHeight();
        // The check avoids calling setPadding on every pass, since setPadding requests another
        // layout.
        if (getPaddingTop() != -headerHeight || getPaddingBottom() != -footerHeight) {
            setPadding(getPaddingLeft(), -headerHeight, getPaddingRight(), -footerHeight);
        }
    }

    /**
     * A pull-down needs a header, the enabled flag, and content that can no longer scroll up.
     */
    private boolean canPullDown() {
        return mPullRefreshEnabled && mHeader != null && mContent != null && !mContent.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        return mPullLoadEnabled && mFooter != null && mContent != null && !mContent.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                // If the layout is still scrolled open or mid-animation, the new touch is taken at
                // once so the user can push the extend back.
                mDragging = getScrollY() != 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // Both conditions must hold. For example, with a 16 px slop and content at its
                // top, a 20 px move down intercepts. mLastY is reset here so the first scroll does
                // not jump by the slop distance.
                if (Math.abs(dy) > mTouchSlop && ((dy > 0 && canPullDown()) || (dy < 0 && canPullUp()))) {
                    mDragging = true;
                    mLastY = ev.getY();
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child consumed the down event.
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Finger movement down gives a positive dy, which lowers scrollY toward the
                // header. For example, scrollY -50 with a 30 px move down gives dy 15 and scrollY
                // -65.
                float dy = (ev.getY() - mLastY) / FRICTION;
                mLastY = ev.getY();
                int scrollY = (int) (getScrollY() - dy);
                // A negative scroll reveals the header; it is clamped so the layout never scrolls
                // past the header's height, and the distance is reported as a positive number.
                if (mHeader != null && scrollY < 0) {
                    scrollY = Math.max(scrollY, -mHeader.getHeight());
                    scrollTo(0, scrollY);
                    pulled(mHeader, -scrollY);
                } else if (mFooter != null && scrollY > 0 && (getScrollY() > 0 || canPullUp())) {
                    scrollY = Math.min(scrollY, mFooter.getHeight());
                    scrollTo(0, scrollY);
                    pulled(mFooter, scrollY);
                } else {
                    // Any other case snaps back to 0, for example dragging an open header back
                    // past zero when no footer may open.
                    scrollTo(0, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the flag hands the next gesture to the content, unless ACTION_DOWN
                // finds the layout still scrolled.
                mDragging = false;
                release();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * Called on every move. List size is checked first, so a distance past both thresholds gets
     * ARRIVED_LIST_HEIGHT. For example, with content size 100 and list size 300, a distance of 150
     * gives RELEASE_TO_REFRESH.
     */
    private void pulled(ExtendLayout extend, int distance) {
        extend.onPull(distance);
        if (distance >= extend.getListSize()) {
            extend.setState(ExtendLayout.State.ARRIVED_LIST_HEIGHT);
        } else if (distance >= extend.getContentSize()) {
            extend.setState(ExtendLayout.State.RELEASE_TO_REFRESH);
        } else {
            extend.setState(ExtendLayout.State.PULL_TO_REFRESH);
        }
    }

    /**
     * The sign of the scroll picks the extend; at 0 there is nothing to settle. With content size
     * 100 and list size 300: a pull of 320 rests at 300 and keeps the state pulled set last, 150
     * rests at 100 with REFRESHING, and 60 closes to 0.
     */
    private void release() {
        int scrollY = getScrollY();
        ExtendLayout extend = scrollY < 0 ? mHeader : scrollY > 0 ? mFooter : null;
        if (extend == null) return;
        int distance = Math.abs(scrollY);
        int target;
        if (distance >= extend.getListSize()) {
            target = extend.getListSize();
        } else if (distance >= extend.getContentSize()) {
            target = extend.getContentSize();
            extend.setState(ExtendLayout.State.REFRESHING);
        } else {
            target = 0;
        }
        smoothScrollTo(scrollY < 0 ? -target : target);
        // RESET is set when the closing animation starts, not when it ends.
        if (target == 0) extend.setState(ExtendLayout.State.RESET);
    }

    private void smoothScrollTo(int y) {
        // Animates over 250 ms from the current offset, so a second release simply restarts from
        // wherever the layout is.
        mScroller.startScroll(0, getScrollY(), 0, y - getScrollY(), 250);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame moves to its current value and asks for another
        // frame; the last frame lands on the target.
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public ExtendLayout getHeaderExtendLayout() {
        return mHeader;
    }

    @Override
    public ExtendLayout getFooterExtendLayout() {
        return mFooter;
    }

    /**
     * Read only by canPullDown and canPullUp, so turning it off does not close an extend that is
     * already open.
     */
    @Override
    public void setPullRefreshEnabled(boolean enabled) {
        mPullRefreshEnabled = enabled;
    }

    /**
     * Read only by canPullUp, including the footer branch of onTouchEvent.
     */
    @Override
    public void setPullLoadEnabled(boolean enabled) {
        mPullLoadEnabled = enabled;
    }

    @Override
    public boolean isPullRefreshEnabled() {
        return mPullRefreshEnabled;
    }

    @Override
    public boolean isPullLoadEnabled() {
        return mPullLoadEnabled;
    }
}
