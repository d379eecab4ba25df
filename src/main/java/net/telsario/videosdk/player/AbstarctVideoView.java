/*
 * Abstract FrameLayout base that fixes the contract every video view here must meet. It covers
 * setting a source (path, URI, URI with headers, or a MultiSource pairing video and audio),
 * registering the MyMediaPlayer callbacks, speed, looping, volume, aspect ratio and size, and
 * lifecycle steps such as release, suspend, resume and stop. It also implements
 * MediaController.MediaPlayerControl, so a standard controller can drive any subclass. Only
 * hideCover and the int seekTo have bodies, and both are empty; everything else is left to
 * subclasses.
 */
package net.telsario.videosdk.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.util.Map;

public abstract class AbstarctVideoView extends FrameLayout implements
        MediaController.MediaPlayerControl {
    public abstract void setVideoPath(String path);

    public abstract void release(boolean cleartargeatstate);

    public abstract void rePlay();

    /**
     * Static, so one value is shared by every instance of every subclass rather than held per
     * view.
     */
    public static int index = 0;

    /**
     * Does nothing by default; subclasses that show a cover image may override it.
     */
    public void hideCover() {

    }

    public AbstarctVideoView(Context context) {
        super(context);
    }

    public AbstarctVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstarctVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbstarctVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void setAspectRatio(int aspectRatio, boolean sideWidth);
    public abstract void setVideoSize(int videoWidth, int videoHeight);

    /**
     * Three error-cause codes, numbered 30001 to 30003; they are public static and not final, so
     * any code can reassign them.
     */
    public static int ERROR_CAUSE_UNABLE_CONNECT = 30001;

    public static int ERROR_CAUSE_UNABLE_RESOURCES = 30002;

    public static int ERROR_CAUSE_UNDECODED = 30003;

    /**
     * 速率设置
     */
    public abstract void setSpeed(float speed);

    public abstract void setOnErrorListener(MyMediaPlayer.OnErrorListener onErrorListener);

    public abstract boolean isAudio();

    public abstract void setOnInfoListener(MyMediaPlayer.OnInfoListener onInfoListener);

    public abstract void setOnPreparedListener(MyMediaPlayer.OnPreparedListener onPreparedListener);

    public abstract void setOnCompletionListener(MyMediaPlayer.OnCompletionListener onCompletionListener);

    public abstract void setLooping(boolean isLooping);

    public abstract void setVideoURI(Uri uri);

    public abstract void setVideoURI(Uri mUri, Map<String,String> mHeaders);

    /**
     * Takes separate video and audio entries wrapped in one MultiSource.
     */
    public abstract void setVideoURI(MultiSource multiSource);

    public abstract void setVolume(float leftVolume, float rightVolume);

    /**
     * Returns an int aspect-ratio value after switching; its meaning is set by each subclass.
     */
    public abstract int toggleAspectRatio();
    public abstract void releaseWithoutStop();

    public abstract void stopPlayback();
    public abstract Bitmap getScreenShot();
    public abstract int getVideoViewWidth();

    public abstract int getVideoViewHeight();

    public abstract void suspend();

    public abstract void resume();

    /**
     * Seeks by a long millisecond offset; this is the abstract seek every subclass must supply.
     */
    public abstract void seekTo(long msec);

    /**
     * The int seek required by MediaPlayerControl is empty here, so a controller seeking through
     * that interface has no effect unless a subclass overrides it.
     */
    @Override
    public void seekTo(int pos) {

    }

    @Override
    public abstract boolean canPause();

    @Override
    public abstract boolean canSeekBackward();

    @Override
    public abstract boolean canSeekForward();

    @Override
    public abstract int getAudioSessionId();

    @Override
    public abstract int getBufferPercentage();

    @Override
    public abstract int getCurrentPosition();

    @Override
    public abstract int getDuration();

    @Override
    public abstract boolean isPlaying();

    @Override
    public abstract void pause();

    @Override
    public abstract void start();
}
