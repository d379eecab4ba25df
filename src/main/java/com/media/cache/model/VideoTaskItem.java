package com.media.cache.model;

import com.media.cache.VideoDownloadManager;

/**
 * One video download as the app sees it: what to download, and its state as the download goes.
 */
public class VideoTaskItem {
    public static final int MODE_DOWNLOAD = 1;
    public static final int MODE_PAUSE = 2;
    /** errorCode of a download that failed. */
    public static final int ERROR_DOWNLOAD_FAILED = 1;

    private final String mUrl;
    private int mTaskMode;
    private String mVideoName;
    private int mThreadPoolSize;
    private volatile String mSavePath;
    private volatile String mProxyUrl;
    private volatile boolean mProxyReady;
    private volatile float mPercent;
    private volatile long mDownloadSize;
    private volatile float mSpeed;
    private volatile int mErrorCode;
    private volatile int mBlockIndex;
    private volatile float mBlockPercent;
    private volatile int mBlocksSize;
    private volatile M3U8 mM3U8;

    /** taskMode is MODE_DOWNLOAD or MODE_PAUSE. */
    public VideoTaskItem(String url, int taskMode) {
        mUrl = url;
        mTaskMode = taskMode;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getTaskMode() {
        return mTaskMode;
    }

    /** MODE_PAUSE pauses a running download, MODE_DOWNLOAD resumes it. */
    public void setTaskMode(int taskMode) {
        if (mTaskMode == taskMode) {
            return;
        }
        mTaskMode = taskMode;
        VideoDownloadManager.getDownloadManager().onTaskModeChanged(this);
    }

    public String getVideoName() {
        return mVideoName;
    }

    public void setVideoName(String videoName) {
        mVideoName = videoName;
    }

    public int getThreadPoolSize() {
        return mThreadPoolSize;
    }

    public void setThreadPoolSize(int threadPoolSize) {
        mThreadPoolSize = threadPoolSize;
    }

    /** The cache directory of this video. */
    public String getSavePath() {
        return mSavePath;
    }

    public void setSavePath(String savePath) {
        mSavePath = savePath;
    }

    /** Where the video can be played from once it is ready. */
    public String getProxyUrl() {
        return mProxyUrl;
    }

    public void setProxyUrl(String proxyUrl) {
        mProxyUrl = proxyUrl;
    }

    public boolean getProxyReady() {
        return mProxyReady;
    }

    public void setProxyReady(boolean proxyReady) {
        mProxyReady = proxyReady;
    }

    /** Downloaded share, 0..100. */
    public float getPercent() {
        return mPercent;
    }

    public void setPercent(float percent) {
        mPercent = percent;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        mDownloadSize = downloadSize;
    }

    /** Bytes per second. */
    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    /** Number of the block being reported (the count of finished blocks). */
    public int getBlockIndex() {
        return mBlockIndex;
    }

    /** Downloaded share of the block being reported, 0..1. */
    public float getBlockPercent() {
        return mBlockPercent;
    }

    /** Number of blocks the video is downloaded in. */
    public int getBloclsSize() {
        return mBlocksSize;
    }

    public void setBlockProgress(int blockIndex, float blockPercent, int blocksSize) {
        mBlockIndex = blockIndex;
        mBlockPercent = blockPercent;
        mBlocksSize = blocksSize;
    }

    /** The playlist of an HLS video; null for a plain video file. */
    public M3U8 getM3U8() {
        return mM3U8;
    }

    public void setM3U8(M3U8 m3u8) {
        mM3U8 = m3u8;
    }
}
