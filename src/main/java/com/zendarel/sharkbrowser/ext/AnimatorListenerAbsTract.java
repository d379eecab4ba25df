package com.zendarel.sharkbrowser.ext;

import android.animation.Animator;

/**
 * Empty {@link Animator.AnimatorListener}, so a listener overrides only the callbacks it needs.
 * Written in Java so Kotlin subclasses may declare the Animator parameter nullable or not.
 */
public abstract class AnimatorListenerAbsTract implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
