package com.media.cache.download;

import android.net.TrafficStats;
import android.os.Process;

import com.media.cache.LocalProxyConfig;
import com.media.cache.listener.IDownloadTaskListener;
import com.media.cache.model.VideoCacheInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of a video download into the cache directory info.getSaveDir(): the state the download
 * threads share, and the speed timer. The video is written to saveDir/saveName + ".video".
 */
public abstract class VideoDownloadTask {

    /** DEFAULT until the info of a complete video has been written, then WRITED. */
    protected enum OPERATE_TYPE { DEFAULT, WRITED }

    protected final LocalProxyConfig mConfig;
    protected final VideoCacheInfo mInfo;
    protected final HashMap<String, String> mHeaders;
    protected final String mFinalUrl;
    protected final File mSaveDir;
    protected final String mSaveName;
    protected ThreadPoolExecutor mDownloadExecutor;
    protected IDownloadTaskListener mDownloadTaskListener;
    protected volatile long mCurrentCachedSize;
    protected float mPercent;
    protected boolean mIsPlaying;
    protected volatile boolean mShouldSuspendDownloadTask;
    protected OPERATE_TYPE mType = OPERATE_TYPE.DEFAULT;
    private Timer mTimer;

    public VideoDownloadTask(LocalProxyConfig config, VideoCacheInfo info, HashMap<String, String> headers) {
        mConfig = config;
        mInfo = info;
        mHeaders = headers;
        mFinalUrl = info.getFinalUrl();
        mSaveDir = new File(info.getSaveDir());
        mSaveName = mSaveDir.getName();
    }

    /** Reports the download speed every second until the task is paused, stopped or complete. */
    protected synchronized void startTimerTask() {
        cancelTimerTask();
        mTimer = new Timer("video-download-speed", true);
        mTimer.schedule(new TimerTask() {
            private long mLastBytes = TrafficStats.getUidRxBytes(Process.myUid());

            @Override
            public void run() {
                if (mInfo.getIsCompleted()) {
                    cancel();
                    return;
                }
                long bytes = TrafficStats.getUidRxBytes(Process.myUid());
                IDownloadTaskListener listener = mDownloadTaskListener;
                if (listener != null && bytes >= mLastBytes) {
                    listener.onTaskSpeed(bytes - mLastBytes);
                }
                mLastBytes = bytes;
            }
        }, 1000, 1000);
    }

    private synchronized void cancelTimerTask() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /** The download threads were stopped: so is the speed timer. */
    protected void notifyOnTaskPaused() {
        cancelTimerTask();
    }

    public abstract void startDownload(IDownloadTaskListener listener);

    public abstract void pauseDownload();

    public abstract void resumeDownload();

    public abstract void stopDownload();

    /** Continues the download from percents (0..100) of the video. */
    public abstract void seekToDownload(float percents);

    public abstract void seekToDownload(long currentTime, long allTime);

    public abstract void seekToDownload(float percents, IDownloadTaskListener listener);

    public abstract void seekToDownload(int index, IDownloadTaskListener listener);

    public abstract void seekToDownload(long position, IDownloadTaskListener listener);
}
