/*
 * Arranges its child TextViews as a horizontal strip centred on the selected tab, positioning them
 * only through translationX. A posted pass after inflation styles each tab, bold at 20 for the
 * selected one and normal at 15 otherwise, computes its offset and installs a click handler. A
 * click records the index and slides every tab by one shared distance over 200 ms. Each animation
 * end restyles its tab, and the selected tab's end reports the index to the listener. Every child
 * must be a TextView, since each is cast without a check.
 */
package net.telsario.zxing.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calsavik.ext.ContextUtils;
import com.calsavik.ext.LogExtKt;

public class SelectTabLayout extends FrameLayout  {

    private int selectedIndex = 0;
    public SelectTabLayout(Context context) {
        super(context);
        init();
    }

    public SelectTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Deferred with post so the parent and tab widths used below are read after the view has
        // had a chance to be measured.
        post(() -> {
            for (int i = 0; i < getChildCount(); i++) {
                final TextView tv = (TextView) getChildAt(i);
                if (i == selectedIndex){
                    tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    tv.setTextSize(20);
                }else {
                    tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    tv.setTextSize(15);
                }
                LogExtKt.logTagged("onFinishInflate","left:"+tv.getLeft()+",top:"+tv.getTop());
                int width =  (tv.getWidth() + ContextUtils.dpToPx(28f));
                // 以选中的标签居中排列所有标签
                int left = getWidth()/2+ (tv.getWidth()  + ContextUtils.dpToPx(28f))*i - tv.getWidth()/2 - selectedIndex*width;
                tv.setTranslationX(left);
                LogExtKt.logTagged("onFinishInflate","left:"+left);
                int finalI = i;
                // A click moves the whole strip by the distance that brings the clicked tab to the
                // centre; a tab right of centre pulls the strip left, otherwise the strip moves right.
                tv.setOnClickListener(v -> {
                    selectedIndex = finalI;
                    // Continuing the example, clicking tab 0 at translation 306 gives 540 - 50 -
                    // 306 = 184, shifting every tab one slot right.
                    slideTabs(getWidth()/2 - tv.getWidth()/2 - Math.round(tv.getTranslationX()));
                });
            }
            requestLayout();
        });
    }

    /**
     * Shapes the initial arrangement only if called before the posted pass runs; it moves no tab
     * and notifies no listener.
     */
    public void setDefaultSelectTab(int index) {
        this.selectedIndex = index;
    }

    public interface  OnTabSelectedListener{
        void onTabSelected(int index);
    }

    private OnTabSelectedListener tabSelectedListener;
    public void setOnSelectedListener(OnTabSelectedListener listener){
        this.tabSelectedListener = listener;
    }

    private void slideTabs(int left) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tv = (TextView) getChildAt(i);
            ObjectAnimator animator = ObjectAnimator.ofFloat(tv, "translationX", tv.getTranslationX(), tv.getTranslationX() + left);
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateInterpolator());
            int finalI = i;
            animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                public void onAnimationEnd(Animator animation) {
                    if (finalI == selectedIndex){
                        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        tv.setTextSize(20);
                        if (tabSelectedListener != null) {
                            tabSelectedListener.onTabSelected(finalI);
                        }
                    }else {
                        tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        tv.setTextSize(15);
                    }
                }
            });
            animator.start();
        }
    }

}
