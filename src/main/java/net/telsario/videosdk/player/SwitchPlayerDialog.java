package net.telsario.videosdk.player;

import android.app.Dialog;
import android.content.Context;

import net.telsario.videosdk.R;

/** First-time note that playback has switched to the second decode engine. */
public class SwitchPlayerDialog extends Dialog {
    public SwitchPlayerDialog(Context context) {
        super(context, R.style.commDialog);
        setContentView(R.layout.dialog_switch_player);
        findViewById(R.id.switch_player_ok).setOnClickListener(v -> dismiss());
    }
}
