/*
 * Shows an overlay during fast seeking, with a forward or back label, the current speed text and a
 * looping five-frame arrow animation. The view builds its own children lazily on the first
 * start(), because the placement reads the parent's height and needs a RelativeLayout parent.
 * Later calls rebuild the frames only when the direction changes, then replace any running
 * animator with a new one that reveals frames one by one every 800ms. stop() hides the view and
 * discards the animator, and detaching from the window calls stop().
 */
package net.telsario.videosdk.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.telsario.videosdk.R;

/**
 * 前进后退
 */

public class FastForwardOrBackView extends LinearLayout {

    public FastForwardOrBackView(Context context) {
        super(context);
    }

    public FastForwardOrBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastForwardOrBackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private FrameLayout mDynamicFigure;
    private TextView mForwardOrBackText, mForwardOrBackSpeed;
    private ValueAnimator mProgressAnimator;
    /**
     * Starts as forward, but the first start() overwrites it through resetViews.
     */
    private boolean mCurIsForard = true;
    private boolean mIsInit = false;
    /**
     * Shown until setCurSpeed changes it; a new value appears only on the next start().
     */
    private String mCurSpeed = "2.0X";
    private int[] mFrowardDrawableResIds = new int[]{
            R.drawable.video_ahead1,
            R.drawable.video_ahead2,
            R.drawable.video_ahead3,
            R.drawable.video_ahead4,
            R.drawable.video_ahead5,
    };

    private int[] mBackDrawableResIds = new int[]{
            R.drawable.video_back1,
            R.drawable.video_back2,
            R.drawable.video_back3,
            R.drawable.video_back4,
            R.drawable.video_back5,
    };

    /**
     * The parent must be a ViewGroup and this view must use RelativeLayout params, since initView
     * and resetTopMargin cast to both.
     */
    public void start(boolean isForard) {
        if (!mIsInit) {
            initView();
            resetViews(isForard);
            mIsInit = true;
        }
        // Recomputed on every show, since the parent's height may differ from when the view was
        // first set up.
        resetTopMargin();
        setVisibility(VISIBLE);
        // Frames and label are rebuilt only on a direction change, so repeated starts in one
        // direction reuse the existing image views.
        if (isForard != mCurIsForard) {
            resetViews(isForard);
        }
        mForwardOrBackSpeed.setText(mCurSpeed);
        // The old animator is cancelled and its listeners removed first, so two update listeners
        // never toggle the same frames at once.
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
            mProgressAnimator.removeAllUpdateListeners();
        }
        // Runs 0 to 5, but only values 0 to 4 show a frame, since there are five children indexed
        // 0 to 4.
        mProgressAnimator = ValueAnimator.ofInt(0, 5);
        setDynamicFigureAnimaation();
    }

    private void initView() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Places the view a third of the way down the parent; a 600px parent gives a 200px top
        // margin, and an unlaid-out parent gives 0.
        layoutParams.topMargin = ((ViewGroup) getParent()).getHeight() / 3;
        setLayoutParams(layoutParams);
        setOrientation(HORIZONTAL);
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_btn_radio_999_translucent));
        setPadding(dp2px(6), dp2px(6), dp2px(6), dp2px(6));
        setVisibility(GONE);
        // The layout's children are inflated into this view itself, so the findViewById calls
        // below search its own subtree.
        inflate(getContext(), R.layout.view_fast_forward_or_back, this);
        mDynamicFigure = (FrameLayout) findViewById(R.id.dynamic_figure);
        mForwardOrBackText = (TextView) findViewById(R.id.forward_or_back_tv);
        mForwardOrBackSpeed = (TextView) findViewById(R.id.forward_or_back_speed);
    }

    /**
     * 重置
     *
     * @param isForard
     */
    private void resetViews(boolean isForard) {
        if (isForard) {
            setDynamicFigure(mFrowardDrawableResIds);
            mForwardOrBackText.setText("前进中");
            mCurIsForard = true;
        } else {
            setDynamicFigure(mBackDrawableResIds);
            mForwardOrBackText.setText("后退中");
            mCurIsForard = false;
        }
    }

    /**
     * 设置图片
     *
     * @param drawableId
     */
    private void setDynamicFigure(int[] drawableId) {
        // Clearing first makes a direction change replace the frames instead of appending five
        // more; child i then holds drawable i.
        mDynamicFigure.removeAllViews();
        for (int id : drawableId) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), id));
            imageView.setVisibility(GONE);
            imageView.setAdjustViewBounds(true);
            // Fixed 11dp height, with adjustViewBounds letting the width follow each image's
            // aspect ratio.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp2px(11));
            layoutParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(layoutParams);
            mDynamicFigure.addView(imageView);
        }
    }

    /**
     * 资源图片动画
     */
    private void setDynamicFigureAnimaation() {
        mProgressAnimator.setDuration(800);
        mProgressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mProgressAnimator.setInterpolator(new LinearInterpolator());
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                Log.e("sdkjowejitjwioej23", "value:::" + value);
                // Every cycle starts by hiding all frames, so the progression restarts from the first frame.
                if (value == 0) {//如果为0，则隐藏所有图片
                    for (int i = 0; i < mDynamicFigure.getChildCount(); i++) {
                        mDynamicFigure.getChildAt(i).setVisibility(GONE);
                    }
                }
                // Earlier frames are not hidden as later ones appear, so frames build up: at value
                // 3, frames 0 through 3 are all visible.
                if (value >= 0 && value < 5) {
                    mDynamicFigure.getChildAt(value).setVisibility(VISIBLE);
                }
            }
        });
        mProgressAnimator.start();
    }


    /**
     * Rounds to the nearest pixel: 3dp at density 1.5 is 4.5, and adding 0.5 gives 5.
     */
    public int dp2px(float dipValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public boolean isFastBackIng() {
        // Direction is read back from the label text; before the first start() the text view is
        // null, so this returns false.
        return getVisibility() == VISIBLE && mForwardOrBackText != null && "后退中".contentEquals(mForwardOrBackText.getText());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the repeating animator before detaching, so it does not keep updating a view that
        // is off screen.
        stop();
        super.onDetachedFromWindow();
    }

    public void resetTopMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin = ((ViewGroup) getParent()).getHeight() / 3;
    }

    public void setCurSpeed(float speed) {
        // Formats the float as written, so 1.5f becomes "1.5X" and 2f becomes "2.0X".
        mCurSpeed = String.format("%sX", speed);
    }

    /**
     * Works when nothing has started, since the animator may be null; nulling it makes the next
     * start() build a new one.
     */
    public void stop() {
        setVisibility(GONE);
        if (mProgressAnimator != null) {
            if (mProgressAnimator.isRunning()) {
                mProgressAnimator.cancel();
            }
            mProgressAnimator.removeAllUpdateListeners();
            mProgressAnimator = null;
        }
    }
}
