/*
 * RecyclerView that can jump nearly a screen at a time, auto-scroll by reposting a fixed-step
 * runnable on a delay, and report each scroll change to one listener with its height and vertical
 * offset. setScrollSpeed sets the step and delay that the startAutoScroll loop reads on every
 * step, and stopAutoScroll ends that loop.
 */
package com.zendarel.sharkbrowser.module.novelreader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Scroller;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 监听滚动的RecyclerView
 */
public class NovelRecyclerview extends RecyclerView {

    private NovelScrollListener scrollListener;
    private int lastScrollPosition;
    private Scroller scroller;
    private int pendingScrollY;

    /**
     * The initial step is taken straight from NovelHelp's auto mode speed, not through the
     * setScrollSpeed mapping, with a 15 ms delay.
     */
    private int scrollStep = NovelHelp.INSTANCE.getAutoModeSpeed();
    private int scrollDelay = 15;

    public NovelRecyclerview(Context context) {
        super(context);
        scroller = new Scroller(context);
    }

    public boolean smoothScrollToEdge(boolean down){
        // At the bottom when visible extent plus offset reaches the total range, e.g. extent 1000
        // plus offset 4000 against range 5000.
        boolean atBottom = computeVerticalScrollExtent() + computeVerticalScrollOffset() >= computeVerticalScrollRange();
        if (atBottom && down) {
            // Reached only at the bottom while going down, so this returns true and nothing is
            // scrolled.
            return computeVerticalScrollExtent() + computeVerticalScrollOffset() >= computeVerticalScrollRange();
        }
        // Runs after pending layout; moving 80 px less than the height keeps a strip of the
        // previous screen in view.
        post(() -> {
            if (down){
                smoothScrollBy(0, getHeight() - 80);
            } else {
                smoothScrollBy(0, -getHeight() + 80);
            }
        });
        // False means a scroll was posted; scrolling up always lands here, even at the top.
        return false;
    }

    // One step of auto scroll; stopAutoScroll removes every pending post of it.
    private final Runnable autoScrollStep = () -> {
        scrollBy(0, scrollStep);
        // Reposting itself loops scrollStep pixels every scrollDelay ms; calling startAutoScroll
        // again while running adds a second chain.
        startAutoScroll();
    };

    public void startAutoScroll(){
        postDelayed(autoScrollStep, scrollDelay);
    }

    public void stopAutoScroll(){
        removeCallbacks(autoScrollStep);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // The l and t arguments are not used; the offset comes from
            // computeVerticalScrollOffset.
            scrollListener.onScrolling(getMeasuredHeight(), computeVerticalScrollOffset());
        }
    }

    public void setOnScrollChangeListener(NovelScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setScrollSpeed(int scrollSpeed) {
        // Speeds below 2 keep a 1 px step and stretch the delay: 0 gives 30 ms, 1 gives 20 ms.
        // From 2 up the delay is 15 ms and the step is speed minus 1, e.g. 5 gives 4 px.
        if (scrollSpeed < 2) {
            scrollStep = 1;
            scrollDelay = 30 - (scrollSpeed * 10);
        } else {
            scrollStep = scrollSpeed - 1;
            scrollDelay = 15;
        }
    }

    public interface NovelScrollListener {

        /**
         * 滚动回调
         *
         * @param viewHeight RecyclerView 的测量高度
         * @param scrollY    列表当前的纵向滚动偏移（computeVerticalScrollOffset）
         */
        void onScrolling(int viewHeight, int scrollY);

    }

    public NovelRecyclerview(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public NovelRecyclerview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
    }


}
