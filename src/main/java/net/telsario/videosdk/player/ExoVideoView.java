/*
 * Plays one URI, or a video-and-audio pair, on MediaPlayer, drawing into a TextureView centred in
 * this view. setSources stores the source, and openVideo releases the old players and prepares a
 * new one asynchronously. Start, seek and speed requests made before preparation are kept in
 * mStartOnPrepared, mSeekOnPrepared and mSpeed, and the prepared callback applies them. A second
 * MediaPlayer carries a separate audio stream, joining at the video's position; pause, seek,
 * volume, looping and stop reach both players. Aspect modes resize the TextureView's layout params
 * from the view and video sizes.
 */
package net.telsario.videosdk.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;

import java.util.Map;

/**
 * Default decode engine. No served package plays video here, so it runs on Android's MediaPlayer
 * and draws into a TextureView.
 */
public class ExoVideoView extends AbstarctVideoView implements TextureView.SurfaceTextureListener {
    public static int index = 1;

    /**
     * toggleAspectRatio steps through these in order.
     */
    private static final int ASPECT_FIT = 0, ASPECT_FILL = 1, ASPECT_16_9 = 2, ASPECT_4_3 = 3;

    private final TextureView mTextureView;
    private MediaPlayer mPlayer;
    /** The separate sound piece of a MultiSource, on a second player kept in step with the video. */
    private MediaPlayer mAudioPlayer;
    private VideoEntry mAudio;
    private Surface mSurface;
    private Uri mUri;
    private Map<String, String> mHeaders;
    /**
     * mStartOnPrepared records a start asked for before preparation; only release(true) clears it.
     */
    private boolean mPrepared, mAudioPrepared, mLooping, mStartOnPrepared;
    private float mSpeed = 1f;
    private int mAspectRatio = ASPECT_FIT, mVideoWidth, mVideoHeight;
    /**
     * Milliseconds to seek to once prepared, set by seekTo before preparation and by suspend.
     */
    private long mSeekOnPrepared;
    private MyMediaPlayer.OnErrorListener mOnErrorListener;
    private MyMediaPlayer.OnInfoListener mOnInfoListener;
    private MyMediaPlayer.OnPreparedListener mOnPreparedListener;
    private MyMediaPlayer.OnCompletionListener mOnCompletionListener;

    public ExoVideoView(Context context) {
        super(context);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        // Centred, so a TextureView smaller than the view is letterboxed.
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    @Override
    public void setVideoURI(Uri uri) {
        setVideoURI(uri, null);
    }

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        setSources(uri, headers, null);
    }

    /** MediaPlayer takes one stream: the video entry plays here and the audio entry on mAudioPlayer. */
    @Override
    public void setVideoURI(MultiSource multiSource) {
        VideoEntry video = multiSource.getVideoSource();
        setSources(video.getUri(), video.getHeaders(), multiSource.getAudioSource());
    }

    /**
     * A new source drops any pending seek but keeps a pending start.
     */
    private void setSources(Uri uri, Map<String, String> headers, VideoEntry audio) {
        mUri = uri;
        mHeaders = headers;
        mAudio = audio;
        mSeekOnPrepared = 0;
        openVideo();
    }

    /** The player of the video stream; the second engine plays through its plugin's player. */
    protected MediaPlayer createPlayer() {
        return new MediaPlayer();
    }

    /** Prepares the audio piece; once ready it joins the video at the video's position. */
    private void openAudio() {
        // Without an audio entry, only the video player runs.
        if (mAudio == null) return;
        mAudioPlayer = new MediaPlayer();
        mAudioPrepared = false;
        try {
            mAudioPlayer.setDataSource(getContext(), mAudio.getUri(), mAudio.getHeaders());
            mAudioPlayer.setLooping(mLooping);
            // If audio is ready only after the video has started, it joins at once. Otherwise
            // start() starts it later through startAudio.
            mAudioPlayer.setOnPreparedListener(mp -> {
                mAudioPrepared = true;
                if (isPlaying()) startAudio();
            });
            mAudioPlayer.prepareAsync();
        } catch (Exception e) {
            if (mOnErrorListener != null) mOnErrorListener.onError(String.valueOf(e.getMessage()), ERROR_CAUSE_UNABLE_RESOURCES);
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    private void startAudio() {
        // Seeking to the video's position on every start keeps the two streams in step after a
        // pause. For example, video at 12000 ms puts the audio at 12000 ms.
        mAudioPlayer.seekTo(getCurrentPosition());
        mAudioPlayer.start();
        if (mSpeed != 1f) mAudioPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
    }

    private boolean audioPrepared() {
        return mAudioPlayer != null && mAudioPrepared;
    }

    private void openVideo() {
        // release(false) keeps the pending seek and start for the new player.
        release(false);
        if (mUri == null) return;
        mPlayer = createPlayer();
        mPrepared = false;
        try {
            mPlayer.setDataSource(getContext(), mUri, mHeaders);
            // The surface may not exist yet; onSurfaceTextureAvailable attaches it when it
            // appears.
            if (mSurface != null) mPlayer.setSurface(mSurface);
            mPlayer.setLooping(mLooping);
            mPlayer.setOnPreparedListener(mp -> {
                mPrepared = true;
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();
                applyAspectRatio();
                // After suspend, this returns playback to where it stopped.
                if (mSeekOnPrepared > 0) mp.seekTo((int) mSeekOnPrepared);
                // Now that mPrepared is true, setSpeed reaches the player.
                if (mSpeed != 1f) setSpeed(mSpeed);
                if (mOnPreparedListener != null) mOnPreparedListener.onPrepared();
                if (mStartOnPrepared) start();
            });
            mPlayer.setOnVideoSizeChangedListener((mp, w, h) -> setVideoSize(w, h));
            mPlayer.setOnCompletionListener(mp -> {
                if (mOnCompletionListener != null) mOnCompletionListener.onCompletion();
            });
            mPlayer.setOnInfoListener((mp, what, extra) -> mOnInfoListener != null && mOnInfoListener.onInfo(what, extra));
            mPlayer.setOnErrorListener((mp, what, extra) -> {
                // Maps MediaPlayer's extra code: IO or timeout means a connection error,
                // unsupported or malformed means undecodable, anything else is a resource error.
                // Returning false lets MediaPlayer go on to call its completion listener.
                int cause = extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT
                        ? ERROR_CAUSE_UNABLE_CONNECT
                        : extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || extra == MediaPlayer.MEDIA_ERROR_MALFORMED
                        ? ERROR_CAUSE_UNDECODED : ERROR_CAUSE_UNABLE_RESOURCES;
                return mOnErrorListener != null && mOnErrorListener.onError("what:" + what + " extra:" + extra, cause);
            });
            mPlayer.prepareAsync();
            // The audio opens only after the video setup succeeded; if that setup throws, there is
            // no audio player.
            openAudio();
        } catch (Exception e) {
            if (mOnErrorListener != null) mOnErrorListener.onError(String.valueOf(e.getMessage()), ERROR_CAUSE_UNABLE_RESOURCES);
        }
    }

    @Override
    public void release(boolean cleartargeatstate) {
        if (mPlayer != null) {
            // Reset before release, so the player is stopped and idle when freed.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
            mPrepared = false;
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        // Passed true by stopPlayback. openVideo and suspend pass false to keep the pending seek
        // and start for the next open.
        if (cleartargeatstate) {
            mSeekOnPrepared = 0;
            mStartOnPrepared = false;
        }
    }

    @Override
    public void rePlay() {
        // Opened again, the video plays once prepared (retry, engine switch, the guide's tap).
        mStartOnPrepared = true;
        // Any pending seek stays in place, so playback resumes from there once prepared.
        openVideo();
    }

    @Override
    public void setAspectRatio(int aspectRatio, boolean sideWidth) {
        mAspectRatio = aspectRatio;
        applyAspectRatio();
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        applyAspectRatio();
    }

    @Override
    public int toggleAspectRatio() {
        // Cycles fit, fill, 16:9, 4:3, then back to fit.
        mAspectRatio = (mAspectRatio + 1) % 4;
        applyAspectRatio();
        return mAspectRatio;
    }

    private void applyAspectRatio() {
        int w = getWidth(), h = getHeight();
        // Nothing changes before layout or before the video size is known; onSizeChanged and
        // setVideoSize call this again later.
        if (w == 0 || h == 0 || mVideoWidth == 0 || mVideoHeight == 0) return;
        // Fit mode uses the video's own ratio.
        float ratio = mAspectRatio == ASPECT_16_9 ? 16f / 9 : mAspectRatio == ASPECT_4_3 ? 4f / 3 : (float) mVideoWidth / mVideoHeight;
        LayoutParams lp = (LayoutParams) mTextureView.getLayoutParams();
        if (mAspectRatio == ASPECT_FILL) {
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = LayoutParams.MATCH_PARENT;
        } else if ((float) w / h > ratio) {
            lp.height = h;
            lp.width = (int) (h * ratio);
        } else {
            lp.width = w;
            lp.height = (int) (w / ratio);
        }
        mTextureView.setLayoutParams(lp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the TextureView's new params are applied after the current layout pass.
        post(this::applyAspectRatio);
    }

    @Override
    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mPlayer != null && mPrepared) {
            // On a prepared MediaPlayer that is not playing, setting a speed starts playback, so
            // the pause restores the earlier state.
            boolean playing = mPlayer.isPlaying();
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            if (!playing) mPlayer.pause();
        }
        // Audio that is not playing gets the speed later from startAudio.
        if (audioPrepared() && mAudioPlayer.isPlaying()) mAudioPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public void setOnErrorListener(MyMediaPlayer.OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    @Override
    public boolean isAudio() {
        // A prepared stream with no video size counts as sound only.
        return mPrepared && mVideoWidth == 0 && mVideoHeight == 0;
    }

    @Override
    public void setOnInfoListener(MyMediaPlayer.OnInfoListener onInfoListener) {
        mOnInfoListener = onInfoListener;
    }

    @Override
    public void setOnPreparedListener(MyMediaPlayer.OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    @Override
    public void setOnCompletionListener(MyMediaPlayer.OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    @Override
    public void setLooping(boolean isLooping) {
        mLooping = isLooping;
        if (mPlayer != null) mPlayer.setLooping(isLooping);
        if (mAudioPlayer != null) mAudioPlayer.setLooping(isLooping);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (mPlayer != null) mPlayer.setVolume(leftVolume, rightVolume);
        if (mAudioPlayer != null) mAudioPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void releaseWithoutStop() {
        // Detaches the picture only; the player keeps running.
        if (mPlayer != null) mPlayer.setSurface(null);
    }

    @Override
    public void stopPlayback() {
        if (mPlayer != null) mPlayer.stop();
        // The audio player is stopped only once prepared; release(true) then clears every pending
        // request.
        if (audioPrepared()) mAudioPlayer.stop();
        release(true);
    }

    @Override
    public Bitmap getScreenShot() {
        return mTextureView.getBitmap();
    }

    @Override
    public int getVideoViewWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoViewHeight() {
        return mVideoHeight;
    }

    @Override
    public void suspend() {
        // Saves the position and frees the players; resume reopens and the prepared callback seeks
        // back, without starting playback.
        mSeekOnPrepared = getCurrentPosition();
        release(false);
    }

    @Override
    public void resume() {
        // Reopens only when suspend or release has freed the player.
        if (mPlayer == null) openVideo();
    }

    @Override
    public void seekTo(long msec) {
        // Once prepared, both players seek now; before that the position is stored for the
        // prepared callback.
        if (mPlayer != null && mPrepared) {
            mPlayer.seekTo((int) msec);
            if (audioPrepared()) mAudioPlayer.seekTo((int) msec);
        } else {
            mSeekOnPrepared = msec;
        }
    }

    @Override
    public void seekTo(int pos) {
        seekTo((long) pos);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer != null ? mPlayer.getAudioSessionId() : 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 until prepared, which is also what startAudio reads.
        return mPlayer != null && mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return mPlayer != null && mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPrepared && mPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (isPlaying()) mPlayer.pause();
        if (audioPrepared() && mAudioPlayer.isPlaying()) mAudioPlayer.pause();
    }

    @Override
    public void start() {
        // Before preparation this records the request for the prepared callback; once prepared it
        // clears it.
        mStartOnPrepared = !mPrepared;
        if (mPlayer == null || !mPrepared) return;
        mPlayer.start();
        if (audioPrepared()) startAudio();
        // MediaPlayer reports no first rendered frame for sound alone, so playing is reported here.
        if (isAudio() && mOnInfoListener != null) {
            mOnInfoListener.onInfo(MyMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Created when the TextureView gets its texture, which can happen before or after the
        // player exists.
        mSurface = new Surface(surface);
        if (mPlayer != null) mPlayer.setSurface(mSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mPlayer != null) mPlayer.setSurface(null);
        // Returning true lets the TextureView free the SurfaceTexture; the Surface wrapping it is
        // released here.
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
