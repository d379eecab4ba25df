package com.media.cache.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One background thread for the cache's own work: preparing tasks and writing cache info. */
public class LocalProxyThreadUtils {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void submitRunnableTask(Runnable task) {
        EXECUTOR.execute(task);
    }
}
