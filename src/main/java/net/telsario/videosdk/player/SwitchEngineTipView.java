/*
 * Rounded, translucent horizontal tip inflated from a layout that has a close button and a switch
 * button. Close hides the tip. Switch only forwards the click to the listener set with
 * setOnClickSwitchListener, so the owner decides what switching does. show and hide change
 * visibility and slide the tip in from the right and out to the right.
 */
package net.telsario.videosdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import net.telsario.videosdk.R;

public class SwitchEngineTipView extends LinearLayout {
    public SwitchEngineTipView(Context context) {
        super(context);
        initView(context);
    }

    public SwitchEngineTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SwitchEngineTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // These default params are replaced when a parent adds the view with its own, as
        // PlayerControView does with FrameLayout params.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        setBackground(ContextCompat.getDrawable(context, R.drawable.bg_btn_left_radio_999_translucent));
        setGravity(Gravity.CENTER_VERTICAL);

        inflate(context, R.layout.view_tip_switch_decode_engine, this);
        // Starts INVISIBLE until show() is called. hide() uses GONE instead, so a hidden tip takes
        // no layout space.
        setVisibility(INVISIBLE);
        findViewById(R.id.swtich_decode_engine_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        findViewById(R.id.swtich_decode_engine).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sListener != null) {
                    sListener.onClick(v);
                }
            }
        });
    }

    /**
     * Null until set. A switch click with no listener does nothing.
     */
    private OnClickListener sListener;

    public void setOnClickSwitchListener(OnClickListener listener) {
        sListener = listener;
    }

    public void show(){
        setVisibility(VISIBLE);
        setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
        getAnimation().start();
    }

    public void hide(){
        setVisibility(GONE);
        setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
        getAnimation().start();
    }
}
