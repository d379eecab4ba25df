/*
 * Queues and runs video downloads keyed by url. startDownload takes a slot while fewer than
 * getConcurrentCount() urls run, and otherwise appends the item to a waiting list. With a slot, an
 * existing task resumes on a worker thread, and a new url goes through prepareTask, which probes
 * it and builds a BaseVideoDownloadMtTask that reports to a TaskListener. The running set, the
 * task and listener maps and the waiting list are shared by caller, worker and main threads.
 * Pause, stop, delete, failure and finish all end in releaseSlot, which starts the first waiting
 * item. Nothing starts before initConfig.
 */
package com.media.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.media.cache.download.BaseVideoDownloadMtTask;
import com.media.cache.download.VideoDownloadTask;
import com.media.cache.download.VideoRange;
import com.media.cache.listener.IDownloadListener;
import com.media.cache.listener.IDownloadTaskListener;
import com.media.cache.model.M3U8;
import com.media.cache.model.VideoCacheInfo;
import com.media.cache.model.VideoTaskItem;
import com.media.cache.utils.HttpUtils;
import com.media.cache.utils.LocalProxyThreadUtils;
import com.media.cache.utils.LocalProxyUtils;
import com.media.cache.utils.LogUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads videos into the cache root, each in blocks over several threads
 * (BaseVideoDownloadMtTask), at most getConcurrentCount() videos at a time; the rest wait in line.
 * Events reach the IDownloadListener added for the video's url, on the main thread.
 */
public class VideoDownloadManager {
    private static final VideoDownloadManager INSTANCE = new VideoDownloadManager();

    /**
     * Null until initConfig, and startDownload ignores every item until then. Worker threads read
     * it in prepareTask.
     */
    private LocalProxyConfig mConfig;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One listener per url: adding another for the same url replaces the first, and events for a
     * url without a listener are dropped.
     */
    private final Map<String, IDownloadListener> mListeners = new ConcurrentHashMap<>();
    /**
     * A task outlives a pause, stop or failure, so a later start resumes it; entries are removed
     * only on finish or delete.
     */
    private final Map<String, VideoDownloadTask> mTasks = new ConcurrentHashMap<>();
    /**
     * Urls holding a download slot, from admission until releaseSlot; a url is added before its
     * task exists, while prepareTask still runs.
     */
    private final Set<String> mRunning = ConcurrentHashMap.newKeySet();
    /**
     * Items waiting for a slot, in arrival order; every method that touches it holds this object's
     * lock.
     */
    private final LinkedList<VideoTaskItem> mWaiting = new LinkedList<>();

    public static VideoDownloadManager getDownloadManager() {
        return INSTANCE;
    }

    public boolean isInited() {
        return mConfig != null;
    }

    public void initConfig(LocalProxyConfig config) {
        // Tasks already built keep the config they got from withThreadPoolSize; the concurrent
        // count is read from the current config at each start.
        mConfig = config;
    }

    public void addCallback(String url, IDownloadListener listener) {
        mListeners.put(url, listener);
    }

    /** Starts, or resumes, the download of item; it waits while all download slots are busy. */
    public synchronized void startDownload(VideoTaskItem item) {
        // Nothing happens for a null item, before initConfig, or while the url already holds a
        // slot, so repeated starts cannot take two slots.
        if (item == null || mConfig == null || mRunning.contains(item.getUrl())) {
            return;
        }
        // A concurrent count of zero or less still allows one download. Example: with a count of 3
        // and three urls running, a fourth item is queued, and is not queued again while the list
        // already contains it.
        if (mRunning.size() >= Math.max(1, mConfig.getConcurrentCount())) {
            if (!mWaiting.contains(item)) {
                mWaiting.add(item);
            }
            return;
        }
        // The slot is taken before any work is submitted, so the next call sees it at once.
        mRunning.add(item.getUrl());
        final VideoDownloadTask task = mTasks.get(item.getUrl());
        // A task left from a pause, stop or failure is resumed on a worker thread; otherwise
        // prepareTask probes the url and builds one.
        if (task != null) {
            LocalProxyThreadUtils.submitRunnableTask(new Runnable() {
                @Override
                public void run() {
                    task.resumeDownload();
                }
            });
        } else {
            prepareTask(item);
        }
    }

    public synchronized void pauseDownloadTask(VideoTaskItem item) {
        if (item == null) {
            return;
        }
        // Removing from the queue covers an item that was still waiting; releaseSlot does nothing
        // for a url that held no slot.
        mWaiting.remove(item);
        VideoDownloadTask task = mTasks.get(item.getUrl());
        if (task != null) {
            // The task stays in mTasks, so a later startDownload resumes it.
            task.pauseDownload();
        }
        releaseSlot(item.getUrl());
    }

    public synchronized void stopDownloadTask(VideoTaskItem item) {
        if (item == null) {
            return;
        }
        mWaiting.remove(item);
        VideoDownloadTask task = mTasks.get(item.getUrl());
        if (task != null) {
            // Like pause, the stopped task is kept, and a later start calls resumeDownload on it.
            task.stopDownload();
        }
        releaseSlot(item.getUrl());
    }

    /** Stops the download of item and deletes its cache directory. */
    public synchronized void deleteVideoTask(VideoTaskItem item) {
        if (item == null) {
            return;
        }
        mWaiting.remove(item);
        // Removing the task first means a later start for the same url builds a new task through
        // prepareTask.
        VideoDownloadTask task = mTasks.remove(item.getUrl());
        if (task != null) {
            task.stopDownload();
        }
        // Events already posted for this url look up their listener when they run, so they find
        // none and are skipped.
        mListeners.remove(item.getUrl());
        releaseSlot(item.getUrl());
        // A null savePath skips deletion; the directory is deleted on a worker thread, after the
        // task was told to stop.
        final String savePath = item.getSavePath();
        if (savePath != null) {
            LocalProxyThreadUtils.submitRunnableTask(new Runnable() {
                @Override
                public void run() {
                    LocalProxyUtils.deleteFile(new File(savePath));
                }
            });
        }
    }

    /** Continues the download of url from seekPercent (0..100) of the video. */
    public void seekToDownloadTask(final long seekPercent, String url) {
        // A url without a task, such as one still in prepareTask or one already finished, is
        // ignored.
        final VideoDownloadTask task = mTasks.get(url);
        if (task != null) {
            LocalProxyThreadUtils.submitRunnableTask(new Runnable() {
                @Override
                public void run() {
                    task.seekToDownload((float) seekPercent);
                }
            });
        }
    }

    /** VideoTaskItem.setTaskMode: MODE_PAUSE pauses the download, MODE_DOWNLOAD resumes it. */
    public void onTaskModeChanged(VideoTaskItem item) {
        // Any other mode is ignored.
        if (item.getTaskMode() == VideoTaskItem.MODE_PAUSE) {
            pauseDownloadTask(item);
        } else if (item.getTaskMode() == VideoTaskItem.MODE_DOWNLOAD) {
            startDownload(item);
        }
    }

    private synchronized void releaseSlot(String url) {
        // Only a url that really held a slot frees one, so a second release for the same url
        // cannot start two waiting items. Calling startDownload here is fine because Java locks
        // are reentrant.
        if (mRunning.remove(url) && !mWaiting.isEmpty()) {
            startDownload(mWaiting.removeFirst());
        }
    }

    /** Checks the url, plans the blocks (network work, so off the main thread) and starts. */
    private void prepareTask(final VideoTaskItem item) {
        // The directory is named by the MD5 of the url, so a restarted download finds the same
        // directory and its saved cache info.
        final File saveDir = new File(mConfig.getCacheRoot(), LocalProxyUtils.computeMD5(item.getUrl()));
        item.setSavePath(saveDir.getAbsolutePath());
        LocalProxyThreadUtils.submitRunnableTask(new Runnable() {
            @Override
            public void run() {
                // Cache info from an earlier run is reused; a new record is made only when none
                // can be read.
                VideoCacheInfo info = LocalProxyUtils.readProxyCacheInfo(saveDir);
                if (info == null) {
                    info = new VideoCacheInfo(item.getUrl(), saveDir.getAbsolutePath());
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(item.getUrl()).openConnection();
                    if (mConfig.shouldIgnoreAllCertErrors() && connection instanceof HttpsURLConnection) {
                        HttpUtils.trustAllCert((HttpsURLConnection) connection);
                    }
                    connection.setConnectTimeout(mConfig.getConnTimeOut());
                    connection.setReadTimeout(mConfig.getReadTimeOut());
                    // A one-byte range request probes the url without fetching the body. Only the
                    // response code and, with redirects on, the final url are kept.
                    connection.setRequestProperty("Range", "bytes=0-0");
                    int code = connection.getResponseCode();
                    if (mConfig.isRedirect()) {
                        info.setFinalUrl(connection.getURL().toString());
                    }
                    connection.disconnect();
                    // 403 is reported as forbidden; any other code of 400 or more is thrown here
                    // and ends in the catch below as a general error.
                    if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                        fail(item, true);
                        return;
                    }
                    if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        throw new VideoCacheException("HTTP response code " + code);
                    }
                } catch (Exception e) {
                    LogUtils.w("prepareTask failed, exception=" + e.getMessage());
                    // Every failure path frees the slot, so the next waiting item starts.
                    fail(item, false);
                    return;
                }
                // The item's own thread count replaces the default only when it is positive; the
                // header map is empty.
                VideoDownloadTask task = new BaseVideoDownloadMtTask(
                        mConfig.withThreadPoolSize(item.getThreadPoolSize()), info, new HashMap<String, String>());
                // Under the lock, the task is stored and started only if the url still holds a
                // slot. A pause, stop or delete during the probe released it, so the stored task
                // is not started.
                synchronized (VideoDownloadManager.this) {
                    mTasks.put(item.getUrl(), task);
                    if (mRunning.contains(item.getUrl())) {
                        task.startDownload(new TaskListener(item, info));
                    }
                }
            }
        });
    }

    /**
     * Marks the item failed and frees its slot before the event is posted.
     */
    private void fail(VideoTaskItem item, boolean forbidden) {
        item.setErrorCode(VideoTaskItem.ERROR_DOWNLOAD_FAILED);
        releaseSlot(item.getUrl());
        if (forbidden) {
            dispatch(item, new Event() {
                @Override
                public void send(IDownloadListener listener, VideoTaskItem item) {
                    listener.onDownloadProxyForbidden(item);
                }
            });
        } else {
            dispatch(item, new Event() {
                @Override
                public void send(IDownloadListener listener, VideoTaskItem item) {
                    listener.onDownloadError(item);
                }
            });
        }
    }

    /**
     * One listener call, held so that dispatch can find the listener when the post runs on the
     * main thread.
     */
    private interface Event {
        void send(IDownloadListener listener, VideoTaskItem item);
    }

    private void dispatch(final VideoTaskItem item, final Event event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Looked up at run time: a listener added or removed between posting and running
                // decides who hears the event.
                IDownloadListener listener = mListeners.get(item.getUrl());
                if (listener != null) {
                    event.send(listener, item);
                }
            }
        });
    }

    /** Turns the events of one task into the item's state and the app's listener calls. */
    private class TaskListener implements IDownloadTaskListener {
        private final VideoTaskItem mItem;
        private final VideoCacheInfo mInfo;
        /**
         * Keeps a second finish event from this task from releasing the slot or reporting success
         * twice.
         */
        private boolean mFinished;

        TaskListener(VideoTaskItem item, VideoCacheInfo info) {
            mItem = item;
            mInfo = info;
        }

        @Override
        public void onTaskStart(String url) {
            dispatch(mItem, new Event() {
                @Override
                public void send(IDownloadListener listener, VideoTaskItem item) {
                    listener.onDownloadStart(item);
                }
            });
        }

        @Override
        public void onLocalProxyReady(String path) {
            // The item carries the task's path before the ready event, so listeners can read it
            // from the item.
            mItem.setProxyUrl(path);
            mItem.setProxyReady(true);
            dispatch(mItem, new Event() {
                @Override
                public void send(IDownloadListener listener, VideoTaskItem item) {
                    listener.onDownloadProxyReady(item);
                }
            });
        }

        @Override
        public void onTaskProgress(float percent, long totalLength, M3U8 m3u8) {
            mItem.setM3U8(m3u8);
            // At 100 or more the whole length counts as downloaded. Otherwise size and percent are
            // rebuilt from the finished ranges, and the task's own percent, capped at 1, is passed
            // on only as block progress.
            if (percent >= 100f) {
                mItem.setPercent(100f);
                mItem.setDownloadSize(totalLength);
            } else {
                List<VideoRange> done = copy(mInfo.getDownloadedRanges());
                List<VideoRange> left = copy(mInfo.getmDownloadRanges());
                long doneBytes = 0;
                for (VideoRange range : done) {
                    // Ranges are inclusive: start 0 and end 1048575 count 1048576 bytes. Example:
                    // two such ranges of a 4194304-byte video give 2097152 bytes and 50 percent.
                    doneBytes += range.end - range.start + 1;
                }
                // The cap keeps overlapping or overlong ranges from pushing size or percent past
                // the total.
                doneBytes = Math.min(doneBytes, totalLength);
                mItem.setDownloadSize(doneBytes);
                // A total length of zero or less reports 0 percent instead of dividing by it.
                mItem.setPercent(totalLength > 0 ? doneBytes * 100f / totalLength : 0f);
                // The block counts are the finished ranges, then finished plus remaining ranges as
                // the total.
                mItem.setBlockProgress(done.size(), Math.min(percent, 1f), done.size() + left.size());
            }
            dispatch(mItem, new Event() {
                @Override
                public void send(IDownloadListener listener, VideoTaskItem item) {
                    // Both listener calls share one post, so they run back to back on the main
                    // thread.
                    listener.onBlockProgress(item);
                    listener.onDownloadProgress(item);
                }
            });
        }

        @Override
        public void onTaskSpeed(float speed) {
            mItem.setSpeed(speed);
            dispatch(mItem, new Event() {
                @Override
                public void send(IDownloadListener listener, VideoTaskItem item) {
                    listener.onDownloadSpeed(item);
                }
            });
        }

        @Override
        public void onSeekComplete() {
            // Seek completion is only logged; the app's listener is not called.
            LogUtils.i("onSeekComplete " + mItem.getUrl());
        }

        @Override
        public synchronized void onTaskFinished(VideoCacheInfo info) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            mItem.setPercent(100f);
            mItem.setDownloadSize(info.getTotalLength());
            // A finished video needs no task: starting it again plans a new one from its cache info.
            mTasks.remove(mItem.getUrl());
            // Freeing the slot starts the next waiting item, if any.
            releaseSlot(mItem.getUrl());
            dispatch(mItem, new Event() {
                @Override
                public void send(IDownloadListener listener, VideoTaskItem item) {
                    listener.onDownloadSuccess(item);
                }
            });
        }

        @Override
        public void onTaskFailed(Throwable e) {
            LogUtils.w("onTaskFailed " + mItem.getUrl() + ", exception=" + e);
            // The task stays in mTasks after a failure, so a later start resumes it instead of
            // probing the url again.
            mItem.setErrorCode(VideoTaskItem.ERROR_DOWNLOAD_FAILED);
            releaseSlot(mItem.getUrl());
            dispatch(mItem, new Event() {
                @Override
                public void send(IDownloadListener listener, VideoTaskItem item) {
                    listener.onDownloadError(item);
                }
            });
        }

        /** A copy of a list the download threads change, or an empty list. */
        private List<VideoRange> copy(List<VideoRange> list) {
            if (list == null) {
                return new ArrayList<>();
            }
            // Copying can throw while another thread changes the list; the empty list then makes
            // this update count no ranges from it.
            try {
                return new ArrayList<>(list);
            } catch (RuntimeException e) {
                return new ArrayList<>();
            }
        }
    }

    /** Builds the LocalProxyConfig for initConfig. */
    public static class Build {
        private File mCacheRoot;
        private boolean mRedirect;
        /**
         * Both timeouts default to 30 seconds.
         */
        private int mReadTimeOut = 30 * 1000;
        private int mConnTimeOut = 30 * 1000;
        /**
         * Three videos at once unless setConcurrentCount changes it.
         */
        private int mConcurrentCount = 3;
        private boolean mIgnoreAllCertErrors;

        /** context gives the default cache root, its cache directory's "video-cache". */
        public Build(Context context) {
            // External cache when the device has one, otherwise internal.
            File cache = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            mCacheRoot = new File(cache, "video-cache");
        }

        public Build setCacheRoot(File cacheRoot) {
            mCacheRoot = cacheRoot;
            return this;
        }

        /** true: the download goes to the url the server redirects to, found before it starts. */
        public Build setUrlRedirect(boolean redirect) {
            mRedirect = redirect;
            return this;
        }

        /** Milliseconds; a read covers the socket, so socketTimeOut only bounds the read time. */
        public Build setTimeOut(int readTimeOut, int connTimeOut, int socketTimeOut) {
            // Example: read 60000 and socket 20000 give a 20000 ms read timeout; the socket value
            // is not stored on its own.
            mReadTimeOut = Math.min(readTimeOut, socketTimeOut);
            mConnTimeOut = connTimeOut;
            return this;
        }

        /** How many videos download at once. */
        public Build setConcurrentCount(int count) {
            // Zero or less is accepted here; startDownload then still runs one download at a time.
            mConcurrentCount = count;
            return this;
        }

        public Build setIgnoreAllCertErrors(boolean ignore) {
            mIgnoreAllCertErrors = ignore;
            return this;
        }

        /** Cache limit 2 GB (only unfinished videos are removed to keep it), 3 threads per video. */
        public LocalProxyConfig buildConfig() {
            // 2L makes the product a long: 2 * 1024 * 1024 * 1024 in int arithmetic would
            // overflow.
            return new LocalProxyConfig(mCacheRoot, 2L * 1024 * 1024 * 1024, mReadTimeOut, mConnTimeOut,
                    mRedirect, mIgnoreAllCertErrors, mConcurrentCount, 3);
        }
    }
}
