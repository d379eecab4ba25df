/*
 * Header shown when the list is pulled down. Its icon and label switch from a small eye with a
 * pull-down hint to a big eye with an enter prompt once the pull passes one content height. Sizes
 * are fixed in pixels from dp values when the object is built. The arrivedListHeight flag is set
 * and cleared by the parent's callbacks, and it freezes the icon while the list is fully shown.
 */
package com.zendarel.sharkbrowser.widget.pullextend;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.sharkbrowser.R;

public class ExtendHeader extends ExtendLayout {
    /**
     * Converted using the system density at construction; density 2 gives 120 px here and 240 px
     * for listHeight.
     */
    float containerHeight = dip2px(60);
    float listHeight = dip2px(120);

    private Context context;
    private ImageView privacyMode;
    private TextView privacyText;

    public ExtendHeader(Context context) {
        super(context);
        this.context = context;
    }

    public ExtendHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void bindView(View contentView) {
        // onPull uses these views directly, so this binding has to run before any pull is
        // reported.
        privacyMode = findViewById(R.id.privacyMode);
        privacyText = findViewById(R.id.privacyText);
    }

    @Override
    protected View createLoadingView(Context context, AttributeSet attrs) {
        return LayoutInflater.from(context).inflate(R.layout.extend_header, null);
    }

    @Override
    protected void onPullToRefresh() {

    }

    @Override
    protected void onReleaseToRefresh() {

    }

    @Override
    protected void onRefreshing() {

    }

    boolean arrivedListHeight = false;

    @Override
    protected void onArrivedListHeight() {
        arrivedListHeight = true;
    }

    @Override
    protected void onReset() {
        arrivedListHeight = false;
    }

    @Override
    public int getListSize() {
        return (int) listHeight;
    }

    @Override
    public int getContentSize() {
        return (int) containerHeight;
    }

    /**
     * 根据拉动距离做效果的时候可以用到
     *
     * @param distance 拉动的距离
     */
    @Override
    public void onPull(int distance) {
        if (!arrivedListHeight) {
            // Compares the pull against one content height: at 120 px, a 100 px pull keeps the
            // hint, while 130 px shows the enter prompt.
            if (Math.abs(distance) / containerHeight <= 1) {
                privacyMode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_secert_eye));
                privacyText.setText(context.getString(R.string.enter_privacy_pull_down));
            } else {
                privacyMode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_secert_bigeye));
                privacyText.setText(context.getString(R.string.enter_privacy));
            }
        }
    }

    public static int dip2px(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, so 60 dp at density 2.75 gives
        // 165.
        return (int) (dpValue * scale + 0.5f);
    }

}
