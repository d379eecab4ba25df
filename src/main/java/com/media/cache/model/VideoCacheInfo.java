/*
 * Holds what is known about one cached video: its URL and redirected URL, cache directory, total
 * and cached length, completion flag and block plans. Being Serializable, the whole object is
 * written to and read back from its cache directory by LocalProxyUtils.writeProxyCacheInfo and
 * readProxyCacheInfo. VideoDownloadTask reads getFinalUrl and getSaveDir once in its constructor,
 * and getIsCompleted from its speed timer. Getters return the live collections and setters replace
 * them wholesale.
 */
package com.media.cache.model;

import com.media.cache.download.VideoRange;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * What is known about one cached video; written into its cache directory so a later download
 * resumes where this one stopped.
 */
public class VideoCacheInfo implements Serializable {
    private final String mUrl;
    private String mFinalUrl;
    private String mSaveDir;
    /**
     * -1 until setTotalLength runs, which keeps an unknown length apart from any real length of
     * zero or more.
     */
    private long mTotalLength = -1;
    private long mCachedLength;
    private boolean mIsCompleted;
    private int mPort;
    /** Cached byte segments, start to end. */
    private LinkedHashMap<Long, Long> mSegmentList = new LinkedHashMap<>();
    /** Blocks still to download; null until the blocks are planned. */
    private LinkedList<VideoRange> mDownloadRanges;
    /** Blocks already downloaded. */
    private LinkedList<VideoRange> mDownloadedRanges;

    public VideoCacheInfo(String url, String saveDir) {
        mUrl = url;
        mSaveDir = saveDir;
    }

    public String getUrl() {
        return mUrl;
    }

    /** The url after redirects; the url itself until they are resolved. */
    public String getFinalUrl() {
        // Before setFinalUrl runs, mFinalUrl is null and the original url comes back; after
        // setFinalUrl(x) it is x, and setFinalUrl(null) restores the fallback.
        return mFinalUrl != null ? mFinalUrl : mUrl;
    }

    public void setFinalUrl(String finalUrl) {
        mFinalUrl = finalUrl;
    }

    public String getSaveDir() {
        return mSaveDir;
    }

    public long getTotalLength() {
        return mTotalLength;
    }

    public void setTotalLength(long totalLength) {
        mTotalLength = totalLength;
    }

    public long getCachedLength() {
        return mCachedLength;
    }

    public void setCachedLength(long cachedLength) {
        mCachedLength = cachedLength;
    }

    public boolean getIsCompleted() {
        return mIsCompleted;
    }

    public void setIsCompleted(boolean isCompleted) {
        mIsCompleted = isCompleted;
    }

    public void setPort(int port) {
        mPort = port;
    }

    /**
     * Returns the map itself, not a copy, so a caller's changes are what writeProxyCacheInfo later
     * serializes.
     */
    public LinkedHashMap<Long, Long> getSegmentList() {
        return mSegmentList;
    }

    public void setSegmentList(LinkedHashMap<Long, Long> segmentList) {
        mSegmentList = segmentList;
    }

    /**
     * Null until setmDownloadRanges runs, so callers must check before iterating.
     */
    public LinkedList<VideoRange> getmDownloadRanges() {
        return mDownloadRanges;
    }

    public void setmDownloadRanges(LinkedList<VideoRange> downloadRanges) {
        mDownloadRanges = downloadRanges;
    }

    public LinkedList<VideoRange> getDownloadedRanges() {
        return mDownloadedRanges;
    }

    public void setDownloadedRanges(LinkedList<VideoRange> downloadedRanges) {
        mDownloadedRanges = downloadedRanges;
    }

    @Override
    public String toString() {
        return "VideoCacheInfo[url=" + mUrl + ", saveDir=" + mSaveDir + ", totalLength=" + mTotalLength
                + ", cachedLength=" + mCachedLength + ", completed=" + mIsCompleted + ", port=" + mPort + "]";
    }
}
