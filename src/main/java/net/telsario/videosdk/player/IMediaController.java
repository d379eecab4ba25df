/*
 * Contract for a playback control overlay: attach it to an anchor view and a MediaPlayerControl,
 * show it indefinitely or with a timeout, hide it, and enable or disable it.
 */
package net.telsario.videosdk.player;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {
    void setAnchorView(View view);

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    /**
     * 显示
     */
    void show();

    /**
     * 指定超时关闭
     *
     * @param timeout
     */
    void show(int timeout);

    /**
     * 隐藏
     */
    void hide();

    void showOnce(View view);

    boolean isShowing();

    /**
     * 设置是否可用
     */
    void setEnabled(boolean enabled);
}
