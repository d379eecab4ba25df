package com.media.cache.listener;

import com.media.cache.model.M3U8;
import com.media.cache.model.VideoCacheInfo;

/** Events of one VideoDownloadTask, on its download threads. */
public interface IDownloadTaskListener {
    void onTaskStart(String url);

    /** The video can be played from path. */
    void onLocalProxyReady(String path);

    /** percent is the share of the block just written (0..1), or 100 once the video is complete. */
    void onTaskProgress(float percent, long totalLength, M3U8 m3u8);

    /** Download speed in bytes per second, about once a second. */
    void onTaskSpeed(float speed);

    void onSeekComplete();

    void onTaskFinished(VideoCacheInfo info);

    void onTaskFailed(Throwable e);
}
