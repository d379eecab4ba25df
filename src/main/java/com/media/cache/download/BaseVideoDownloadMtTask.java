/*
 * Downloads one remote video into a single local ".video" file by splitting it into fixed-size
 * byte ranges and fetching them in parallel with HTTP Range requests on a thread pool. The
 * constructor builds the pending range list, or reuses one saved in the cache info. The float
 * seekToDownload reorders that list so the block holding the wanted position comes first, and the
 * long overload then submits every pending block. Each worker writes its bytes at the block's
 * offset, moves the block to the info's downloaded list and persists the cache info.
 * mDownloadRanges is both the pending queue and the lock shared by workers and callers, and pause,
 * stop and the float and time seeks shut the pool down before anything is resubmitted.
 */
package com.media.cache.download;

import com.media.cache.LocalProxyConfig;
import com.media.cache.StorageManager;
import com.media.cache.VideoCacheException;
import com.media.cache.listener.IDownloadTaskListener;
import com.media.cache.model.VideoCacheInfo;
import com.media.cache.utils.HttpUtils;
import com.media.cache.utils.LocalProxyThreadUtils;
import com.media.cache.utils.LocalProxyUtils;
import com.media.cache.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class BaseVideoDownloadMtTask extends VideoDownloadTask {

    public static final String VIDEO_SUFFIX = ".video";
    /**
     * Same map object as the cache info's segment list, so mergeVideoRange rewrites it in place as
     * start→end pairs and then stores it back in the info.
     */
    private final LinkedHashMap<Long, Long> mSegmentList;
    /**
     * -1 means unknown; the constructor and seekToDownload then fetch it from the server's
     * Content-Length.
     */
    private long mTotalLength = -1;
    /**
     * Number of blocks at construction: the saved list's size, or mTotalLength / BLOCK_SIZE with a
     * minimum of 1.
     */
    private int mRangsSize = 0;
    //数据块的大小
    protected static final int BLOCK_SIZE = 5 * 1024 * 1024;
    /**
     * Cached spans keyed by their start offset; LinkedHashMap keeps insertion order, which the
     * scans in getVideoRequestRange and mergeVideoRange walk in.
     */
    private LinkedHashMap<Long, VideoRange> mVideoRangeMap;
    /**
     * Blocks still to fetch; workers remove a block when it finishes, and every synchronized block
     * touching it or the downloaded list locks on this object.
     */
    private LinkedList<VideoRange> mDownloadRanges;
    /**
     * Long.MIN_VALUE and Long.MAX_VALUE act as "not set"; mergeVideoRange ignores the range while
     * either bound still holds its sentinel.
     */
    private VideoRange mCurDownloadRange;

    /**
     * Order matters: mDownloadRanges must exist before GenerateMultipleBlocks appends to it, and
     * when the info has no total length this makes a blocking network request for it.
     */
    public BaseVideoDownloadMtTask(LocalProxyConfig config, VideoCacheInfo info, HashMap<String, String> headers) {
        super(config, info, headers);
        mTotalLength = info.getTotalLength();
        mSegmentList = mInfo.getSegmentList();
        mVideoRangeMap = new LinkedHashMap<>();
        mDownloadRanges = new LinkedList<>();
        mCurDownloadRange = new VideoRange(Long.MIN_VALUE, Long.MAX_VALUE);
        GenerateMultipleBlocks(mInfo.getmDownloadRanges());
    }

    /**
     * 将length根据数据块的大小-----》数据块的开始和结束的下标
     *
     */
    private void GenerateMultipleBlocks(LinkedList<VideoRange> values) {
        // The length can still be -1 after a failed request; the division below then gives 0,
        // which becomes 1, producing a single block [0, -1].
        if (mTotalLength == -1) {
            mTotalLength = getContentLength(mFinalUrl);
        }
        // A saved non-empty list replaces the new one, so only blocks not yet fetched are
        // downloaded again.
        if (values != null && values.size() > 0) {
            mDownloadRanges = values;
            mRangsSize = values.size();
            return;
        }
        // Integer division; any remainder goes into the last block. Example: a length of 12582912
        // gives 2 blocks, [0, 5242879] index 0 and [5242880, 12582912] index 1, the last ending at
        // mTotalLength itself.
        mRangsSize = (int) (mTotalLength / BLOCK_SIZE);
        // Files shorter than BLOCK_SIZE give 0 here; forcing 1 yields one block starting at 0.
        if (mRangsSize == 0) {
            mRangsSize = 1;
        }
        for (int i = 1; i <= mRangsSize; i++) {
            if (i == mRangsSize) {
                mDownloadRanges.add(new VideoRange((long) (i - 1) * BLOCK_SIZE, mTotalLength, i - 1));
            } else {
                mDownloadRanges.add(new VideoRange((long) (i - 1) * BLOCK_SIZE, (long) i * BLOCK_SIZE - 1, i - 1));
            }
        }
    }

    private boolean containRange(VideoRange target, VideoRange range) {
        // True only when target starts strictly before range and ends at or after it, so a range
        // sharing target's start, including target itself, never counts as contained.
        return target.start < range.start && target.end >= range.end;
    }

    /**
     * Locked on mDownloadRanges because workers add to the downloaded list under the same lock.
     */
    private boolean isFirstBlockDownloaded() {
        synchronized (mDownloadRanges) {
            for (VideoRange downloaded : mInfo.getDownloadedRanges()) {
                if (downloaded.start == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * isFirst marks the head of the pending list and isSeek a download started from a non-zero
     * position; both together trigger onSeekComplete.
     */
    private void executeDownloadTask(final VideoRange range, final File videoFile, final boolean isFirst, final boolean isSeek) {
        mDownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RandomAccessFile file = null;
                InputStream in = null;
                try {
                    LogUtils.i("seekToDownload ### mCurDownloadRange=" + range);
                    if (isFirst) {
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    }
                    // Playback can be announced before this block lands when the file already
                    // holds more than 8192 bytes and a block starting at 0 is downloaded;
                    // notifyVideoReady acts only once while mIsPlaying stays true.
                    if (videoFile != null && videoFile.exists() && videoFile.length() > 8192L && isFirstBlockDownloaded()) {
                        notifyVideoReady();
                    }
                    long start = range.start;
                    long end = range.end;
                    // Shared across workers, so once several blocks start this holds the start of
                    // whichever began last.
                    mCurrentCachedSize = start;
                    // The request asks for bytes start..end inclusive; length is the response's
                    // Content-Length, the divisor for this block's progress fraction.
                    InputStreamWithLength streamWithLength = getResponseBody(mFinalUrl, start, end);
                    in = streamWithLength.getInputStream();
                    int length = streamWithLength.getLength();
                    byte[] buffer = new byte[8192];
                    file = new RandomAccessFile(videoFile.getAbsolutePath(), "rw");
                    // Each worker opens its own RandomAccessFile on the same path and writes only
                    // inside its block's offsets, so blocks can complete in any order.
                    file.seek(start);
                    int totalReadSize = 0;
                    int readSize = 0;
                    LogUtils.i("seekToDownload ###" + range + " length=" + length);
                    while ((readSize = in.read(buffer)) != -1) {
                        // Checked per 8192-byte chunk; pauseDownload sets the flag and shutdownNow
                        // interrupts the thread, and the thrown InterruptedIOException is logged
                        // but not passed to notifyFailed.
                        if (mShouldSuspendDownloadTask || Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("Download suspended");
                        }
                        file.write(buffer, 0, readSize);
                        totalReadSize += readSize;
                        notifyCacheProgress(range.index, ((float) totalReadSize) / length);
                    }
                    if (range.start == 0) {
                        notifyVideoReady();
                    }
                    if (isSeek && isFirst && mDownloadTaskListener != null) {
                        mDownloadTaskListener.onSeekComplete();
                    }
                    LogUtils.i("seekToDownload ### complete=" + ((float) range.start) / mTotalLength);
                    // Moving the block from pending to downloaded under one lock keeps it from
                    // being in both lists; notifyCacheProgress then sees an empty pending list
                    // after the last block and marks the task complete.
                    synchronized (mDownloadRanges) {
                        mDownloadRanges.remove(range);
                        mInfo.getDownloadedRanges().add(range);
                    }
                    notifyCacheProgress(range.index, ((float) totalReadSize) / length);
                } catch (IOException e) {
                    LogUtils.i("BaseVideo Download file failed, exception: " + e);
                    StorageManager.getInstance().checkCacheFile(mSaveDir, mConfig.getCacheSize());
                    if (!(e instanceof InterruptedIOException)) {
                        notifyFailed(e);
                    }
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (file != null) {
                            file.close();
                        }
                        // Runs on success and failure alike, so the saved cache info reflects
                        // every block finished before a pause.
                        updateProxyCacheInfo();
                        writeProxyCacheInfo();
                        StorageManager.getInstance().checkCacheFile(mSaveDir, mConfig.getCacheSize());
                    } catch (IOException e) {
                        LogUtils.w("Close stream failed, exception: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Opens a connection only to read the Content-Length value; getContentLength gives -1 when the
     * server sends none.
     */
    private long getContentLength(String url) {
        HttpURLConnection connection = null;
        // -1, as for an unknown length, when the request fails.
        long ret = -1;
        try {
            connection = openConnection(url);
            ret = connection.getContentLength();
        } catch (Exception e) {
            LogUtils.w("BaseDownloadTask failed, exception=" + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ret;
    }

    /**
     * Configured headers are applied in openConnection, then the Range header; getInputStream
     * sends the request and throws IOException when it fails.
     */
    private InputStreamWithLength getResponseBody(String url, long start, long end) throws IOException {
        HttpURLConnection connection = openConnection(url);
        // 设置一下Range，告诉服务器返回的是哪个区间的文件
        connection.setRequestProperty("Range", "bytes=" + start + "-" + end);

        return new InputStreamWithLength(connection.getInputStream(), connection.getContentLength());
    }

    /**
     * Finds the uncached gap for a playback position by walking cached spans in map order. With
     * spans [0,1000] and [5000,8000], position 500 lies in the first, so start becomes 1000, and
     * the second starts past 500, giving [1000, 5000]. Position 3000 is within 8192 bytes past
     * 1000, so start stays 1000. With only [0,1000] and position 20000, the result is [20000,
     * Long.MAX_VALUE].
     */
    private synchronized VideoRange getVideoRequestRange(long position) {
        long start = 0;
        long end = Long.MAX_VALUE;
        printVideoRange();
        for (Map.Entry<Long, VideoRange> entry : mVideoRangeMap.entrySet()) {
            VideoRange range = entry.getValue();
            if (range.start > position) {
                end = range.start;
                break;
            } else if (range.start <= position && range.end >= position) {
                start = range.end;
            } else {
                start = position > (range.end + 8192L) ? position : range.end;
            }
        }
        return new VideoRange(start, end);
    }

    /**
     * Each saved start→end pair becomes a span keyed by its start, overwriting any entry with the
     * same start.
     */
    private void initSegements() {
        Iterator<Map.Entry<Long, Long>> iterator = mSegmentList.entrySet().iterator();
        LogUtils.i("initSegments size=" + mSegmentList.size());
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> next = iterator.next();
            long start = next.getKey();
            long end = next.getValue();
            VideoRange range = new VideoRange(start, end);
            mVideoRangeMap.put(start, range);
        }
        printVideoRange();
    }

    /**
     * Complete means the spans have merged into one span keyed at 0 whose end equals mTotalLength.
     */
    private synchronized boolean isCompleted() {
        if (mVideoRangeMap.size() != 1) {
            return false;
        }
        VideoRange range = mVideoRangeMap.get(0L);
        return range != null && range.end == mTotalLength;
    }

    /**
     * Folds mCurDownloadRange into mVideoRangeMap, then mirrors the map into mSegmentList; with an
     * empty map the segment list is rewritten even when nothing was added, but with a non-empty
     * map an unusable current range returns without touching it.
     */
    private synchronized void mergeVideoRange() {
        if (mVideoRangeMap.size() < 1) {
            LogUtils.i("mergeVideoRange mCurDownloadRange=" + mCurDownloadRange);
            if (mCurDownloadRange.start != Long.MIN_VALUE && mCurDownloadRange.end != Long.MAX_VALUE
                    && mCurDownloadRange.start < mCurDownloadRange.end) {
                mVideoRangeMap.put(mCurDownloadRange.start, mCurDownloadRange);
            } else {
                LogUtils.i("mergeVideoRange Cannot merge video range.");
            }
        } else if (!mVideoRangeMap.containsValue(mCurDownloadRange)) {
            LogUtils.i("mergeVideoRange rangeLength>1, mCurDownloadRange=" + mCurDownloadRange);
            // The current range is merged only when both bounds are real, it is non-empty, and the
            // shared cached size has moved past its start.
            if (mCurDownloadRange.start != Long.MIN_VALUE && mCurDownloadRange.end != Long.MAX_VALUE
                    && mCurDownloadRange.start < mCurDownloadRange.end && mCurrentCachedSize > mCurDownloadRange.start) {
                Iterator<Map.Entry<Long, VideoRange>> iterator = mVideoRangeMap.entrySet().iterator();
                VideoRange finalRange = new VideoRange(Long.MIN_VALUE, Long.MAX_VALUE);
                // find final range.
                while (iterator.hasNext()) {
                    Map.Entry<Long, VideoRange> entry = iterator.next();
                    VideoRange range = entry.getValue();
                    LogUtils.i("mergeVideoRange  item range=" + range);
                    if (range.start > mCurDownloadRange.end) {
                        finalRange.end = mCurDownloadRange.end;
                        break;
                    } else if (range.start <= mCurDownloadRange.end && range.end >= mCurDownloadRange.end) {
                        finalRange.end = range.end;
                        break;
                    } else if (range.end >= mCurDownloadRange.start && range.start <= mCurDownloadRange.start) {
                        finalRange.start = range.start;
                    } else if (range.end < mCurDownloadRange.start) {
                        finalRange.start = mCurDownloadRange.start;
                    }
                }
                if (finalRange.start == Long.MIN_VALUE) {
                    finalRange.start = mCurDownloadRange.start;
                }
                if (finalRange.end == Long.MAX_VALUE) {
                    finalRange.end = mCurDownloadRange.end;
                }
                LogUtils.i("finalRange = " + finalRange);
                // Keyed by start, this replaces any span at the same offset, such as [0,1000] in
                // that example.
                mVideoRangeMap.put(finalRange.start, finalRange);

                // Drops spans now covered by finalRange; containRange's strict start test keeps
                // finalRange itself.
                Iterator<Map.Entry<Long, VideoRange>> iterator1 = mVideoRangeMap.entrySet().iterator();
                LinkedHashMap<Long, VideoRange> tmpMap = new LinkedHashMap<>();
                while (iterator1.hasNext()) {
                    VideoRange videoRange = iterator1.next().getValue();
                    if (!containRange(finalRange, videoRange)) {
                        tmpMap.put(videoRange.start, videoRange);
                    }
                }
                mVideoRangeMap.clear();
                mVideoRangeMap.putAll(tmpMap);
            } else {
                return;
            }
        }

        // Built separately so mSegmentList, shared with mInfo, is cleared and refilled in one
        // step.
        LinkedHashMap<Long, Long> map = new LinkedHashMap<>();
        for (Map.Entry<Long, VideoRange> entry : mVideoRangeMap.entrySet()) {
            VideoRange range = entry.getValue();
            map.put(range.start, range.end);
        }
        mSegmentList.clear();
        mSegmentList.putAll(map);
        mInfo.setSegmentList(mSegmentList);
    }

    /**
     * Queues the info write, sets the total length, then hands the info to the listener; nothing
     * happens without a listener.
     */
    private void notifyCacheFinished() {
        if (mDownloadTaskListener != null) {
            writeProxyCacheInfo();
            mInfo.setTotalLength(mTotalLength);
            mDownloadTaskListener.onTaskFinished(mInfo);
            // 释放磁盘空间
            StorageManager.getInstance().checkCacheFile(mSaveDir, mConfig.getCacheSize());
        }
    }

    /**
     * Completion is decided here from the pending list: once it is empty the info is marked
     * complete, 100 is reported at most once through the mPercent guard, and notifyCacheFinished
     * runs on every such call.
     */
    private void notifyCacheProgress(int index, float percentsAvailable) {
        if (mDownloadTaskListener != null) {
            if (mDownloadRanges.isEmpty()) {
                mInfo.setIsCompleted(true);
            }
            if (mInfo.getIsCompleted()) {
                if (!LocalProxyUtils.isFloatEqual(100.0f, mPercent)) {
                    mDownloadTaskListener.onTaskProgress(100.0f, mTotalLength, null);
                }
                mPercent = 100.0f;
                notifyCacheFinished();
            } else {
                // The file length is the highest offset written so far by any worker, not a count
                // of downloaded bytes, since blocks are written out of order with seek.
                mCurrentCachedSize = new File(mSaveDir, mSaveName + VIDEO_SUFFIX).length();
                mInfo.setCachedLength(mCurrentCachedSize);
                mDownloadTaskListener.onTaskProgress(percentsAvailable, mTotalLength, null);
            }
        }
    }

    private void notifyFailed(Throwable e) {
        if (mDownloadTaskListener != null) {
            mDownloadTaskListener.onTaskFailed(e);
        }
    }

    /**
     * Stops the current pool, then restarts from a byte position; positions at or past
     * mTotalLength only pause.
     */
    private void notifyNextVideoSegment(long position) {
        pauseDownload();
        if (position < mTotalLength) {
            seekToDownload(position, mDownloadTaskListener);
        }
    }

    /**
     * Reports the local file path once; mIsPlaying stays true until startDownload resets it.
     */
    private synchronized void notifyVideoReady() {
        if (mDownloadTaskListener != null && !mIsPlaying) {
            String url = String.format(Locale.US, "http://%s:%d/%s/%s", mConfig.getHost(), mConfig.getPort(), mSaveName, mSaveName + VIDEO_SUFFIX);
            mDownloadTaskListener.onLocalProxyReady(new File(mSaveDir, mSaveName + VIDEO_SUFFIX).getPath());
            mIsPlaying = true;
        }
    }

    /**
     * Builds, without connecting, a connection with the configured timeouts and every
     * caller-supplied header; certificate checks are relaxed only for HTTPS when the config asks.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        URL connectionUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) connectionUrl.openConnection();
        if (mConfig.shouldIgnoreAllCertErrors() && connection instanceof HttpsURLConnection) {
            HttpUtils.trustAllCert((HttpsURLConnection) connection);
        }
        connection.setConnectTimeout(mConfig.getConnTimeOut());
        connection.setReadTimeout(mConfig.getReadTimeOut());
        if (mHeaders != null) {
            Set<Map.Entry<String, String>> entries = mHeaders.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return connection;
    }

    private synchronized void printVideoRange() {
        Iterator<Map.Entry<Long, VideoRange>> iterator = mVideoRangeMap.entrySet().iterator();
        LogUtils.i("printVideoRange size=" + mVideoRangeMap.size());
        while (iterator.hasNext()) {
            LogUtils.i("printVideoRange range=" + iterator.next().getValue());
        }
    }

    /**
     * Runs after each worker and on pause or stop: saves the pending list into the info, clamps
     * the current range's end to mTotalLength, merges it, and marks the info complete when spans
     * cover the file or no blocks remain.
     */
    private synchronized void updateProxyCacheInfo() {
        LogUtils.i("BaseVideoDownloadTask updateProxyCacheInfo");
        mInfo.setmDownloadRanges(mDownloadRanges);
        if (!isCompleted()) {
            if (mCurrentCachedSize > mTotalLength) {
                mCurDownloadRange.end = mTotalLength;
            } else {
                mCurDownloadRange.end = mCurrentCachedSize;
            }
            mergeVideoRange();
            mInfo.setCachedLength(mCurDownloadRange.end);
            mInfo.setIsCompleted(isCompleted() || mDownloadRanges.isEmpty());
        } else {
            mInfo.setIsCompleted(true);
        }
        if (mInfo.getIsCompleted()) {
            notifyCacheFinished();
        }
    }

    private void writeProxyCacheInfo() {
        // After a completed info is queued in the DEFAULT state, the type becomes WRITED and later
        // calls return at once.
        if (mType == OPERATE_TYPE.WRITED) {
            return;
        }
        // The write runs on another thread, so it records mInfo as it is when the task runs, not
        // at this call.
        LocalProxyThreadUtils.submitRunnableTask(new Runnable() {
            @Override
            public void run() {
                mInfo.setPort(mConfig.getPort());
                LogUtils.i("writeProxyCacheInfo : " + mInfo);
                LocalProxyUtils.writeProxyCacheInfo(mInfo, mSaveDir);
            }
        });
        if (mType == OPERATE_TYPE.DEFAULT && mInfo.getIsCompleted()) {
            mType = OPERATE_TYPE.WRITED;
        }
    }

    @Override
    public void pauseDownload() {
        if (mDownloadExecutor != null && !mDownloadExecutor.isShutdown()) {
            mDownloadExecutor.shutdownNow();
            mShouldSuspendDownloadTask = true;
            notifyOnTaskPaused();
        }
        updateProxyCacheInfo();
        writeProxyCacheInfo();
        StorageManager.getInstance().checkCacheFile(mSaveDir, mConfig.getCacheSize());
    }

    @Override
    public void resumeDownload() {
        LogUtils.i("BaseVideoDownloadTask resumeDownload current position=" + mCurrentCachedSize);
        mShouldSuspendDownloadTask = false;
        seekToDownload(mCurrentCachedSize, mDownloadTaskListener);
    }

    @Override
    public void seekToDownload(float percents) {
        seekToDownload(percents, mDownloadTaskListener);
    }

    @Override
    public void startDownload(IDownloadTaskListener listener) {
        mDownloadTaskListener = listener;
        if (mDownloadTaskListener != null) {
            mDownloadTaskListener.onTaskStart(mInfo.getUrl());
        }
        mIsPlaying = false;
        seekToDownload(0L, listener);
    }

    @Override
    public void stopDownload() {
        if (mDownloadExecutor != null && !mDownloadExecutor.isShutdown()) {
            mDownloadExecutor.shutdownNow();
            mShouldSuspendDownloadTask = true;
            notifyOnTaskPaused();
        }
        updateProxyCacheInfo();
        writeProxyCacheInfo();
        StorageManager.getInstance().checkCacheFile(mSaveDir, mConfig.getCacheSize());
    }

    @Override
    public void seekToDownload(long currentTime, long allTime) {
        pauseDownload();
        long seekToDownload = (long) (((float) currentTime / allTime) * mTotalLength);
        LogUtils.i("BaseVideoDownloadTask seekToDownload seekToDownload=" + seekToDownload);
        mShouldSuspendDownloadTask = false;
        seekToDownload(seekToDownload, mDownloadTaskListener);
    }

    @Override
    public void seekToDownload(float percents, IDownloadTaskListener listener) {
        pauseDownload();
        long seekToDownload = (long) ((percents / 100) * mTotalLength);
        LogUtils.i("BaseVideoDownloadTask seekToDownload seekToDownload=" + seekToDownload);
        if (mDownloadRanges == null) {
            return;
        }
        LogUtils.i("seekToDownload mDownloadRanges size1 = " + mDownloadRanges.size());
        VideoRange tBlock = null;
        for (VideoRange block : mDownloadRanges) {
            if (seekToDownload >= block.start && seekToDownload <= block.end) {
                tBlock = block;
                break;
            }
        }
        if (tBlock == null) {
            for (VideoRange block : mDownloadRanges) {
                if (seekToDownload <= block.start) {
                    listener.onSeekComplete();
                    tBlock = block;
                    break;
                }
            }
        }
        int index = mDownloadRanges.indexOf(tBlock);
        if (index < 0) {
            mShouldSuspendDownloadTask = false;
            seekToDownload(seekToDownload, listener);
            return;
        }
        // The subList views are copied before clear, since clearing the backing list would
        // invalidate them.
        List<VideoRange> subBlockList = mDownloadRanges.subList(index, mDownloadRanges.size());
        List<VideoRange> tmpBlockList = mDownloadRanges.subList(0, index);
        LinkedList<VideoRange> newBlockList = new LinkedList<>();
        newBlockList.addAll(subBlockList);
        newBlockList.addAll(tmpBlockList);
        mDownloadRanges.clear();
        mDownloadRanges.addAll(newBlockList);
        mShouldSuspendDownloadTask = false;
        LogUtils.i("seekToDownload mDownloadRanges size2 = " + mDownloadRanges.size());
        seekToDownload(seekToDownload, listener);
    }

    @Override
    public void seekToDownload(int index, IDownloadTaskListener listener) {
    }

    @Override
    public void seekToDownload(long position, IDownloadTaskListener listener) {
        //判断下载的文件是否完整
        if (mInfo.getDownloadedRanges() == null) {
            mInfo.setDownloadedRanges(new LinkedList<VideoRange>());
        } else {
            Iterator<VideoRange> iterator = mInfo.getDownloadedRanges().iterator();
            while (iterator.hasNext()) {
                VideoRange range = iterator.next();
                notifyCacheProgress(range.index, 1.0f);
            }
        }
        // The finished file is looked up as the save directory's own name plus VIDEO_SUFFIX inside
        // that directory.
        if (mInfo.getIsCompleted() && new File(mInfo.getSaveDir(), new File(mInfo.getSaveDir()).getName() + VIDEO_SUFFIX).exists()) {
            LogUtils.i("BaseVideoDownloadTask local file.");
            //播放本地
            notifyVideoReady();
        } else {
            // The pool built below replaces one a previous pause shut down; its queue is
            // unbounded, so DiscardOldestPolicy only comes into play after shutdown, when
            // submissions are silently dropped.
            startTimerTask();
            //下载
            mDownloadExecutor = new ThreadPoolExecutor(mConfig.getThreadPoolSize(), mConfig.getThreadPoolSize(),
                    0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
            // A length of zero or less aborts with a failure before any file is created.
            if (mTotalLength == -1) {
                mTotalLength = getContentLength(mFinalUrl);
                LogUtils.i("file length = " + mTotalLength);
                if (mTotalLength <= 0) {
                    LogUtils.w("BaseVideoDownloadTask file length cannot be fetched.");
                    notifyFailed(new VideoCacheException("File Length Cannot be fetched"));
                    return;
                }
                mInfo.setTotalLength(mTotalLength);
            }
            File videoFile;
            try {
                videoFile = new File(mSaveDir, mSaveName + VIDEO_SUFFIX);
                // mkdir creates only the last directory level.
                if (!mSaveDir.exists()) {
                    mSaveDir.mkdir();
                }
                if (!videoFile.exists()) {
                    videoFile.createNewFile();
                }
            } catch (Exception e) {
                LogUtils.w("BaseDownloadTask createNewFile failed, exception=" + e.getMessage());
                mDownloadExecutor.shutdownNow();
                notifyOnTaskPaused();
                notifyFailed(e);
                return;
            }
            //采用线程池来执行下载任务
            synchronized (mDownloadRanges) {
                for (VideoRange range : mDownloadRanges) {
                    executeDownloadTask(range, videoFile, mDownloadRanges.indexOf(range) == 0, position != 0);
                    LogUtils.i("seekToDownload range = " + range);
                }
            }
        }
    }

    /**
     * Pairs a response stream with its Content-Length, an int that is -1 when the server sends no
     * length.
     */
    class InputStreamWithLength {
        private InputStream inputStream;
        private int length;

        public InputStreamWithLength(InputStream inputStream, int length) {
            this.inputStream = inputStream;
            this.length = length;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public int getLength() {
            return length;
        }

        public void setInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public void setLength(int length) {
            this.length = length;
        }
    }


}
