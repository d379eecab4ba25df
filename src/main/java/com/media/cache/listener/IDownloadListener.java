package com.media.cache.listener;

import com.media.cache.model.VideoTaskItem;

/**
 * Events of a video download for the app, on the main thread. Each has an empty default, so a
 * listener overrides only what it needs.
 */
public abstract class IDownloadListener {
    public void onDownloadStart(VideoTaskItem item) {
    }

    public void onDownloadProxyReady(VideoTaskItem item) {
    }

    /** The server refused the download (HTTP 403). */
    public void onDownloadProxyForbidden(VideoTaskItem item) {
    }

    public void onDownloadProgress(VideoTaskItem item) {
    }

    /** Progress of the block just written: blockIndex, blockPercent, bloclsSize. */
    public void onBlockProgress(VideoTaskItem item) {
    }

    public void onDownloadSpeed(VideoTaskItem item) {
    }

    public void onDownloadSuccess(VideoTaskItem item) {
    }

    public void onDownloadError(VideoTaskItem item) {
    }
}
