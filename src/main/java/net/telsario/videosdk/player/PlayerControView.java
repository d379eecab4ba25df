/*
 * Hosts an overlay tip that offers to switch the player's decode engine, and connects the tip's
 * switch button to the VideoPlayer it was given. showSwitchEngineTip does nothing unless the
 * IJKPLAYER plugin is enabled. Otherwise it builds the SwitchEngineTipView on the first call only,
 * and on every call it moves the tip into place, shows it and schedules it to hide itself.
 */
package net.telsario.videosdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.zendarel.sharkbrowser.pluginmanagement.PluginEnum;
import com.zendarel.sharkbrowser.pluginmanagement.PluginHelp;

public class PlayerControView extends FrameLayout {

    /**
     * Only the (Context, VideoPlayer) constructor sets this. The XML constructor leaves it null.
     * The tip's switch button calls switchDecodeEngine on it.
     */
    private VideoPlayer sVideoPlayer;

    public PlayerControView(Context context, VideoPlayer sVideoPlayer) {
        super(context);
        this.sVideoPlayer = sVideoPlayer;
        initView(context);
    }

    public PlayerControView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context mContext) {
    }

    private SwitchEngineTipView switchEngineTipView;

    private Runnable hideTipRunnable;

    public void showSwitchEngineTip() {
        if (!PluginHelp.INSTANCE.pluginIsEnable(PluginEnum.IJKPLAYER.getModel())) {
            return;
        }

        // The tip is created on the first call and reused afterwards, so the child view and its
        // click listener are added only once.
        if (switchEngineTipView == null) {
            switchEngineTipView = new SwitchEngineTipView(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            addView(switchEngineTipView, lp);

            switchEngineTipView.setOnClickSwitchListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchEngineTipView.hide();
                    sVideoPlayer.switchDecodeEngine();
                }
            });
        }
        LayoutParams lp = (LayoutParams) switchEngineTipView.getLayoutParams();
        // Raises the tip by 20% of this view's current height. For example, a height of 1000 px
        // gives a 200 px bottom margin. Before layout, getHeight() returns 0, so the margin is 0.
        lp.bottomMargin = (int) (getHeight() * 0.2);
        switchEngineTipView.setLayoutParams(lp);
        switchEngineTipView.show();
        // Auto-hides after 5000 ms unless already hidden. Each call replaces the previous call's
        // pending timer, so the tip always stays for the full 5 s after the latest show.
        switchEngineTipView.removeCallbacks(hideTipRunnable);
        hideTipRunnable = new Runnable() {
            @Override
            public void run() {
                if (switchEngineTipView.getVisibility() == VISIBLE) {
                    switchEngineTipView.hide();
                }

            }
        };
        switchEngineTipView.postDelayed(hideTipRunnable, 5000);
    }
}
