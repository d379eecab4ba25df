/*
 * Writes info and warning messages to the Android log under one shared tag, MediaCache.
 */
package com.media.cache.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "MediaCache";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
