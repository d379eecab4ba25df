/*
 * Callback set for start, stop, pause, seeking to an offset in seconds, and stepping volume up or
 * down.
 */
package net.telsario.videosdk.player;

public interface ForScreenListener {
    void onStart();

    void onStop();

    void onSeekTo(int seekToInSec);

    void onAddVolume();

    void onSubVolume();

    void onPause();
}
