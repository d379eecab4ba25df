package com.media.cache;

import java.io.File;

/**
 * Settings of the video cache: where videos are cached, how large the cache may grow, the HTTP
 * timeouts and how many threads and tasks download at once. No local proxy server is started, so
 * a ready video is played from its cache file; host and port only name this machine.
 */
public class LocalProxyConfig {
    private final File mCacheRoot;
    private final long mCacheSize;
    private final int mReadTimeOut;
    private final int mConnTimeOut;
    private final boolean mRedirect;
    private final boolean mIgnoreAllCertErrors;
    private final int mConcurrentCount;
    private final int mThreadPoolSize;

    LocalProxyConfig(File cacheRoot, long cacheSize, int readTimeOut, int connTimeOut, boolean redirect,
                     boolean ignoreAllCertErrors, int concurrentCount, int threadPoolSize) {
        mCacheRoot = cacheRoot;
        mCacheSize = cacheSize;
        mReadTimeOut = readTimeOut;
        mConnTimeOut = connTimeOut;
        mRedirect = redirect;
        mIgnoreAllCertErrors = ignoreAllCertErrors;
        mConcurrentCount = concurrentCount;
        mThreadPoolSize = threadPoolSize;
    }

    /** The same settings with another number of download threads per task. */
    LocalProxyConfig withThreadPoolSize(int threadPoolSize) {
        return new LocalProxyConfig(mCacheRoot, mCacheSize, mReadTimeOut, mConnTimeOut, mRedirect,
                mIgnoreAllCertErrors, mConcurrentCount, threadPoolSize > 0 ? threadPoolSize : mThreadPoolSize);
    }

    public File getCacheRoot() {
        return mCacheRoot;
    }

    public long getCacheSize() {
        return mCacheSize;
    }

    public int getReadTimeOut() {
        return mReadTimeOut;
    }

    public int getConnTimeOut() {
        return mConnTimeOut;
    }

    public boolean isRedirect() {
        return mRedirect;
    }

    public boolean shouldIgnoreAllCertErrors() {
        return mIgnoreAllCertErrors;
    }

    public int getConcurrentCount() {
        return mConcurrentCount;
    }

    public int getThreadPoolSize() {
        return mThreadPoolSize;
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return 0;
    }
}
