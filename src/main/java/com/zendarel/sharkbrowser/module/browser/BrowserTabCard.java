/*
 * A tab card that shows a page preview and reports its own height as currentHeight instead of the
 * height the parent offers. This lets the card move between its resting card height and the full
 * screen height. setCardHeight picks the resting height from a screenshot height. animateCollapse
 * fades the page header and recomputes currentHeight on every frame, requesting a new layout each
 * time. onFinishInflate must run before the first measure, since onMeasure reads the preview
 * image's width.
 */
package com.zendarel.sharkbrowser.module.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendarel.sharkbrowser.R;
import com.zendarel.sharkbrowser.ext.ContextExtKt;

public class BrowserTabCard extends RelativeLayout {
    private static final String TAG = BrowserTabCard.class.getSimpleName();

    private boolean collapsed = false;
    private View pageHeadView;

    /**
     * Resting height: the dimension resource by default, or a screenshot height chosen by
     * setCardHeight.
     */
    private int cardHeight = 0;

    /**
     * Height that onMeasure reports; it is changed by setCardHeight and by each collapse animation
     * frame.
     */
    int currentHeight = 0;

    private int screenHeight = 0;

    private ImageView previewImage;

    private Context context;

    public BrowserTabCard(Context context) {
        this(context, null);
    }

    public BrowserTabCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrowserTabCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initDimensions();
    }

    private void initDimensions() {
        screenHeight = ContextExtKt.screenHeight(context);
        cardHeight = context.getResources().getDimensionPixelSize(R.dimen.uc_tab_card_height);
        currentHeight = cardHeight;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        previewImage = (ImageView) findViewById(R.id.ivPagePreview);
        pageHeadView = findViewById(R.id.rlPageHead);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(previewImage.getMeasuredWidth(), screenHeight);
        // Width follows the preview image, and height is currentHeight whatever the parent's spec
        // says.
        setMeasuredDimension(previewImage.getMeasuredWidth(), currentHeight);
    }

    public void setCardHeight(int screenshotHeight) {
        // Zero leaves both heights unchanged.
        if (screenshotHeight == 0)
            return;

        // Compared against currentHeight, which may be mid-animation; with currentHeight 1000, a
        // screenshot height of 700 gives 900 < 1000 so the card shrinks to 700, while 850 gives
        // 1050, which resets to the dimension resource.
        if (screenshotHeight + 200 < currentHeight) {
            currentHeight = screenshotHeight;
            this.cardHeight = screenshotHeight;
        } else {
            this.cardHeight = context.getResources().getDimensionPixelSize(R.dimen.uc_tab_card_height);
            currentHeight = cardHeight;
        }
    }

    public void animateCollapse(final boolean shouldCollapse, int duration, final int startDelay, final Runnable endAction) {
        // Collapsing fades the header in from 0 to 1, and expanding fades it out; the same
        // animated value also drives the height.
        float startY = shouldCollapse ? 0 : 1f;
        float endY = shouldCollapse ? 1f : 0;

        // Captured once at start, so a later setCardHeight does not change a running animation.
        final int distance = screenHeight - cardHeight;

        PropertyValuesHolder collapse = PropertyValuesHolder.ofFloat("alpha", startY, endY);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(pageHeadView, collapse);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                // With screenHeight 2000 and cardHeight 600, distance is 1400, so value 0 gives
                // 2000, 0.5 gives 1300 and 1 gives 600.
                currentHeight = (int) (screenHeight - (distance * value));
                requestLayout();
            }
        });

        // endAction may be null; it runs once, on cancel or on end.
        animator.addListener(new AnimatorListenerAdapter() {
            // The framework calls onAnimationEnd after onAnimationCancel, so this flag keeps
            // endAction from running a second time.
            private boolean canceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                canceled = true;
                if (endAction != null)
                    endAction.run();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (endAction != null && !canceled)
                    endAction.run();
            }
        });

        animator.start();
    }

}
