package net.telsario.videosdk.player;

import android.content.Context;
import android.media.MediaPlayer;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Second decode engine, chosen when the IJK decoder plugin is on. It plays through the plugin's
 * player (a stand-in on Android's MediaPlayer, see stubs/) in the same view; its engine index differs.
 */
public class IjkVideoView extends ExoVideoView {
    public static int index = 2;

    public IjkVideoView(Context context) {
        super(context);
    }

    @Override
    protected MediaPlayer createPlayer() {
        return new IjkMediaPlayer();
    }
}
