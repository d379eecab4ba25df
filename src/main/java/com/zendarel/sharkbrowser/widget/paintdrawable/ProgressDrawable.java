/*
 * The animator counts from 30 to 3600 over 10 s and repeats. Each update snaps the value down to a
 * multiple of 30 and invalidates. draw rotates the canvas by that angle and paints twelve rounded
 * spokes, so while started the spinner turns in one-spoke jumps.
 */
package com.zendarel.sharkbrowser.widget.paintdrawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.view.animation.LinearInterpolator;

/**
 * A loading spinner: twelve spokes fading round the centre, turning while started.
 */
public class ProgressDrawable extends PaintDrawable implements Animatable {
    private int mRotation = 0;
    private final ValueAnimator mAnimator = ValueAnimator.ofInt(30, 3600);

    public ProgressDrawable() {
        mAnimator.setDuration(10000);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(animation -> {
            // Steps of 30 degrees, one spoke at a time.
            mRotation = 30 * ((int) animation.getAnimatedValue() / 30);
            invalidateSelf();
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        int width = rect.width();
        int height = rect.height();
        float r = Math.max(1f, width / 22f);
        canvas.save();
        canvas.rotate(mRotation, width / 2f, height / 2f);
        for (int i = 0; i < 12; i++) {
            // Alpha rises from 0x44 for the first spoke to 0xFF for the twelfth.
            mPaint.setAlpha((i + 4) * 0x11);
            canvas.rotate(30, width / 2f, height / 2f);
            // Each spoke is 2r wide, with r = width / 22 and at least 1. It runs from r inside the
            // top of a circle of diameter width down to a quarter width above centre. With width
            // 220, r is 10 and the spoke spans height/2 - 100 to height/2 - 55.
            canvas.drawRoundRect(width / 2f - r, height / 2f - width / 2f + r,
                    width / 2f + r, height / 2f - width / 4f, r, r, mPaint);
        }
        canvas.restore();
    }

    @Override
    public void start() {
        if (!mAnimator.isRunning()) {
            mAnimator.start();
        }
    }

    @Override
    public void stop() {
        if (mAnimator.isRunning()) {
            mAnimator.cancel();
        }
    }

    @Override
    public boolean isRunning() {
        return mAnimator.isRunning();
    }
}
