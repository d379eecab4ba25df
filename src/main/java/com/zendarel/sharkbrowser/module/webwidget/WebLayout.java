/*
 * Stacks a toolbar above a web-view container and scrolls itself vertically between 0 and the
 * toolbar's height, so the toolbar can slide out of view. onFinishInflate finds both children by
 * id and must run before onMeasure, which sizes the container from the parent's height minus a
 * reserved height. onSizeChanged then records the toolbar height as maxScroll, which scrollTo
 * clamps to. onInterceptTouchEvent reports each vertical finger step to a listener without taking
 * the gesture from the children.
 */
package com.zendarel.sharkbrowser.module.webwidget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import androidx.core.view.MotionEventCompat;

import com.zendarel.sharkbrowser.R;
import com.zendarel.sharkbrowser.ext.ContextExtKt;

/**
 * 网页布局 处理滑动事件与工具条的显示
 */
public class WebLayout extends LinearLayout {
    private int touchStartY = 0;
    private int lastDeltaY = 0;
    private OverScroller mScroller;
    private int maxScroll;
    private View toolBar, contentView;

    private static final String TAG = WebLayout.class.getSimpleName();

    public static int dp2px(float dpValue) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 2.75 is 27.5,
        // which becomes 28.
        return (int) (0.5F + dpValue * Resources.getSystem().getDisplayMetrics().density);
    }

    public WebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.VERTICAL);
        this.mScroller = new OverScroller(context);
    }

    public void computeScroll() {
        // While the OverScroller animation runs, each frame scrolls to its current Y through the
        // clamping scrollTo and invalidates so that the next frame calls this again.
        if (this.mScroller.computeScrollOffset()) {
            this.scrollTo(0, this.mScroller.getCurrY());
            this.invalidate();
        }

    }

    protected void onFinishInflate() {

        super.onFinishInflate();
        this.toolBar = this.findViewById(R.id.toolBar);
        this.contentView = this.findViewById(R.id.webviewContainer);
    }

    public interface OnScrollListener {
        void onScroll(float delta, Boolean isEnd);
    }

    private OnScrollListener scrollListener;

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }


    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int actionMasked = MotionEventCompat.getActionMasked(ev);
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture resets lastDeltaY, so the first move only records a baseline and
                // reports nothing.
                this.touchStartY = (int) ev.getY();
                this.lastDeltaY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.lastDeltaY != 0) {
                    // The delta is the previous Y minus the current Y, positive when the finger
                    // moves up. Down at 500 and moves to 480 then 470 report 500 - 470 - 20 = 10.
                    // The flag is true when the layout sits at either scroll limit.
                    this.scrollListener.onScroll(this.touchStartY - ev.getY() - (float) this.lastDeltaY, this.getScrollY() == this.maxScroll || this.getScrollY() == 0);
                }

                this.lastDeltaY = (int) ((float) this.touchStartY - ev.getY());
                if (this.getScrollY() <= this.maxScroll) {
                    this.getScrollY();
                }
                break;
            default:
                break;
        }
        // Returns ViewGroup's own decision, so watching moves here does not steal them from the
        // web view.
        return super.onInterceptTouchEvent(ev);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The first child is re-measured with an unspecified height, so it takes its
        // natural height.
        this.getChildAt(0).measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.contentView.getLayoutParams().height = ((View) this.getParent()).getHeight() - ContextExtKt.getReservedHeight(getContext());
        Log.d(TAG, "ll_dynamic_web: getMeasuredHeighty:" + ((View) this.getParent()).getHeight() );
        // Height is toolbar plus container, e.g. 150 + 1700 = 1850, so scrolling by the toolbar
        // height leaves only the container in view.
        this.setMeasuredDimension(this.getMeasuredWidth(), toolBar.getMeasuredHeight() + contentView.getMeasuredHeight());
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.maxScroll = this.toolBar.getMeasuredHeight();
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps to [0, maxScroll]. With maxScroll 150, a request of 200 becomes 150 and -30
        // becomes 0, and an unchanged Y skips super.scrollTo.
        if (y < 0) {
            y = 0;
        }

        if (y > this.maxScroll) {
            y = this.maxScroll;
        }

        if (y != this.getScrollY()) {
            super.scrollTo(x, y);
        }
    }
}
