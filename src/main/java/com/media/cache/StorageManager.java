/*
 * Trims the cache root, the parent of the running task's directory, back under a byte limit. Every
 * entry counts toward the size, but only other directories with missing or unfinished cache info
 * are deleted, oldest modification time first.
 */
package com.media.cache;

import com.media.cache.model.VideoCacheInfo;
import com.media.cache.utils.LocalProxyUtils;
import com.media.cache.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the cache root under its size limit by deleting the oldest unfinished video caches.
 * Finished videos are kept, since they are the user's downloads.
 */
public class StorageManager {
    private static final StorageManager INSTANCE = new StorageManager();

    public static StorageManager getInstance() {
        return INSTANCE;
    }

    /** saveDir is the cache of the running task: it is never deleted. */
    public synchronized void checkCacheFile(File saveDir, long cacheSize) {
        // A saveDir without a parent, or a root that cannot be listed, leaves everything as it is.
        File root = saveDir.getParentFile();
        File[] dirs = root == null ? null : root.listFiles();
        if (dirs == null) {
            return;
        }
        long total = 0;
        List<File> removable = new ArrayList<>();
        for (File dir : dirs) {
            // Files, finished videos and the running directory count toward the total but are
            // never deleted, so the total can stay above the limit.
            total += sizeOf(dir);
            if (dir.isDirectory() && !dir.equals(saveDir)) {
                VideoCacheInfo info = LocalProxyUtils.readProxyCacheInfo(dir);
                if (info == null || !info.getIsCompleted()) {
                    removable.add(dir);
                }
            }
        }
        Collections.sort(removable, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File dir : removable) {
            // Example: with 2.5 GB in total and a 2 GB limit, the oldest unfinished directories
            // are deleted until the total is 2 GB or less.
            if (total <= cacheSize) {
                break;
            }
            total -= sizeOf(dir);
            LogUtils.i("checkCacheFile delete " + dir);
            LocalProxyUtils.deleteFile(dir);
        }
    }

    /**
     * Recursive sum of file lengths; a directory that cannot be listed counts as zero.
     */
    private static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
