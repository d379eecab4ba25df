/*
 * A ViewPager whose paging can be switched off and which, when dragged outward at its first or
 * last page, scrolls its own content by half the finger's movement instead of paging.
 * onInterceptTouchEvent records the down position and onTouchEvent hands each event to
 * handleSpringBackEvent first, falling back to the ViewPager's own handling only when that returns
 * false. The fields preX, maxOffset, mActivePointerId, isCheck and isEnableBounce carry gesture
 * state from the down event through the moves to the up or cancel event, which clears the
 * direction check.
 */
package com.zendarel.sharkbrowser.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

public class ZoomViewPager extends ViewPager {
    /**
     * Fraction of each finger movement applied as content scroll during overscroll; a 40 px drag
     * scrolls the content 20 px.
     */
    private static final float RATIO = 0.5f;
    private float preX = 0f;
    /**
     * Cap on the absolute scrollX beyond which further outward drags are ignored; recomputed on
     * every down event.
     */
    private int maxOffset;
    private boolean isScrollable = true;
    private boolean isEnableSpringBack = true;
    private boolean isEnableBounce = false;
    private int mActivePointerId;
    private int screenWidth;
    /**
     * Set on the first move at an end page so the bounce direction is decided only once per
     * gesture; cleared on up or cancel.
     */
    private boolean isCheck = false;
    public ZoomViewPager(Context context) {
        super(context);
        init(context);
    }

    /**
     * If the tracked id is missing from the event, findPointerIndex yields -1 and getX throws, so
     * the X of the first pointer is used instead.
     */
    private float getActiveX(MotionEvent event) {
        try {
            return event.getX(event.findPointerIndex(mActivePointerId));
        } catch (Exception e) {
            return event.getX();
        }
    }

    private void handleActionDown(MotionEvent event) {
        mActivePointerId = event.getPointerId(0);
        float x = event.getX(event.findPointerIndex(mActivePointerId));
        preX = x;
        // With a 1080 px wide screen and scrollX 2160 (third page), maxOffset becomes 540 + 2160 =
        // 2700.
        maxOffset = screenWidth / 2 + getScrollX();
    }

    private void handleActionUp() {
        boolean needPopAnima = isCheck;
        isCheck = false;
        isEnableBounce = false;
    }

    public ZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setScrollable(boolean scrollable) {
        isScrollable = scrollable;
    }

    /**
     * 手动处理viewpager到底后的滑动事件
     *
     * @param ev motion event
     * @return whether the event was consumed by the spring-back handling
     */
    public boolean handleSpringBackEvent(MotionEvent ev) {
        if (!isEnableSpringBack) {
            return false;
        }
        if (getAdapter() == null) {
            return false;
        }
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                handleActionDown(ev);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                handleActionUp();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float currentX = getActiveX(ev);
                float dx = currentX - preX;
                preX = currentX;
                // At the first page only a rightward first move (dx > 0) enables bounce; after
                // that every move is consumed and scrolls opposite to dx, and outward drags stop
                // once the absolute scrollX exceeds maxOffset while inward drags still apply.
                if (getCurrentItem() == 0 && getAdapter().getCount() > 1) {
                    if (!isCheck) {
                        isCheck = true;
                        if (dx > 0) {
                            isEnableBounce = true;
                        }
                    }
                    if (isEnableBounce) {
                        if (Math.abs(getScrollX()) <= maxOffset || dx < 0) {
                            scrollBy((int) (-dx * RATIO), 0);
                            invalidate();
                        }
                        return true;
                    }
                }

                // Mirror of the first-page case: a leftward first move enables bounce. With one
                // page neither branch applies.
                if (getCurrentItem() == getAdapter().getCount() - 1 && getAdapter().getCount() > 1) {
                    if (!isCheck) {
                        isCheck = true;
                        if (dx < 0) {
                            isEnableBounce = true;
                        }
                    }
                    if (isEnableBounce) {
                        if (Math.abs(getScrollX()) <= maxOffset || dx > 0) {
                            scrollBy((int) (-dx * RATIO), 0);
                            invalidate();
                        }
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);
                if (mActivePointerId == pointerId) {
                    // Switches to the other of the first two pointers and resets preX so the next
                    // move produces no jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                    preX = ev.getX(newPointerIndex);
                }
                break;
            }
        }
        return false;
    }

    private void init(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getMetrics(dm);
        // Width of the default display in pixels, used to derive maxOffset.
        screenWidth = dm.widthPixels;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isScrollable) {
            return false;
        }
        // The down event is recorded here because a child that consumes it keeps it from reaching
        // onTouchEvent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            handleActionDown(ev);
        }
        // Exceptions from the ViewPager's interception are swallowed and treated as not
        // intercepting.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception ignore) {
            return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isScrollable) {
            return false;
        }
        // Overscroll handling runs first so consumed moves never reach the ViewPager's paging.
        if (handleSpringBackEvent(ev)) {
            return true;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isScrollable() {
        return isScrollable;
    }

    /**
     * When disabled, handleSpringBackEvent returns false at once and every touch goes to the
     * ViewPager.
     */
    public void setEnableSpringBack(boolean enableSpringBack) {
        isEnableSpringBack = enableSpringBack;
    }

}
