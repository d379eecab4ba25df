/*
 * Groups the callback interfaces a player reports through (prepared, seek complete, size change,
 * info, completion, error, buffering and timed text) along with three info codes.
 * AbstarctVideoView takes several of these through its setters. Errors arrive as a message string
 * plus an int extra rather than as numeric codes alone.
 */
package net.telsario.videosdk.player;

public interface MyMediaPlayer {

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    interface OnVideoSizeChangedListener {
        /**
         * Gives the width and height plus two further ints, swn and swd.
         */
        void onVideoSizeChanged(int width, int height, int swn, int swd);
    }

    interface OnInfoListener {
        /**
         * Returns a boolean, letting the listener report whether it consumed the event.
         */
        boolean onInfo(int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion();
    }

    interface OnErrorListener {
        /**
         * @param msg   错误信息
         * @param extra 额外信息
         */
        boolean onError(String msg, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(int percent);
    }

    interface OnTimedTextListener {
        void onTimedText();
    }

    /**
     * These match the values of the same-named info constants in android.media.MediaPlayer; as
     * interface fields they are implicitly public, static and final.
     */
    static final int MEDIA_INFO_BUFFERING_START = 701;
    static final int MEDIA_INFO_BUFFERING_END = 702;
    static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
}
