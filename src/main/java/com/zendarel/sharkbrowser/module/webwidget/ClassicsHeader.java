/*
 * Builds a pull-to-refresh header for the refresh layout library as a centered horizontal row: a
 * progress spinner, an arrow, a fixed spacer and a text label. The layout drives it through
 * callbacks. onStateChanged swaps the label and toggles the arrow and spinner, onStartAnimator
 * starts the spinner, and onFinish stops it and shows the result text. Drag progress, colors and
 * horizontal drags are ignored.
 */
package com.zendarel.sharkbrowser.module.webwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.util.SmartUtil;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.zendarel.sharkbrowser.R;
import com.zendarel.sharkbrowser.widget.paintdrawable.ArrowDrawable;
import com.zendarel.sharkbrowser.widget.paintdrawable.PaintDrawable;
import com.zendarel.sharkbrowser.widget.paintdrawable.ProgressDrawable;

public class ClassicsHeader extends LinearLayout implements RefreshHeader {


    private TextView titleText;
    protected PaintDrawable arrowDrawable;
    private ImageView arrowImage;
    private ImageView loadingImage;
    private ProgressDrawable progressDrawable;

    public ClassicsHeader(Context context) {
        super(context);
        this.initViews(context);
    }

    public ClassicsHeader(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public ClassicsHeader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    /**
     * Shared by all three constructors. Children are added in display order, left to right under
     * LinearLayout's default horizontal orientation: a 23dp spinner, a 20dp arrow, an empty 20dp
     * spacer and an 88dp-wide label.
     */
    private void initViews(Context context) {
        setGravity(Gravity.CENTER);

        this.titleText = new TextView(context);
        this.titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_webview_refresh));

        progressDrawable = new ProgressDrawable();
        arrowImage = new ImageView(context);
        loadingImage = new ImageView(context);
        loadingImage.setImageDrawable(progressDrawable);
        arrowDrawable = new ArrowDrawable();
        // Fully opaque grey in ARGB form.
        arrowDrawable.setColor(0xff666666);
        arrowImage.setImageDrawable(arrowDrawable);
        // dp2px scales by screen density, so on a density of 3.0 this image is 69 by 69 pixels.
        this.addView(loadingImage, SmartUtil.dp2px(23), SmartUtil.dp2px(23));
        this.addView(arrowImage, SmartUtil.dp2px(20), SmartUtil.dp2px(20));
        this.addView(new View(context), SmartUtil.dp2px(20), SmartUtil.dp2px(20));
        this.addView(this.titleText, SmartUtil.dp2px(88), LayoutParams.WRAP_CONTENT);

        // Keeps the header at least 60dp tall even though the images are at most 23dp.
        this.setMinimumHeight(SmartUtil.dp2px(60));
    }


    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        progressDrawable.stop();
        if (success) {
            titleText.setText("刷新完成");
        } else {
            titleText.setText("刷新失败");
        }
        // The refresh layout takes the returned value as a delay in milliseconds, during which the
        // success or failure label stays visible.
        return 500;
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        // None and PullDownToRefresh share one branch: it shows the arrow, turns it back to 0
        // degrees and hides the spinner. Refreshing does the reverse. ReleaseToRefresh only flips
        // the arrow and leaves visibility alone. Any other state changes nothing.
        switch (newState) {
            case None:
            case PullDownToRefresh:
                titleText.setText("下拉开始刷新");
                arrowImage.setVisibility(VISIBLE);
                loadingImage.setVisibility(GONE);
                // animate() turns the arrow back smoothly from wherever ReleaseToRefresh left it,
                // e.g. from 180 to 0 when the user drags back up before releasing.
                arrowImage.animate().rotation(0);
                break;
            case Refreshing:
                titleText.setText("正在刷新中...");
                loadingImage.setVisibility(VISIBLE);
                arrowImage.setVisibility(GONE);
                break;
            case ReleaseToRefresh:
                titleText.setText("释放立即刷新");
                arrowImage.animate().rotation(180);
                break;
        }
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
        // Paired with the stop() in onFinish, so the spinner turns only between the start of the
        // refresh animation and the result.
        progressDrawable.start();
    }

    @Override
    public com.scwang.smart.refresh.layout.constant.SpinnerStyle getSpinnerStyle() {
        // Translate style: the header moves down together with the content rather than staying
        // fixed behind it.
        return com.scwang.smart.refresh.layout.constant.SpinnerStyle.Translate;
    }


    @Override
    public void setPrimaryColors(int... colors) {

    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {

    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public boolean isSupportHorizontalDrag() {
        // Horizontal drag is declined, so onHorizontalDrag below has nothing to do.
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    @NonNull
    @Override
    public View getView() {
        // The header is itself the view the refresh layout places.
        return this;
    }
}
