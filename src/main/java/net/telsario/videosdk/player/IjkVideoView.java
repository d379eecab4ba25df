package net.telsario.videosdk.player;

import android.content.Context;

/**
 * Second decode engine, chosen when the IJK decoder plugin is on. The IJK decoder is not served by
 * any registry, so it plays through the same MediaPlayer view; only its engine index differs.
 */
public class IjkVideoView extends ExoVideoView {
    public static int index = 2;

    public IjkVideoView(Context context) {
        super(context);
    }
}
