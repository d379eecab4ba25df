/*
 * Vertical fast-scroll thumb for a RecyclerView laid out by a LinearLayoutManager. Scrolling the
 * list fades the thumb in and places it in proportion to the first visible item, and once
 * scrolling goes idle a 2 s timer fades it out. Dragging the thumb moves its top margin, clamps it
 * to the bar, and scrolls the list to the matching item. A global layout listener rescales the
 * margin when the bar's height changes, and nothing follows the list until setRecyclerView is
 * called.
 */
package com.zendarel.sharkbrowser.module.novelreader;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendarel.sharkbrowser.R;

public class RecyclerViewBar extends LinearLayout {
    private ImageView thumb;
    private Animator showAnimator;
    private Animator hideAnimator;
    private RecyclerView recyclerView;
    /**
     * Default thumb height, replaced by the first styled attribute in initViews.
     */
    private int thumbSize = dpToPx(36);
    private int thumbOffset = dpToPx(18);
    /**
     * Any negative value means no drag is in progress.
     */
    private float touchStartY = -10000;
    /**
     * 设置一次以后,自动渐变消失需要的毫秒数值
     */
    public static long fadeDuration = 800;

    /**
     * Fires fadeOut once, 2 s after each start.
     */
    private HideTimer hideTimer = new HideTimer();

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        if (this.recyclerView != null) {
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Both dragging and settling count as scrolling and reveal the thumb.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        fadeIn();
                    } else {
                        // 滚动停止后,启动渐变消失 timer
                        hideTimer.cancel();
                        hideTimer.start();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // The cast requires a LinearLayoutManager; any other manager throws
                    // ClassCastException here.
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    updateThumbPosition(firstItemPosition);
                }
            });
        }
    }

    public RecyclerViewBar(Context context) {
        this(context, null);
    }

    public RecyclerViewBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void fadeOut() {
        // Does nothing when the thumb is already invisible.
        if (thumb.getAlpha() > 0) {
            if (showAnimator != null && showAnimator.isRunning()) {
                showAnimator.cancel();
            }
            if (hideAnimator == null) {
                // Built only once, from the alpha of the first call, and reused by later calls.
                hideAnimator = ObjectAnimator.ofFloat(thumb, "alpha", thumb.getAlpha(), 0);
                // The duration scales with the remaining alpha, e.g. alpha 0.5 fades in 400 ms.
                hideAnimator.setDuration((long) (fadeDuration * thumb.getAlpha()));
            }
            if (!hideAnimator.isRunning()) {
                hideAnimator.start();
            }
        }
    }

    private void setupTouchListener() {
        thumb.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Consuming DOWN is what lets this listener receive the MOVE and UP events
                        // that follow.
                        touchStartY = event.getY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // 抬起或取消后，touchStartY 会被重置为 -10000
                        if (touchStartY >= 0) {
                            // getY is relative to the thumb, which moves with the drag, so the
                            // difference from the fixed start acts as the step since the last
                            // layout.
                            float dy = event.getY() - touchStartY;
                            moveThumb(dy);
                            fadeIn();
                        } else {
                            // 没有收到ACTION_DOWN时，以当前位置作为起点
                            touchStartY = event.getY();
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (touchStartY >= 0) {
                            // 启动拖动事件之后,才触发hider
                            touchStartY = -10000;
                            hideTimer.cancel();
                            hideTimer.start();
                            return true;
                        }
                        break;
                    default:
                        // CANCEL and other actions end a drag without starting the hide timer.
                        if (touchStartY >= 0) {
                            touchStartY = -10000;
                            return true;
                        }
                        break;
                }
                // Unhandled events return false, so they go on to other handlers.
                return false;
            }
        });
    }

    /**
     * 让滑块渐变显示
     */
    private void fadeIn() {
        // Does nothing when the thumb is already fully visible; a running fade-out is cancelled
        // first.
        if (thumb.getAlpha() < 1) {
            if (hideAnimator != null && hideAnimator.isRunning()) {
                hideAnimator.cancel();
            }
            // Rebuilt from the current alpha whenever it is not running. Starting from alpha 0 it
            // runs the full 800 ms.
            if (showAnimator == null || !showAnimator.isRunning()) {
                showAnimator = ObjectAnimator.ofFloat(thumb, "alpha", thumb.getAlpha(), 1);
                // E.g. from alpha 0.25 the fade-in runs 600 ms.
                showAnimator.setDuration((long) (fadeDuration * (1 - thumb.getAlpha())));
            }
            if (!showAnimator.isRunning()) {
                showAnimator.start();
            }
        }
    }

    public RecyclerViewBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    /**
     * 移动滑块
     *
     * @param dy 滑块移动时 y 方向的移动距离
     */
    private void moveThumb(float dy) {
        LinearLayout.LayoutParams params = (LayoutParams) thumb.getLayoutParams();
        float move = params.topMargin + dy;
        // Clamps the top margin to 0 through height minus thumbSize, so the thumb stays inside the
        // bar.
        if (move < 0) {
            move = 0;
        } else if (move > getHeight() - thumbSize) {
            move = getHeight() - thumbSize;
        }
        if (recyclerView != null) {
            int itemCount = recyclerView.getAdapter().getItemCount();
            // Maps the margin linearly onto items 0 through count minus 1, e.g. usable 1000 px,
            // margin 500 and 101 items give item 50.
            int position = Math.round(move / (getHeight() - thumbSize) * (itemCount - 1));
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Offset 0 puts the chosen item at the top of the list.
            linearLayoutManager.scrollToPositionWithOffset(position, 0);
        }
        params.topMargin = Math.round(move);
        thumb.setLayoutParams(params);
    }

    /**
     * dp 转 px
     */
    private static int dpToPx(float dp) {
        // Uses the system display density, not the view's context; adding 0.5 rounds, e.g. 36 dp
        // at density 3 gives 108 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    private void initViews(AttributeSet attrs) {
        this.setOrientation(LinearLayout.VERTICAL);

        // Reads attributes by index: 0 is the thumb height, 1 and 2 are the start and end padding
        // of the thumb image.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RecyclerViewBar);
        thumbSize = typedArray.getDimensionPixelSize(0, thumbSize);
        int paddingStart = typedArray.getDimensionPixelSize(1, 0);
        int paddingEnd = typedArray.getDimensionPixelSize(2, 0);


        thumb = new ImageView(getContext());
        thumb.setPadding(paddingStart, 0, paddingEnd, 0);
        // The thumb starts invisible until the first fadeIn.
        thumb.setAlpha(0f);
        thumb.setClickable(true);
        addView(thumb);
        LayoutParams thumbLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, thumbSize);
        thumb.setLayoutParams(thumbLayoutParams);
        thumb.setImageResource(R.drawable.icon_catelog_slide2x);
        thumb.setScaleType(ImageView.ScaleType.FIT_XY);
        setupTouchListener();
        // Needed so the thumb keeps its relative place when the bar's height changes.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public RecyclerViewBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(attrs);
    }

    public void updateThumbPosition(int position) {
        // Positions at or past the item count are ignored.
        if (recyclerView != null && position < recyclerView.getAdapter().getItemCount()) {
            // Unlike moveThumb, this divides by the full item count, e.g. item 25 of 100 with 1000
            // px usable gives margin 250.
            float percent = position * 1.0F / recyclerView.getAdapter().getItemCount();
            int thumbUsableHeight = getHeight() - thumbSize;
            int topMargin = Math.round(thumbUsableHeight * percent);
            LayoutParams layoutParams = (LayoutParams) thumb.getLayoutParams();
            layoutParams.topMargin = topMargin;
            thumb.setLayoutParams(layoutParams);
        }
    }

    /**
     * 0 means the bar has not yet been laid out with a real height.
     */
    private int lastHeight = 0;
    /**
     * 监听高度变化回调接口
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (getHeight() > 0) {
                // The first real height is only recorded, because there is no earlier height to
                // scale from.
                if (lastHeight == 0) {
                    lastHeight = getHeight();
                } else if (lastHeight - getHeight() != 0) {
                    // 按新的高度等比例调整滑块位置
                    LayoutParams params = (LayoutParams) thumb.getLayoutParams();
                    // Keeps the same fraction of the usable track, e.g. margin 500 with old height
                    // 1036, new height 536 and thumb 36 becomes 250.
                    params.topMargin = (int) (params.topMargin * 1.0F / (lastHeight - thumbSize) * (getHeight() - thumbSize));

                    thumb.setLayoutParams(params);
                    lastHeight = getHeight();
                }
            }
        }
    };

    /**
     * Inner class so that onFinish can call the bar's fadeOut; onTick does nothing.
     */
    class HideTimer extends CountDownTimer {

        public HideTimer() {
            // The interval equals the total, so the timer serves only as a single 2 s delay.
            this(2000, 2000);
        }

        public HideTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            fadeOut();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

}
